/*
 * Loads one draw-style native ad unit through NativeUnifiedAD on two paths that share the same
 * gate checks. Both paths stop early on an empty code ID, on a TbManager.loadingFlags entry that
 * is exactly FALSE, or on either PositionFactory frequency limit, and otherwise call loadData for
 * at least one ad. loadWithCallback passes the SDK result to DrawLoadListener. load passes it to
 * SingleDrawLoadListener, and show later displays the stored view. Both listeners read and write
 * this object's reportedFlags, handedOver, extras, loadTime, ecpm and errorMsg, so those fields
 * carry the once-only guards and timing of the current request.
 */
package ads.feed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.tb.mob.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ad.position.AdLoader;
import ad.position.PositionFactory;
import ad.tb.TbManager;
import app.log.TagConstants;
import app.network.RewardRequest;
import app.qb.manager.QbManagerHolder;
import util.AdCacheUtil;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.AjaxStatus;
import json.JsonUtil;
import model.AdEventBuilder;
import model.AdPosition;
import model.AdRequest;
import result.AdResult;
import value.ValueUtil;
import com.androidquery.AbstractAQuery;
import com.androidquery.AQuery;
import baidu.AdEventConstants;

/**
 * Draw-style native feed ad. loadWithCallback() reports straight to the request's listener or
 * chains through a LoadCallback. load() only records the outcome in loadState, ecpm, adView and
 * errorMsg, hands back through QbManagerHolder.biddingLoad, and leaves display to show().
 */
public class DrawFeedAd implements AdLoader {
	
	/**
	 * Position ID taken from the request's position. reportEvent attaches it to every event, so
	 * both load paths set it before their first reportEvent call.
	 */
	private String posId;
	
	/**
	 * Start time of the current load() call. SingleDrawLoadListener times its events from it. It
	 * is not updated when load exits at the empty-code-ID check.
	 */
	Date loadTime;
	// 0 idle, 1 loaded, 2 shown, -1 failed
	int loadState = 0;
	/**
	 * Position returned by PositionFactory.registerPosition in load. getAdResult dereferences it,
	 * so load must have run before getAdResult is called.
	 */
	private AdPosition posConfig;
	/**
	 * Set only by load. show needs it for the listener and container.
	 */
	private AdRequest request;
	/**
	 * View built for the first ad by SingleDrawLoadListener. show attaches it.
	 */
	View adView;
	/**
	 * -1 means no price is known yet. reportEvent sends null in that case, and
	 * SingleDrawLoadListener replaces it with PositionFactory.priceOrDefault on success.
	 */
	int ecpm = -1;
	
	/**
	 * The platformType argument is not stored. getAdResult and the events take the platform type
	 * from the position instead.
	 */
	public DrawFeedAd(int platformType) {
	}

	/**
	 * Once-only guards shared with the listeners. Index 1 guards the exposure event, index 2 the
	 * click event, and index 4 the failure message; the other indices are unused. loadWithCallback
	 * clears index 4 before each request, while nothing in DrawFeedAd or its listeners clears 1 or
	 * 2.
	 */
	boolean[] reportedFlags = new boolean[]{false,false,false,false,false,false};
	
	/**
	 * Set by DrawLoadListener when it calls LoadCallback.onDone after an error, so the fallback
	 * runs at most once. Both load paths clear it once all gate checks pass.
	 */
	boolean handedOver = false;
	
	@Override
	public AdResult getAdResult() {
		return AdResult.of(posConfig.getPlatformType());
	}

	@Override
	public int getEcpm() {
		return ecpm;
	}

	@Override
	public String getErrorMessage() {
		return errorMsg;
	}
	
	/**
	 * Filled by checkFrequencyLimitWithMap during the gate checks. The listeners pass it to
	 * PositionFactory.persistSaveLimit on the first exposure, so each request that reaches that
	 * check gets a fresh map.
	 */
	Map<String, Object> extras = null;
	
	/**
	 * Every early exit either calls the callback or fails the listener, never both. An empty code
	 * ID reports no event. All exits except the uninitialised one append to resultList.
	 */
	@Override
	public void loadWithCallback(final AdRequest requester, final QbManagerHolder.LoadCallback callback, final List<Integer> resultList) {
		requester.prepare();
		final String requestId = requester.getRequestId();
		final String positionId = requester.getPositionId();
		final Activity activity = requester.getActivity();
		final AdPosition position = requester.getPosition();
		// Assigned before any reportEvent call below, so every event of this request carries this
		// position's ID.
		posId = position.getPosId();
		// getCodeId must return a non-null string, because isEmpty throws on null. This exit also
		// comes before startTime exists.
		if (position.getCodeId().isEmpty()) {
			Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_该类型代码位ID没有申请，请联系管理员");
			resultList.add(1);
			if (callback != null) {
				callback.onDone();
			} else {
				requester.getBannerCallback().onFail("该类型代码位ID没有申请，请联系管理员");
			}
			return;
		}
		final Date startTime = new Date();
		// Only an explicit FALSE entry blocks. A missing entry (null) or TRUE lets the request
		// continue.
		if (Boolean.FALSE.equals(TbManager.loadingFlags.get(position.getPosId()))) {
			Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___PositionInitState_load___未初始化");
			if (callback != null) {
				callback.onDone();
			} else {
				requester.getBannerCallback().onFail("请求失败，未初始化");
			}
			reportEvent(startTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "请求失败，未初始化", requestId, requester.getUserId(), position.getCodeId());
			return;
		}
		// Returns -1 when the request is allowed, otherwise a wait in seconds. For example, a
		// return of 30 puts 30 into both the failure message and the error event.
		int waitSeconds = PositionFactory.checkFrequencyLimit(activity, position, startTime);
		if (-1 != waitSeconds) {
			Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_超过请求次数，请"+waitSeconds+"秒后再试");
			resultList.add(1);
			if (callback != null) {
				callback.onDone();
			} else {
				requester.getBannerCallback().onFail("超过请求次数，请"+waitSeconds+"秒后再试");
			}
			reportEvent(startTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过请求次数，请"+waitSeconds+"秒后再试", requestId, requester.getUserId(), position.getCodeId());
			return;
		}
		// Created before the check because checkFrequencyLimitWithMap writes into it, and the
		// first exposure later persists it.
		extras = new HashMap<String, Object>();
		waitSeconds = PositionFactory.checkFrequencyLimitWithMap(activity, position, startTime, extras);
		if (-1 != waitSeconds) {
			Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_超过展现次数，请"+waitSeconds+"秒后再试");
			resultList.add(1);
			if (callback != null) {
				callback.onDone();
			} else {
				requester.getBannerCallback().onFail("超过展现次数，请"+waitSeconds+"秒后再试");
			}
			reportEvent(startTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过展现次数，请"+waitSeconds+"秒后再试", requestId, requester.getUserId(), position.getCodeId());
			return;
		}
		// Reset here so an error on this new request may use the callback fallback, or fail the
		// listener, again.
		handedOver = false;
		reportedFlags[4] = false;
		// On this path the request event is always sent before loadData, whereas load sends it
		// only when reportCode is 1.
		reportEvent(startTime, activity, positionId, position.getPlatformType(), "9", "", requestId, requester.getUserId(), position.getCodeId());
		NativeUnifiedAD unifiedAD = new NativeUnifiedAD(activity, position.getCodeId(), new DrawLoadListener(this, resultList, activity, position, requester, startTime, positionId, requestId, callback));
		unifiedAD.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
		// An ad count of 0 or below still requests one ad.
		unifiedAD.loadData(Math.max(requester.getAdCount(), 1));
	}
	
	// event types: 9 request, 3 exposed, 5 clicked, 7 failed
	final void reportEvent(Date startTime, Activity activity, String positionId, int platformType, String eventType, String message, String requestId, String userId, String codeId) {
		// Elapsed milliseconds since the request began. For example, event type "9" sent 120 ms
		// after startTime gets the eventId "9_120".
		long loadTimeMil = new Date().getTime() - startTime.getTime();
		String eventId = eventType + "_" + loadTimeMil;
		AdEventBuilder adEventBuilder = new AdEventBuilder();
		adEventBuilder.setActivity(activity);
		adEventBuilder.setPositionId(positionId);
		adEventBuilder.setSdkId(platformType);
		adEventBuilder.setEventType(eventType);
		adEventBuilder.setMessage(message);
		adEventBuilder.setRequestId(requestId);
		adEventBuilder.setEventId(eventId);
		adEventBuilder.setUserId(userId);
		adEventBuilder.setCodeId(codeId);
		adEventBuilder.setPosId(posId);
		adEventBuilder.setEcpm(ecpm == -1 ? null : ecpm);
		RewardRequest.reportAction(adEventBuilder);
	}

	/**
	 * Bidding results are ignored. No field changes on a win or loss notice.
	 */
	@Override
	public void notifyResult(int resultScore, int secondEcpm, AdResult adResult) {
		
	}

	@Override
	public void load(final AdRequest requester, AdPosition position) {
		requester.prepare();
		final String requestId = requester.getRequestId();
		final String positionId = requester.getPositionId();
		final Activity activity = requester.getActivity();
		// The registered config replaces the position argument for every later read in this method
		// and in the listener.
		AdPosition config = PositionFactory.registerPosition(requester, position, this);
		this.posId = config.getPosId();
		this.posConfig = config;
		this.request = requester;
		// Each early exit sets errorMsg and loadState to -1 before calling
		// QbManagerHolder.biddingLoad, so the holder can read the outcome through getErrorMessage
		// and getStatus during that call.
		if (config.getCodeId().isEmpty()) {
			Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_该类型代码位ID没有申请，请联系管理员");
			this.errorMsg = "该类型代码位ID没有申请，请联系管理员";
			this.loadState = -1;
			QbManagerHolder.biddingLoad(requester);
			return;
		}
		// Set after the code-ID check, so this request's events and the listener's elapsed times
		// all start here.
		this.loadTime = new Date();
		if (Boolean.FALSE.equals(TbManager.loadingFlags.get(config.getPosId()))) {
			Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___PositionInitState_load___未初始化");
			this.errorMsg = "请求失败，未初始化";
			this.loadState = -1;
			QbManagerHolder.biddingLoad(requester);
			reportEvent(loadTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "请求失败，未初始化", requestId, requester.getUserId(), config.getCodeId());
			return;
		}
		int waitSeconds = PositionFactory.checkFrequencyLimit(activity, config, loadTime);
		if (-1 != waitSeconds) {
			Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_超过请求次数，请"+waitSeconds+"秒后再试");
			this.errorMsg = "超过请求次数，请"+waitSeconds+"秒后再试";
			this.loadState = -1;
			QbManagerHolder.biddingLoad(requester);
			reportEvent(loadTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过请求次数，请"+waitSeconds+"秒后再试", requestId, requester.getUserId(), config.getCodeId());
			return;
		}
		this.extras = new HashMap<String, Object>();
		waitSeconds = PositionFactory.checkFrequencyLimitWithMap(activity, config, loadTime, this.extras);
		if (-1 != waitSeconds) {
			Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_超过展现次数，请"+waitSeconds+"秒后再试");
			this.errorMsg = "超过展现次数，请"+waitSeconds+"秒后再试";
			this.loadState = -1;
			QbManagerHolder.biddingLoad(requester);
			reportEvent(loadTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过展现次数，请"+waitSeconds+"秒后再试", requestId, requester.getUserId(), config.getCodeId());
			return;
		}
		this.handedOver = false;
		// Any value other than 1 skips the request event on this path. The gate checks above still
		// report their error events.
		int reportCode = ValueUtil.toInt(JsonUtil.fromJson(AdCacheUtil.getConfig(activity.getApplicationContext()), Map.class).get(""), 1);
		if (reportCode == 1) {
			reportEvent(loadTime, activity, positionId, config.getPlatformType(), "9", "", requestId, requester.getUserId(), config.getCodeId());
		}
		// The listener stores its outcome on this object instead of calling the request's listener
		// on success.
		NativeUnifiedAD unifiedAD = new NativeUnifiedAD(activity, config.getCodeId(), new SingleDrawLoadListener(this, activity, config, requester, positionId, requestId));
		unifiedAD.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
		unifiedAD.loadData(Math.max(requester.getAdCount(), 1));
	}
	
	String errorMsg = "";

	@Override
	public int getStatus() {
		return loadState;
	}

	@Override
	public void show(Activity activity) {
		// Marks the ad shown even when nothing can be displayed. request is set only by
		// load and adView only by a successful SingleDrawLoadListener, so after loadWithCallback()
		// this call does nothing else.
		loadState = 2;
		
		if (request == null) {
			return;
		}
		if (adView == null) {
			return;
		}
		// The listener gets onLoad on the calling thread. Attaching the view to the container is
		// posted to the main thread, so onLoad can run before the view is in the container.
		request.getBannerCallback().onLoad(adView);
		if (request.getContainer() != null) {
			// Lazily creates the main-thread handler shared through TbManager.
			if (TbManager.mainHandler == null) {
				TbManager.mainHandler = new Handler(Looper.getMainLooper());
			}
			TbManager.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The container is emptied first so that it holds only this ad's view.
					request.getContainer().removeAllViews();
					request.getContainer().addView(adView);
				}
			});
		}
	}
	
	/**
	 * Non-app ads, and any app status not listed below, get the same label. Status 4 shows
	 * download progress; for example, a progress of 35 becomes "35%".
	 */
	final void updateButtonText(Button button, NativeUnifiedADData ad) {
		if (!ad.isAppAd()) {
			button.setText("浏览");
			return;
		}
		switch (ad.getAppStatus()) {
		case 0:
			button.setText("下载");
			break;
		case 1:
			button.setText("启动");
			break;
		case 2:
			button.setText("更新");
			break;
		case 4:
			button.setText(ad.getProgress() + "%");
			break;
		case 8:
			button.setText("安装");
			break;
		case 16:
			button.setText("下载失败，重新下载");
			break;
		default:
			button.setText("浏览");
			break;
		}
	}
	
	/**
	 * Fills the inflated layout by pattern type. Types 1 and 2 get an icon, a poster, a title and
	 * a description. Type 3 fills three image slots, and type 4 puts the main image in the logo
	 * slot and clears the poster. Any other type binds nothing. Both listeners call this before
	 * bindAdToView.
	 */
	final void bindAdViews(NativeUnifiedADData ad, View adView) {
		AbstractAQuery<AQuery> adAppView = new AQuery(adView.findViewById(R.id.native_ad_container));
		int patternType = ad.getAdPatternType();
		if (patternType == 1 || patternType == 2) {
			adAppView.id(R.id.img_logo).image(ad.getIconUrl(), false, true);
			adAppView.id(R.id.img_poster).image(ad.getImgUrl(), false, true, 0, 0, new BitmapAjaxCallback() {
				@Override
				protected void callback(final String url, final ImageView view, final Bitmap bitmap, AjaxStatus status) {
					// The image arrives asynchronously. For video ads (type 2) the listener hides
					// the poster right after this call, so a late bitmap is skipped rather than
					// shown over the video.
					if (view.getVisibility() == View.VISIBLE) {
						view.setImageBitmap(bitmap);
					}
				}
			});
			adAppView.id(R.id.text_title).text(ad.getTitle());
			adAppView.id(R.id.text_desc).text(ad.getDesc());
		} else if (patternType == 3) {
			// The image list must hold at least three entries, or get throws
			// IndexOutOfBoundsException.
			adAppView.id(R.id.img_1).image(ad.getImgList().get(0), false, true);
			adAppView.id(R.id.img_2).image(ad.getImgList().get(1), false, true);
			adAppView.id(R.id.img_3).image(ad.getImgList().get(2), false, true);
			adAppView.id(R.id.three_img_title).text(ad.getTitle());
			adAppView.id(R.id.three_img_desc).text(ad.getDesc());
		} else if (patternType == 4) {
			adAppView.id(R.id.img_logo).image(ad.getImgUrl(), false, true);
			adAppView.id(R.id.img_poster).clear();
			adAppView.id(R.id.text_title).text(ad.getTitle());
			adAppView.id(R.id.text_desc).text(ad.getDesc());
		}
	}
	
}
