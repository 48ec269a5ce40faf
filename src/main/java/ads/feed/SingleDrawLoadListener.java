/*
 * Handles SDK results for the load() path. It builds a view for the first returned ad only, then
 * stores the view, loadState 1 and the price on the owning DrawFeedAd. After that it calls
 * QbManagerHolder.biddingLoad so the holder can read the result and later call show. onNoAD, and
 * any onADError after success, set loadState to -1, record errorMsg once, call biddingLoad again
 * and report an error event timed from owner.loadTime. Exposure, click and video callbacks reach
 * the request's listener, but nothing here touches the container or calls onLoad.
 */
package ads.feed;

import android.app.Activity;
import android.graphics.Color;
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
import java.util.List;

import ad.position.PositionFactory;
import app.log.TagConstants;
import app.qb.manager.QbManagerHolder;
import util.AdCacheUtil;
import helper.DownloadConfirmHelper;
import model.AdPosition;
import model.AdRequest;
import baidu.AdEventConstants;

/**
 * On success it neither attaches the view nor calls the listener's onLoad. Delivery waits for
 * DrawFeedAd.show.
 */
class SingleDrawLoadListener implements NativeADUnifiedListener {
	
	/**
	 * No start time is kept here. Events use owner.loadTime, which a later load on the same owner
	 * overwrites.
	 */
	final DrawFeedAd owner;
	final Activity activity;
	final AdPosition position;
	final AdRequest request;
	final String positionId;
	final String requestId;
	
	SingleDrawLoadListener(DrawFeedAd owner, Activity activity, AdPosition position, AdRequest request, String positionId, String requestId) {
		this.owner = owner;
		this.activity = activity;
		this.position = position;
		this.request = request;
		this.positionId = positionId;
		this.requestId = requestId;
	}

	@Override
    public void onADLoaded(List<NativeUnifiedADData> ads) {
		Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onADLoaded");
		if (ads != null && ads.size() > 0) {
			// Only the first ad is used. For example, an ad count of 3 can return three ads, and
			// two are dropped.
			final NativeUnifiedADData ad = ads.get(0);
			if (!QbManagerHolder.isDirectDownload(activity.getApplicationContext())) {
				ad.setDownloadConfirmListener(DownloadConfirmHelper.confirmListener);
			}
			// Same layout and default poster-visible state as the direct path.
			View feedAdView = LayoutInflater.from(activity).inflate(R.layout.native_draw_feed, null);
			MediaView mediaView = feedAdView.findViewById(R.id.gdt_media_view);
			ImageView posterView = feedAdView.findViewById(R.id.img_poster);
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
			// Pattern types 1 and 4 click through the poster, type 2 adds no click view, and every
			// other type uses the three-image container.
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
					owner.updateButtonText(ctaButton, ad);
				}

				@Override
				public void onADError(AdError error) {
					Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onADError="+error.getErrorCode()+":"+error.getErrorMsg());
					// The render failure reaches the listener before the stored state changes.
					request.getBannerCallback().onRenderFail();
					AdCacheUtil.setFlag(activity, false);
					// errorMsg keeps the first message recorded while flag 4 is set. loadState and
					// biddingLoad still update on every error.
					if (!owner.reportedFlags[4]) {
						owner.reportedFlags[4] = true;
						owner.errorMsg = error.getErrorCode() + ":" + error.getErrorMsg();
					}
					// This can arrive after a successful load or after show, turning loadState 1
					// or 2 into -1. biddingLoad is called again so the holder sees the change.
					owner.loadState = -1;
					QbManagerHolder.biddingLoad(request);
					// Timed from the owner's loadTime, so elapsed values are measured from the
					// start of load.
					owner.reportEvent(owner.loadTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, error.getErrorCode()+":"+error.getErrorMsg(), requestId, request.getUserId(), position.getCodeId());
					
				}
				
				@Override
				public void onADExposed() {
					Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onADExposed");
					// Exposure is handled once for the owner. onRenderSuccess is sampled by the
					// show rate, while the event and the limit save always run.
					if (!owner.reportedFlags[1]) {
						owner.reportedFlags[1] = true;
						if (position.isCallbackEnabled() && PositionFactory.randomHit(request.getShowRate())) {
							request.getBannerCallback().onRenderSuccess();
						}
						owner.reportEvent(owner.loadTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_START, "", requestId, request.getUserId(), position.getCodeId());
						PositionFactory.persistSaveLimit(owner.extras, activity, position);
					}
				}
				
				@Override
				public void onADClicked() {
					Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onADClicked");
					// The click callback is sampled on each click, while the click event is sent
					// once.
					if (position.isCallbackEnabled() && PositionFactory.randomHit(request.getClickRate())) {
						request.getBannerCallback().onClick();
					}
					if (!owner.reportedFlags[2]) {
						owner.reportedFlags[2] = true;
						owner.reportEvent(owner.loadTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_CLICK, "", requestId, request.getUserId(), position.getCodeId());
					}
				}
			});
			// Pattern type 2 hides the poster and binds the media view. Its video callbacks
			// forward start, pause, resume and completion to the listener.
			if (ad.getAdPatternType() == 2) {
				mediaContainer.setBackgroundColor(Color.parseColor("#00000000"));
				posterView.setVisibility(View.GONE);
				mediaView.setVisibility(View.VISIBLE);
				ad.bindMediaView(mediaView, new VideoOption.Builder().setAutoPlayPolicy(1).setAutoPlayMuted(false).setNeedCoverImage(false).build(), new NativeADMediaListener() {
					
					// Hides the time label when playback completes, fails or stops.
					private void hideTimeText() {
						Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_removeTimeText");
						tvTime.setVisibility(View.GONE);
					}
					
					@Override
					public void onVideoInit() {
						Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoInit");
					}
					
					@Override
					public void onVideoLoading() {
						Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoLoading");
					}
					
					@Override
					public void onVideoReady() {
						Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoReady");
					}
					
					@Override
					public void onVideoLoaded(int videoDuration) {
						Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoLoaded="+videoDuration);
					}
					
					@Override
					public void onVideoStart() {
						Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoStart");
						mediaContainer.setVisibility(View.VISIBLE);
						request.getBannerCallback().onVideoStart();
					}
					
					@Override
					public void onVideoPause() {
						Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoPause");
						request.getBannerCallback().onVideoPause();
					}
					
					@Override
					public void onVideoCompleted() {
						Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoCompleted");
						request.getBannerCallback().onVideoCompleted();
						hideTimeText();
					}
					
					@Override
					public void onVideoResume() {
						Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoResume");
						request.getBannerCallback().onVideoResume();
					}
					
					@Override
					public void onVideoClicked() {
						Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoClicked");
					}
					
					@Override
					public void onVideoError(AdError error) {
						Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoError="+error.getErrorCode()+":"+error.getErrorMsg());
						hideTimeText();
					}
					
					@Override
					public void onVideoStop() {
						Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onVideoStop");
						hideTimeText();
					}
				});
			} else {
				// Non-video ads show the container with a grey background.
				mediaContainer.setVisibility(View.VISIBLE);
				mediaContainer.setBackgroundColor(Color.parseColor("#999999"));
			}
			owner.updateButtonText(ctaButton, ad);
			// View, state and price are all set before biddingLoad, so the holder reads a complete
			// result during that call.
			owner.adView = feedAdView;
			owner.loadState = 1;
			// The price comes from PositionFactory.priceOrDefault, given the SDK price, the
			// request and the position. reportEvent then attaches it to every later event of this
			// owner.
			owner.ecpm = PositionFactory.priceOrDefault(ad.getECPM(), request, position);
			Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_getECPM="+owner.ecpm+","+position.getCodeId());
			Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___GdtDrawFeed_TbAppTest_getECPM="+owner.ecpm+","+position.getCodeId());
			QbManagerHolder.biddingLoad(request);
		}
		// Cleared whether or not an ad came back.
		AdCacheUtil.setFlag(activity, false);
	}
	
	@Override
    public void onNoAD(AdError error) {
		Log.d(TagConstants.tbManagerHolderPosition, "___"+android.os.Process.myPid()+"___loadDrawFeed_GdtDrawFeed_onNoAD="+error.getErrorCode()+":"+error.getErrorMsg());
		AdCacheUtil.setFlag(activity, false);
		if (!owner.reportedFlags[4]) {
			owner.reportedFlags[4] = true;
			// One fixed substring is removed for errorMsg. The error event keeps the full SDK
			// message.
			owner.errorMsg = error.getErrorCode() + ":" + error.getErrorMsg().replace("优量汇","");
		}
		// Set on every no-ad result, then handed back through biddingLoad before the event is
		// reported.
		owner.loadState = -1;
		QbManagerHolder.biddingLoad(request);
		owner.reportEvent(owner.loadTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, error.getErrorCode()+":"+error.getErrorMsg(), requestId, request.getUserId(), position.getCodeId());
	}
}
