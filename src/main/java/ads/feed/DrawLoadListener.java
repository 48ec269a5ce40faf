/*
 * Handles SDK results for loadWithCallback. For every returned ad it inflates a draw-feed layout,
 * binds it with DrawFeedAd.bindAdViews, wires exposure, click, status and video events, and
 * delivers the view to the request's container and listener. Each error either fails the listener
 * or, when a LoadCallback was given, hands over to it at most once, and always ends with an error
 * event. Every SDK callback here appends 1 to resultList. The owner's reportedFlags and handedOver
 * keep exposure, click, failure and fallback from being repeated.
 */
package ads.feed;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;
import com.tb.mob.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ad.position.PositionFactory;
import app.log.TagConstants;
import app.qb.manager.QbManagerHolder;
import ad.tb.TbManager;
import util.AdCacheUtil;
import helper.DownloadConfirmHelper;
import model.AdPosition;
import model.AdRequest;
import baidu.AdEventConstants;

/**
 * Listener for the direct loadWithCallback() path. It builds one view per returned ad and reports to the
 * request's listener, or falls back to the LoadCallback on failure.
 */
class DrawLoadListener implements NativeADUnifiedListener {
	
	/**
	 * Values captured from the loadWithCallback call. startTime is that call's start; it times
	 * every event and the six-second fallback window.
	 */
	final DrawFeedAd owner;
	final List<Integer> resultList;
	final Activity activity;
	final AdPosition position;
	final AdRequest request;
	final Date startTime;
	final String positionId;
	final String requestId;
	final QbManagerHolder.LoadCallback loadCallback;
	
	DrawLoadListener(DrawFeedAd owner, List<Integer> resultList, Activity activity, AdPosition position, AdRequest request, Date startTime, String positionId, String requestId, QbManagerHolder.LoadCallback callback) {
		this.owner = owner;
		this.resultList = resultList;
		this.activity = activity;
		this.position = position;
		this.request = request;
		this.startTime = startTime;
		this.positionId = positionId;
		this.requestId = requestId;
		this.loadCallback = callback;
	}
	
	@Override
    public void onADLoaded(List<NativeUnifiedADData> ads) {
		Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onADLoaded");
		// Appended even when the list turns out to be empty.
		resultList.add(1);
		// With a null or empty list no view is built and the listener is not called; only the
		// cache flag below is cleared.
		if (ads != null && ads.size() > 0) {
			for (final NativeUnifiedADData ad : ads) {
				// The confirm listener is set only when direct download is off.
				if (!QbManagerHolder.isDirectDownload(activity.getApplicationContext())) {
					ad.setDownloadConfirmListener(DownloadConfirmHelper.confirmListener);
				}
				// A separate view is inflated for each ad, with no parent.
				View feedAdView = LayoutInflater.from(activity).inflate(R.layout.native_draw_feed, null);
				MediaView mediaView = feedAdView.findViewById(R.id.gdt_media_view);
				ImageView posterView = feedAdView.findViewById(R.id.img_poster);
				// The image layout is the default. The video branch below swaps poster and media
				// view for pattern type 2.
				posterView.setVisibility(View.VISIBLE);
				mediaView.setVisibility(View.GONE);
				final RelativeLayout mediaContainer = feedAdView.findViewById(R.id.media_layout);
				final Button ctaButton = feedAdView.findViewById(R.id.btn_download);
				NativeAdContainer container = feedAdView.findViewById(R.id.native_ad_container);
				final TextView tvTime = feedAdView.findViewById(R.id.text_time);
				owner.bindAdViews(ad, feedAdView);
				List<View> clickViews = new ArrayList<>();
				List<View> ctaViews = new ArrayList<View>();
				ctaViews.add(ctaButton);
				// Pattern types 1 and 4 make the poster clickable, and type 2 adds no click view.
				// Every other type, including 3, uses the three-image container.
				if (ad.getAdPatternType() == 1 || ad.getAdPatternType() == 4) {
					clickViews.add(posterView);
				} else if (ad.getAdPatternType() != 2) {
					clickViews.add(feedAdView.findViewById(R.id.three_img_container));
				}
				ad.bindAdToView(activity, container, null, clickViews, ctaViews);
				ad.setNativeAdEventListener(new NativeADEventListener() {
					
					@Override
					public void onADStatusChanged() {
						Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onADStatusChanged");
						resultList.add(1);
						// Refreshes the button label as the app status moves, for example from
						// download to a progress percentage.
						owner.updateButtonText(ctaButton, ad);
					}

					@Override
					public void onADError(AdError error) {
						Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onADError="+error.getErrorCode()+":"+error.getErrorMsg());
						resultList.add(1);
						// Render failure reaches the listener on every error, before choosing
						// between onFail and the fallback.
						request.getBannerCallback().onRenderFail();
						AdCacheUtil.setFlag(activity, false);
						// onFail is called only when no LoadCallback was given, and at most once
						// per request through flag 4.
						if (loadCallback == null && !owner.reportedFlags[4]) {
							owner.reportedFlags[4] = true;
							request.getBannerCallback().onFail(error.getErrorCode() + ":" + error.getErrorMsg());
						}
						// retry only within 6 s of the request
						if (loadCallback != null && !owner.handedOver && new Date().getTime() - startTime.getTime() <= 6000) {
							// Example: an error 4500 ms after startTime, with a callback present,
							// sets handedOver and calls onDone. The same error at 6500 ms calls
							// neither onDone nor onFail, so only the error event below remains.
							owner.handedOver = true;
							loadCallback.onDone();
						}
						owner.reportEvent(startTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, error.getErrorCode()+":"+error.getErrorMsg(), requestId, request.getUserId(), position.getCodeId());
					}
					
					@Override
					public void onADExposed() {
						Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onADExposed");
						resultList.add(1);
						// Exposure is handled once for the owner, even when several ads from one
						// load are exposed.
						if (!owner.reportedFlags[1]) {
							owner.reportedFlags[1] = true;
							// onRenderSuccess reaches the listener only when the position enables
							// callbacks and PositionFactory.randomHit accepts the show rate. The
							// event and the limit save below happen regardless.
							if (position.isCallbackEnabled() && PositionFactory.randomHit(request.getShowRate())) {
								request.getBannerCallback().onRenderSuccess();
							}
							owner.reportEvent(startTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_START, "", requestId, request.getUserId(), position.getCodeId());
							PositionFactory.persistSaveLimit(owner.extras, activity, position);
						}
					}
					
					@Override
					public void onADClicked() {
						Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onADClicked");
						resultList.add(1);
						// The click callback is sampled again on every click, while the click
						// event is sent only once.
						if (position.isCallbackEnabled() && PositionFactory.randomHit(request.getClickRate())) {
							request.getBannerCallback().onClick();
						}
						if (!owner.reportedFlags[2]) {
							owner.reportedFlags[2] = true;
							owner.reportEvent(startTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_CLICK, "", requestId, request.getUserId(), position.getCodeId());
						}
					}
				});
				// Pattern type 2 plays video in the media view instead of showing the poster.
				if (ad.getAdPatternType() == 2) {
					mediaContainer.setBackgroundColor(Color.parseColor("#00000000"));
					posterView.setVisibility(View.GONE);
					mediaView.setVisibility(View.VISIBLE);
					ad.bindMediaView(mediaView, new VideoOption.Builder().setAutoPlayPolicy(1).setAutoPlayMuted(false).setNeedCoverImage(false).build(), new NativeADMediaListener() {
						
						// Also appends to resultList. Completion, error and stop therefore each
						// append twice.
						private void hideTimeText() {
							Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_removeTimeText");
							resultList.add(1);
							tvTime.setVisibility(View.GONE);
						}
						
						@Override
						public void onVideoInit() {
							Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoInit");
							resultList.add(1);
						}
						
						@Override
						public void onVideoLoading() {
							Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoLoading");
							resultList.add(1);
						}
						
						@Override
						public void onVideoReady() {
							Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoReady");
							resultList.add(1);
						}
						
						@Override
						public void onVideoLoaded(int videoDuration) {
							Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoLoaded="+videoDuration);
							resultList.add(1);
						}
						
						@Override
						public void onVideoStart() {
							Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoStart");
							resultList.add(1);
							// The media container is made visible again when playback starts.
							mediaContainer.setVisibility(View.VISIBLE);
							request.getBannerCallback().onVideoStart();
						}
						
						@Override
						public void onVideoPause() {
							Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoPause");
							resultList.add(1);
							request.getBannerCallback().onVideoPause();
						}
						
						@Override
						public void onVideoCompleted() {
							Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoCompleted");
							resultList.add(1);
							request.getBannerCallback().onVideoCompleted();
							hideTimeText();
						}
						
						@Override
						public void onVideoResume() {
							Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoResume");
							resultList.add(1);
							request.getBannerCallback().onVideoResume();
						}
						
						@Override
						public void onVideoClicked() {
							Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoClicked");
							resultList.add(1);
						}
						
						@Override
						public void onVideoError(AdError error) {
							Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoError="+error.getErrorCode()+":"+error.getErrorMsg());
							resultList.add(1);
							hideTimeText();
						}
						
						@Override
						public void onVideoStop() {
							Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoStop");
							resultList.add(1);
							hideTimeText();
						}
					});
				} else {
					// Non-video ads show the container with a grey background.
					mediaContainer.setVisibility(View.VISIBLE);
					mediaContainer.setBackgroundColor(Color.parseColor("#999999"));
				}
				// Sets the first label. onADStatusChanged keeps it current afterwards.
				owner.updateButtonText(ctaButton, ad);
				// With several ads, each post empties the container first, so the last ad's view
				// is the one left. Example: three ads give three onLoad calls and a container
				// holding the third view.
				if (request.getContainer() != null) {
					if (TbManager.mainHandler == null) {
						TbManager.mainHandler = new Handler(Looper.getMainLooper());
					}
					TbManager.mainHandler.post(new Runnable(){
						@Override
						public void run() {
							request.getContainer().removeAllViews();
							request.getContainer().addView(feedAdView);
						}
					});
				}
				request.getBannerCallback().onLoad(feedAdView);
			}
		}
		// Cleared after the loop, so it also runs for an empty list.
		AdCacheUtil.setFlag(activity, false);
	}
	
	@Override
    public void onNoAD(AdError error) {
		Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onNoAD="+error.getErrorCode()+":"+error.getErrorMsg());
		resultList.add(1);
		// The cache flag is cleared before the callbacks run.
		AdCacheUtil.setFlag(activity, false);
		if (loadCallback == null && !owner.reportedFlags[4]) {
			owner.reportedFlags[4] = true;
			// The listener's message has one fixed substring removed. The error event below keeps
			// the SDK message unchanged.
			request.getBannerCallback().onFail(error.getErrorCode() + ":" + error.getErrorMsg().replace("优量汇",""));
		}
		// retry only within 6 s of the request
		if (loadCallback != null && !owner.handedOver && new Date().getTime() - startTime.getTime() <= 6000) {
			owner.handedOver = true;
			loadCallback.onDone();
		}
		// Reported on every no-ad result, whichever branch ran above.
		owner.reportEvent(startTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, error.getErrorCode()+":"+error.getErrorMsg(), requestId, request.getUserId(), position.getCodeId());
	}
	
}
