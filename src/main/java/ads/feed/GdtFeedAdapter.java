/*
 * Adapts a native express feed ad from the com.qq.e SDK to the AdRequestListener contract through
 * two load paths. loadWithCallback checks the placement id, the init flag and two frequency
 * limits, then hands SDK events to LoadListener, which ends the request through the LoadCallback
 * or the request's failure listener. load runs the same checks but records each outcome in
 * loadState, ecpm and errorMsg and calls QbManagerHolder.biddingLoad, and SingleLoadListener later
 * writes those same fields. Both listeners share the adapter's reportedFlags, timeoutHandled,
 * adParams and adView, so one adapter instance carries the state of its latest request. Analytics
 * go out through reportEvent.
 */
package ads.feed;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ad.tb.TbManager;
import ad.position.PositionFactory;
import app.qb.manager.QbManagerHolder;
import app.log.AdRequestListener;
import app.network.RewardRequest;
import value.ValueUtil;
import model.AdEventBuilder;
import model.AdPosition;
import model.AdRequest;
import json.JsonUtil;
import result.AdResult;
import util.AdCacheUtil;
import helper.DownloadConfirmHelper;
import baidu.AdEventConstants;

import static app.log.TagConstants.TAG;

/**
 * The fields below are overwritten by each load call and are read by the listeners and by show,
 * getStatus, getEcpm and getErrorMessage, so one instance follows one request at a time.
 */
public class GdtFeedAdapter implements AdRequestListener {
    /**
     * Both load paths copy this from the position, and reportEvent attaches it to every event it
     * sends.
     */
    private String posId;
    /**
     * Only load assigns this. show uses it to reach the interaction callback and returns early
     * while it is still null.
     */
    private AdRequest request;
    /**
     * Both load paths assign this before their placement check, so getAdResult can use it even
     * after an early return.
     */
    private AdPosition position;

    /**
     * Only load sets this, right after the placement check. SingleLoadListener reads it for all
     * its events, while the loadWithCallback path keeps its own local time inside LoadListener.
     */
    Date requestTime;

    /**
     * 下标 1：已曝光，2：已点击，4：已处理失败
     */
    boolean[] reportedFlags = {false, false, false, false, false, false};
    /**
     * Set once LoadListener has called onDone, so a load gets at most one onDone from its failure
     * callbacks. Both load paths reset it only after their checks pass.
     */
    boolean timeoutHandled = false;
    /**
     * Stays null until a load reaches the show-limit check. After that it holds the map that
     * checkFrequencyLimitWithMap filled, and the exposure handlers later pass it to
     * persistSaveLimit.
     */
    Map<String, Object> adParams = null;

    /**
     * 广告加载状态，加载成功（1），加载失败（-1），调用 show 后（2），默认（0）
     */
    int loadState = 0;

    /**
     * -1 means unset. Only SingleLoadListener.onADLoaded changes it, so the loadWithCallback() path always
     * exposes with -1.
     */
    int ecpm = -1;

    /**
     * 错误信息
     */
    String errorMsg = "";

    /**
     * Holds the last ad view the SDK delivered and stays null until an onADLoaded runs.
     */
    View adView;

    /**
     * platformType is not stored.
     */
    public GdtFeedAdapter(int platformType) {
    }

    /**
     * Builds one AdEventBuilder from the arguments and sends it with RewardRequest.reportAction.
     * The event id joins the event type and the milliseconds since requestTime, so type "9" sent
     * 250 ms after the request gives "9_250". posId and ecpm come from the adapter's fields at
     * send time, not from the arguments. requestTime must be non-null, because getTime is called
     * on it.
     */
    final void reportEvent(Date requestTime, Activity activity, String positionId, int platformType, String eventType, String message, String requestId, String userId, String codeId) {
        long now = new Date().getTime();
        String eventId = eventType + "_" + (now - requestTime.getTime());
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
     * Needs a prior load or loadWithCallback call, because position is null until one of them
     * assigns it.
     */
    @Override
    public AdResult getAdResult() {
        // This reads the field that both load paths assign.
        return AdResult.of(position.getPlatformType());
    }

    /**
     * Returns null before the SDK has delivered an ad on either path.
     */
    @Override
    public View getAdView() {
        return adView;
    }

    /**
     * Runs the pre-request checks in a fixed order: placement id, init flag, request limit, then
     * show limit. Each failing check ends the request with exactly one onDone or onFail. All but
     * the placement check also report an error event. When every check passes, it reports the
     * request event and starts an SDK load whose results arrive in LoadListener.
     */
    @Override
    public void loadWithCallback(AdRequest request, QbManagerHolder.LoadCallback callback, List<Integer> events) {
        request.prepare();

        String requestId = request.getRequestId();
        String positionId = request.getPositionId();
        String userId = request.getUserId();
        Activity activity = request.getActivity();
        AdPosition position = request.getPosition();
        String codeId = position.getCodeId();

        // Only posId and position are stored here. The adapter's request and requestTime fields
        // keep whatever an earlier load left in them.
        this.posId = position.getPosId();
        this.position = position;
        // An empty placement id fails before requestTime exists, so no event is reported.
        if (position.getCodeId().isEmpty()) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_该类型代码位ID没有申请，请联系管理员");
            // Each early exit except the init failure appends 1 to events before ending the
            // request.
            events.add(1);

            // A non-null callback takes precedence. The request's own failure listener is used
            // only when no callback was passed.
            if (callback != null) {
                callback.onDone();
            } else {
                request.getInteractionAdCallback().onFail("该类型代码位ID没有申请，请联系管理员");
            }

            return;
        }


        // This time is local and goes to LoadListener, so the adapter's requestTime field is not
        // touched on this path.
        Date requestTime = new Date();
        // Only an explicit FALSE stored for this pos id stops the load. A missing entry gives
        // null, which does not equal FALSE, so the load continues.
        if (Boolean.FALSE.equals(TbManager.loadingFlags.get(position.getPosId()))) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "PositionInitState_load___未初始化");

            if (callback != null) {
                callback.onDone();
            } else {
                request.getInteractionAdCallback().onFail("请求失败，未初始化");
            }

            reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "请求失败，未初始化", requestId, userId, codeId);

            return;
        }

        // The code treats -1 as "allowed". Any other value is the wait in seconds shown to the
        // user, so 30 produces "超过请求次数，请30秒后再试".
        int waitSeconds = PositionFactory.checkFrequencyLimit(activity, position, requestTime);
        if (-1 != waitSeconds) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_超过请求次数，请" + waitSeconds + "秒后再试");
            events.add(1);

            if (callback != null) {
                callback.onDone();
            } else {
                request.getInteractionAdCallback().onFail("超过请求次数，请" + waitSeconds + "秒后再试");
            }

            reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过请求次数，请" + waitSeconds + "秒后再试", requestId, userId, codeId);

            return;
        }

        // The map is stored on the adapter before the check fills it, because onADExposure later
        // passes this same map to persistSaveLimit.
        Map<String, Object> adParams = new HashMap<>();
        this.adParams = adParams;
        // The same -1 convention applies to the show limit. This call also fills adParams, which
        // the exposure handler uses later.
        int showWaitSeconds = PositionFactory.checkFrequencyLimitWithMap(activity, position, requestTime, adParams);
        if (-1 != showWaitSeconds) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_超过展现次数，请" + showWaitSeconds + "秒后再试");
            events.add(1);

            if (callback != null) {
                callback.onDone();
            } else {
                request.getInteractionAdCallback().onFail("超过展现次数，请" + showWaitSeconds + "秒后再试");
            }

            reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过展现次数，请" + showWaitSeconds + "秒后再试", requestId, userId, codeId);

            return;
        }

        // Cleared only after all early returns, so that a finished earlier load cannot suppress
        // onDone or onFail for this one.
        timeoutHandled = false;
        reportedFlags[4] = false;

        // The request event, with type "9" and an empty message, is sent only after every check
        // has passed.
        reportEvent(requestTime, activity, positionId, position.getPlatformType(), "9", "", requestId, userId, codeId);

        int width = request.getWidth(), height = request.getHeight();
        // A height of 0 or less asks for automatic height, so a 340 x 0 request becomes
        // ADSize(340, AUTO_HEIGHT). The width is passed through as given.
        ADSize adSize = new ADSize(width, height > 0 ? height : ADSize.AUTO_HEIGHT);

        // 请求开始
        NativeExpressAD ad = new NativeExpressAD(activity, adSize, position.getCodeId(), new LoadListener(this, events, position, request, requestTime, activity, positionId, requestId, callback));
        // Video auto-plays muted and only on Wi-Fi. The same settings are used in
        // load.
        ad.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        VideoOption videoOption = new VideoOption.Builder()
                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI)
                .setAutoPlayMuted(true)
                .build();
        ad.setVideoOption(videoOption);

        // Requests one ad. Every outcome, including failure, arrives on the LoadListener built
        // above.
        ad.loadAD(1);
    }

    /**
     * Listener for loadWithCallback(). It appends 1 to events on each callback and ends the request through
     * either the callback or the request listener, never both.
     */
    static class LoadListener implements NativeExpressAD.NativeExpressADListener {

        /**
         * These values are captured when loadWithCallback started and used for every event this
         * listener reports, instead of the adapter's own requestTime and request fields.
         */
        final Date requestTime;
        final AdPosition position;
        final Activity activity;
        final String requestId;
        final AdRequest request;
        final QbManagerHolder.LoadCallback callback;
        final String positionId;
        /**
         * The caller's list. Nearly every callback here and in VideoMediaListener appends 1 to it.
         */
        final List<Integer> events;
        /**
         * The shared adapter. These callbacks read and write its flags, adView and adParams.
         */
        final GdtFeedAdapter adapter;

        LoadListener(GdtFeedAdapter adapter, List<Integer> events, AdPosition position, AdRequest request, Date requestTime, Activity activity, String positionId, String requestId, QbManagerHolder.LoadCallback callback) {
            this.adapter = adapter;
            this.events = events;
            this.position = position;
            this.request = request;
            this.requestTime = requestTime;
            this.activity = activity;
            this.positionId = positionId;
            this.requestId = requestId;
            this.callback = callback;
        }

        /**
         * Prepares and renders each delivered view, stores it as adapter.adView and hands the
         * adapter to onAdRequest. If several views arrive, onAdRequest fires once per view and the
         * last view stays in adView.
         */
        @Override
        public void onADLoaded(List<NativeExpressADView> adList) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onADLoaded");
            events.add(1);

            // 广告回调
            for (NativeExpressADView adv : adList) {
                // The download confirm listener is attached only when the device is not on Wi-Fi.
                // On Wi-Fi no such listener is set on the view.
                if (!QbManagerHolder.isWifi(activity.getApplicationContext())) {
                    adv.setDownloadConfirmListener(DownloadConfirmHelper.confirmListener);
                }

                // Only views whose bound data reports pattern type 2 get the video media listener.
                // That listener feeds the same events list.
                if (adv.getBoundData().getAdPatternType() == 2) {
                    adv.setMediaListener(new VideoMediaListener(this));
                }

                // Rendering is started before the view is handed on. Its result arrives later in
                // onRenderSuccess or onRenderFail.
                adv.render();

                adapter.adView = adv;
                request.getInteractionAdCallback().onAdRequest(adapter);

                // The same cache flag is cleared on load, exposure, close and no-ad.
                AdCacheUtil.setFlag(this.activity, false);
            }
        }

        /**
         * Only counts the event. Success was already signalled through onAdRequest in onADLoaded.
         */
        @Override
        public void onRenderSuccess(NativeExpressADView adView) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onRenderSuccess");
            // 广告渲染成功,成功的回调
            events.add(1);
        }

        /**
         * Ends the request as a failure. Without a callback, the listener's onFail runs at most
         * once per load through reportedFlags[4]. With a callback, onDone runs once, and only
         * inside the time window below. An error event is reported in both cases.
         */
        @Override
        public void onRenderFail(NativeExpressADView adView) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onRenderFail");
            events.add(1);

            // 广告渲染失败，失败回调。
            if (callback == null) {
                if (!adapter.reportedFlags[4]) {
                    adapter.reportedFlags[4] = true;
                    request.getInteractionAdCallback().onFail("onRenderFail:渲染错误");
                }
            }

            if (callback != null && !adapter.timeoutHandled) {
                long now = new Date().getTime();
                // The window is 6000 ms from the request. A failure at 4500 ms calls onDone and
                // sets timeoutHandled. A failure at 7000 ms calls nothing here and only sends the
                // error event.
                if (now - requestTime.getTime() <= 6 * 1000) {
                    adapter.timeoutHandled = true;
                    callback.onDone();
                }
            }

            adapter.reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "onRenderFail:渲染错误", requestId, request.getUserId(), position.getCodeId());
        }

        /**
         * Exposure work runs on the first call only. Flag 1 is set here and neither load method
         * clears it, so exposure is handled once per adapter instance.
         */
        @Override
        public void onADExposure(NativeExpressADView adView) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onADExposure");
            events.add(1);

            // 广告曝光回调。
            if (!adapter.reportedFlags[1]) {
                adapter.reportedFlags[1] = true;

                // The exposure callback is sampled. It fires only when callbacks are enabled for
                // the position and randomHit passes for the request's show rate. The start event
                // below is reported either way.
                if (position.isCallbackEnabled() && PositionFactory.randomHit(request.getShowRate())) {
                    request.getInteractionAdCallback().onExposure(PositionFactory.percentOf(adapter.ecpm, request));
                }

                adapter.reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_START, "", requestId, request.getUserId(), position.getCodeId());

                AdCacheUtil.setFlag(activity, false);
                // Counts this exposure against the show limit, using the map filled by
                // checkFrequencyLimitWithMap during this load.
                PositionFactory.persistSaveLimit(adapter.adParams, activity, position);
            }
        }

        /**
         * The click callback is sampled again on every click using the click rate. The click
         * event, by contrast, is reported only for the first click through reportedFlags[2].
         */
        @Override
        public void onADClicked(NativeExpressADView adView) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onADClicked");
            events.add(1);

            // 广告点击回调。
            if (position.isCallbackEnabled() && PositionFactory.randomHit(request.getClickRate())) {
                request.getInteractionAdCallback().onClick();
            }

            if (!adapter.reportedFlags[2]) {
                adapter.reportedFlags[2] = true;

                adapter.reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_CLICK, "", requestId, request.getUserId(), position.getCodeId());
            }
        }

        /**
         * Every close is forwarded to onDismiss, with no flag check and no reported event.
         */
        @Override
        public void onADClosed(NativeExpressADView adView) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onADClosed");
            events.add(1);

            // 广告关闭回调。
            request.getInteractionAdCallback().onDismiss();

            AdCacheUtil.setFlag(activity, false);
        }

        /**
         * Nothing is forwarded or reported for this callback. It is only logged and counted.
         */
        @Override
        public void onADLeftApplication(NativeExpressADView adView) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onADLeftApplication");
            events.add(1);

            // 当点击应用内跳转到其他App时回调。
        }

        /**
         * Ends the request the same way as onRenderFail. The message here carries the SDK error
         * code and text, so code c with text t becomes "c:t".
         */
        @Override
        public void onNoAD(AdError error) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onNoAD=" + error.getErrorCode() + ":" + error.getErrorMsg());
            events.add(1);

            AdCacheUtil.setFlag(activity, false);

            // 广告加载失败回调。
            String eventType = AdEventConstants.AD_EVENT_TYPE_ERROR;
            String message = error.getErrorCode() + ":" + error.getErrorMsg();

            if (callback == null) {
                if (!adapter.reportedFlags[4]) {
                    adapter.reportedFlags[4] = true;
                    // The listener message has "优量汇" removed, while the reported message keeps the
                    // full SDK message.
                    request.getInteractionAdCallback().onFail(error.getErrorCode() + ":" + error.getErrorMsg().replace("优量汇", ""));
                }
            }

            if (callback != null && !adapter.timeoutHandled) {
                long now = new Date().getTime();
                if (now - requestTime.getTime() <= 6 * 1000) {
                    adapter.timeoutHandled = true;
                    callback.onDone();
                }
            }

            adapter.reportEvent(requestTime, activity, positionId, position.getPlatformType(), eventType, message, requestId, request.getUserId(), position.getCodeId());
        }

        /**
         * Video callbacks for a view delivered through LoadListener. It reaches the request, flags
         * and events list through the outer listener it holds.
         */
        static class VideoMediaListener implements NativeExpressMediaListener {
            final LoadListener loadListener;

            VideoMediaListener(LoadListener loadListener) {
                this.loadListener = loadListener;
            }

            /**
             * Forwards completion without sampling, but only when callbacks are enabled. A finish
             * event is reported on every call.
             */
            @Override
            public void onVideoComplete(NativeExpressADView view) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoComplete");
                loadListener.events.add(1);

                if (loadListener.position.isCallbackEnabled()) {
                    loadListener.request.getInteractionAdCallback().onVideoComplete();
                }

                loadListener.adapter.reportEvent(loadListener.requestTime, loadListener.activity, loadListener.positionId, loadListener.position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_FINISH, "", loadListener.requestId, loadListener.request.getUserId(), loadListener.position.getCodeId());
            }

            @Override
            public void onVideoInit(NativeExpressADView view) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoInit");
                loadListener.events.add(1);
            }

            /**
             * Forwards readiness even when callbacks are disabled. Unlike the other video
             * callbacks here, it appends nothing to events.
             */
            @Override
            public void onVideoReady(NativeExpressADView view, long videoDuration) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoReady=" + videoDuration);

                loadListener.request.getInteractionAdCallback().onVideoReady();
            }

            @Override
            public void onVideoStart(NativeExpressADView view) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoStart");
                loadListener.events.add(1);
            }

            @Override
            public void onVideoPause(NativeExpressADView view) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoPause");
                loadListener.events.add(1);
            }

            @Override
            public void onVideoLoading(NativeExpressADView nativeExpressADView) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoLoading");
                loadListener.events.add(1);
            }

            /**
             * Ends the request like onNoAD, except that the failure message keeps the SDK text
             * unchanged.
             */
            @Override
            public void onVideoError(NativeExpressADView nativeExpressADView, AdError adError) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoError=" + adError.getErrorCode() + ":" + adError.getErrorMsg());
                loadListener.events.add(1);

                if (loadListener.callback == null) {
                    if (!loadListener.adapter.reportedFlags[4]) {
                        loadListener.adapter.reportedFlags[4] = true;
                        loadListener.request.getInteractionAdCallback().onFail(adError.getErrorCode() + ":" + adError.getErrorMsg());
                    }
                }

                // The same 6000 ms window and timeoutHandled guard as the other failure callbacks
                // apply, so only the first failure inside the window calls onDone.
                if (loadListener.callback != null && !loadListener.adapter.timeoutHandled) {
                    long now = new Date().getTime();
                    if (now - loadListener.requestTime.getTime() <= 6 * 1000) {
                        loadListener.adapter.timeoutHandled = true;
                        loadListener.callback.onDone();
                    }
                }

                loadListener.adapter.reportEvent(loadListener.requestTime, loadListener.activity, loadListener.positionId, loadListener.position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, adError.getErrorCode() + ":" + adError.getErrorMsg(), loadListener.requestId, loadListener.request.getUserId(), loadListener.position.getCodeId());
            }

            @Override
            public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoPageOpen");
                loadListener.events.add(1);
            }

            @Override
            public void onVideoPageClose(NativeExpressADView nativeExpressADView) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoPageClose");
                loadListener.events.add(1);
            }

            @Override
            public void onVideoCached(NativeExpressADView nativeExpressADView) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoCached");
                loadListener.events.add(1);
            }
        }
    }


    /**
     * Listener for load. It reports results through loadState, ecpm, errorMsg and
     * biddingLoad rather than a completion callback, and it appends nothing to events.
     */
    static class SingleLoadListener implements NativeExpressAD.NativeExpressADListener {

        /**
         * There is no requestTime field. Reports read adapter.requestTime, which load sets before
         * it creates this listener.
         */
        final AdPosition position;
        final Activity activity;
        final String requestId;
        final AdRequest request;
        final String positionId;
        final GdtFeedAdapter adapter;

        SingleLoadListener(GdtFeedAdapter adapter, AdPosition position, AdRequest request, Activity activity, String positionId, String requestId) {
            this.adapter = adapter;
            this.position = position;
            this.request = request;
            this.activity = activity;
            this.positionId = positionId;
            this.requestId = requestId;
        }

        /**
         * Only the first view is used, so an empty list would make get(0) throw. The other views
         * are never rendered or stored.
         */
        @Override
        public void onADLoaded(List<NativeExpressADView> adList) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onADLoaded");
            // 广告回调
            // 这里只拿了adList的第一个元素做渲染
            NativeExpressADView adv = adList.get(0);
            if (!QbManagerHolder.isWifi(activity.getApplicationContext())) {
                adv.setDownloadConfirmListener(DownloadConfirmHelper.confirmListener);
            }
            if (adv.getBoundData().getAdPatternType() == 2) {
                adv.setMediaListener(new SingleVideoListener(this));
            }

            adv.render();
            adapter.adView = adv;
            // loadState and ecpm are set before biddingLoad is called, so the adapter already
            // reports status 1 and its price while that call runs.
            adapter.loadState = 1;
            // The price is the view's ECPM passed through priceOrDefault together with the request
            // and the position.
            adapter.ecpm = PositionFactory.priceOrDefault(adv.getECPM(), request, position);
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_getECPM=" + adapter.ecpm + "," + position.getCodeId());
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "GdtFeed_TbAppTest_getECPM=" + adapter.ecpm + "," + position.getCodeId());

            QbManagerHolder.biddingLoad(request);

            AdCacheUtil.setFlag(activity, false);
        }

        @Override
        public void onRenderSuccess(NativeExpressADView adView) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onRenderSuccess");
            // 广告渲染成功,成功的回调

        }

        /**
         * errorMsg is written only while flag 4 is still false, but loadState becomes -1 and
         * biddingLoad runs on every failure. A render failure after onADLoaded therefore turns
         * state 1 back into -1 and calls biddingLoad a second time.
         */
        @Override
        public void onRenderFail(NativeExpressADView adView) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onRenderFail");
            // 广告渲染失败，失败回调。
            if (!adapter.reportedFlags[4]) {
                adapter.reportedFlags[4] = true;
                adapter.errorMsg = "onRenderFail:渲染错误";
            }

            adapter.loadState = -1;
            QbManagerHolder.biddingLoad(request);

            adapter.reportEvent(adapter.requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "onRenderFail:渲染错误", requestId, request.getUserId(), position.getCodeId());
        }

        /**
         * Works like LoadListener's exposure handler. adParams here is the map that load filled
         * during its show-limit check.
         */
        @Override
        public void onADExposure(NativeExpressADView adView) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onADExposure");
            // 广告曝光回调
            if (!adapter.reportedFlags[1]) {
                adapter.reportedFlags[1] = true;

                if (position.isCallbackEnabled() && PositionFactory.randomHit(request.getShowRate())) {
                    request.getInteractionAdCallback().onExposure(PositionFactory.percentOf(adapter.ecpm, request));
                }

                adapter.reportEvent(adapter.requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_START, "", requestId, request.getUserId(), position.getCodeId());

                AdCacheUtil.setFlag(activity, false);
                PositionFactory.persistSaveLimit(adapter.adParams, activity, position);
            }
        }

        /**
         * The click callback is sampled on every click, while the click event is reported once per
         * adapter through flag 2.
         */
        @Override
        public void onADClicked(NativeExpressADView adView) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onADClicked");
            // 广告点击回调。
            if (position.isCallbackEnabled() && PositionFactory.randomHit(request.getClickRate())) {
                request.getInteractionAdCallback().onClick();
            }

            if (!adapter.reportedFlags[2]) {
                adapter.reportedFlags[2] = true;

                adapter.reportEvent(adapter.requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_CLICK, "", requestId, request.getUserId(), position.getCodeId());
            }
        }

        /**
         * Every close reaches onDismiss, and no state field changes.
         */
        @Override
        public void onADClosed(NativeExpressADView adView) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onADClosed");
            // 广告关闭回调。
            request.getInteractionAdCallback().onDismiss();

            AdCacheUtil.setFlag(activity, false);
        }

        @Override
        public void onADLeftApplication(NativeExpressADView adView) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onADLeftApplication");
            // 当点击应用内跳转到其他App时回调。
        }

        /**
         * Unlike the loadWithCallback path, the failure is recorded in errorMsg and loadState
         * rather than sent to a listener, and biddingLoad then reads the result.
         */
        @Override
        public void onNoAD(AdError error) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onNoAD=" + error.getErrorCode() + ":" + error.getErrorMsg());
            AdCacheUtil.setFlag(activity, false);

            // 广告加载失败回调。
            if (!adapter.reportedFlags[4]) {
                adapter.reportedFlags[4] = true;
                // Same text as the LoadListener path: "优量汇" is removed from errorMsg but not from
                // the reported message.
                adapter.errorMsg = error.getErrorCode() + ":" + error.getErrorMsg().replace("优量汇", "");
            }
            // This is set outside the flag check, so every no-ad callback marks the load as
            // failed.
            adapter.loadState = -1;
            QbManagerHolder.biddingLoad(request);

            adapter.reportEvent(adapter.requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, error.getErrorCode() + ":" + error.getErrorMsg(), requestId, request.getUserId(), position.getCodeId());
        }

        /**
         * Unlike VideoMediaListener, it touches no events list. Its only state changes are the
         * adapter's loadState and errorMsg on errors.
         */
        static class SingleVideoListener implements NativeExpressMediaListener {
            final SingleLoadListener singleLoadListener;

            SingleVideoListener(SingleLoadListener singleLoadListener) {
                this.singleLoadListener = singleLoadListener;
            }

            /**
             * Forwards completion only when callbacks are enabled, and reports a finish event
             * timed from adapter.requestTime.
             */
            @Override
            public void onVideoComplete(NativeExpressADView view) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoComplete");

                if (singleLoadListener.position.isCallbackEnabled()) {
                    singleLoadListener.request.getInteractionAdCallback().onVideoComplete();
                }

                singleLoadListener.adapter.reportEvent(singleLoadListener.adapter.requestTime, singleLoadListener.activity, singleLoadListener.positionId, singleLoadListener.position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_FINISH, "", singleLoadListener.requestId, singleLoadListener.request.getUserId(), singleLoadListener.position.getCodeId());
            }

            @Override
            public void onVideoInit(NativeExpressADView view) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoInit");
            }

            @Override
            public void onVideoReady(NativeExpressADView view, long videoDuration) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoReady=" + videoDuration);

                // Forwarded unconditionally, as on the other path.
                singleLoadListener.request.getInteractionAdCallback().onVideoReady();
            }

            @Override
            public void onVideoStart(NativeExpressADView view) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoStart");
            }

            @Override
            public void onVideoPause(NativeExpressADView view) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoPause");
            }

            @Override
            public void onVideoLoading(NativeExpressADView nativeExpressADView) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoLoading");
            }

            /**
             * A video error sets loadState to -1 and calls biddingLoad, even after onADLoaded had
             * set 1. errorMsg keeps the SDK text unchanged, unlike onNoAD.
             */
            @Override
            public void onVideoError(NativeExpressADView nativeExpressADView, AdError adError) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoError=" + adError.getErrorCode() + ":" + adError.getErrorMsg());
                if (!singleLoadListener.adapter.reportedFlags[4]) {
                    singleLoadListener.adapter.reportedFlags[4] = true;
                    singleLoadListener.adapter.errorMsg = adError.getErrorCode() + ":" + adError.getErrorMsg();
                }
                singleLoadListener.adapter.loadState = -1;
                QbManagerHolder.biddingLoad(singleLoadListener.request);

                singleLoadListener.adapter.reportEvent(singleLoadListener.adapter.requestTime, singleLoadListener.activity, singleLoadListener.positionId, singleLoadListener.position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, adError.getErrorCode() + ":" + adError.getErrorMsg(), singleLoadListener.requestId, singleLoadListener.request.getUserId(), singleLoadListener.position.getCodeId());
            }

            @Override
            public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoPageOpen");
            }

            @Override
            public void onVideoPageClose(NativeExpressADView nativeExpressADView) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoPageClose");
            }

            @Override
            public void onVideoCached(NativeExpressADView nativeExpressADView) {
                Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_onVideoCached");
            }
        }
    }

    /**
     * Returns 0 before any load, 1 after an ad arrives, -1 after any failure path and 2 after
     * show. Later listener callbacks can still change it after show.
     */
    @Override
    public int getStatus() {
        return loadState;
    }

    /**
     * The bidding variant. It runs the same checks as loadWithCallback, but each outcome is stored
     * in errorMsg and loadState and followed by a biddingLoad call instead of a callback. The
     * empty-placement exit is the only one with no event, because requestTime is set after it.
     */
    @Override
    public void load(AdRequest request, AdPosition adPosition) {
        request.prepare();
        String requestId = request.getRequestId();
        String positionId = request.getPositionId();
        String userId = request.getUserId();
        Activity activity = request.getActivity();

        // registerPosition may hand back a different position, so the returned one is used from
        // here on. The fields are assigned before the placement check so that show() and
        // getAdResult() see this request even when it returns early.
        adPosition = PositionFactory.registerPosition(request, adPosition, this);
        this.posId = adPosition.getPosId();
        this.position = adPosition;
        this.request = request;
        String codeId = adPosition.getCodeId();

        if (adPosition.getCodeId().isEmpty()) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_该类型代码位ID没有申请，请联系管理员");

            this.errorMsg = "该类型代码位ID没有申请，请联系管理员";
            this.loadState = -1;
            QbManagerHolder.biddingLoad(request);

            return;
        }

        // Stored on the adapter rather than kept local, because SingleLoadListener reads
        // adapter.requestTime for every event it reports.
        requestTime = new Date();
        if (Boolean.FALSE.equals(TbManager.loadingFlags.get(adPosition.getPosId()))) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "PositionInitState_load___未初始化");

            this.errorMsg = "请求失败，未初始化";
            this.loadState = -1;
            QbManagerHolder.biddingLoad(request);

            reportEvent(requestTime, activity, positionId, adPosition.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "请求失败，未初始化", requestId, userId, codeId);

            return;
        }

        int waitSeconds = PositionFactory.checkFrequencyLimit(activity, adPosition, requestTime);
        // Same -1 convention as in loadWithCallback, but the wait message ends up in errorMsg for
        // getErrorMessage.
        if (-1 != waitSeconds) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_超过请求次数，请" + waitSeconds + "秒后再试");

            this.errorMsg = "超过请求次数，请" + waitSeconds + "秒后再试";
            this.loadState = -1;
            QbManagerHolder.biddingLoad(request);

            reportEvent(requestTime, activity, positionId, adPosition.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过请求次数，请" + waitSeconds + "秒后再试", requestId, userId, codeId);

            return;
        }

        Map<String, Object> adParams = new HashMap<>();
        this.adParams = adParams;
        int showWaitSeconds = PositionFactory.checkFrequencyLimitWithMap(activity, adPosition, requestTime, adParams);
        if (-1 != showWaitSeconds) {
            Log.d(TAG, "___" + android.os.Process.myPid() + "___" + "loadFeed_GdtFeed_超过展现次数，请" + showWaitSeconds + "秒后再试");

            this.errorMsg = "超过展现次数，请" + showWaitSeconds + "秒后再试";
            this.loadState = -1;
            QbManagerHolder.biddingLoad(request);

            reportEvent(requestTime, activity, positionId, adPosition.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过展现次数，请" + showWaitSeconds + "秒后再试", requestId, userId, codeId);

            return;
        }

        // Unlike loadWithCallback, reportedFlags[4] is not cleared here. Listener failures
        // therefore write errorMsg only while that flag is still false.
        timeoutHandled = false;

        // 按缓存配置决定是否上报请求事件
        String configJson = AdCacheUtil.getConfig(activity.getApplicationContext());
        // The cached config JSON is parsed into a map, and one value from it decides whether the
        // request event is sent. Only a result of 1 sends it, and 1 is also the fallback passed to
        // toInt.
        Map<String, Object> config = JsonUtil.fromJson(configJson, Map.class);
        int reportRequest = ValueUtil.toInt(config.get(""), 1);
        if (reportRequest == 1) {
            reportEvent(requestTime, activity, positionId, adPosition.getPlatformType(), "9", "", requestId, userId, codeId);
        }



        int width = request.getWidth(), height = request.getHeight();
        // Same sizing rule as loadWithCallback: a height of 0 or less becomes AUTO_HEIGHT.
        ADSize adSize = new ADSize(width, height > 0 ? height : ADSize.AUTO_HEIGHT);

        // 请求开始
        NativeExpressAD ad = new NativeExpressAD(activity, adSize, adPosition.getCodeId(), new SingleLoadListener(this, adPosition, request, activity, positionId, requestId));
        ad.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        VideoOption videoOption = new VideoOption.Builder()
                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI)
                .setAutoPlayMuted(true)
                .build();
        ad.setVideoOption(videoOption);

        // Requests one ad. Results arrive on SingleLoadListener and are read back through
        // getStatus, getEcpm and getErrorMessage.
        ad.loadAD(1);
    }

    /**
     * Returns the raw field, so callers see -1 while no price is known, even though reportEvent
     * sends that case as null.
     */
    @Override
    public int getEcpm() {
        return ecpm;
    }

    /**
     * Empty until a failure sets it. Early exits in load overwrite it each time, while listener
     * failures write it only while reportedFlags[4] is false.
     */
    @Override
    public String getErrorMessage() {
        return errorMsg;
    }

    @Override
    public void notifyResult(int event, int value, AdResult adResult) {

    }

    @Override
    public void show(Activity activity) {
        // State 2 is set even when nothing has been loaded. The listener is told only if
        // load has run, and it receives this adapter with loadState already 2.
        loadState = 2;
        if (request == null) {
            return;
        }

        // This is the same onAdRequest that LoadListener calls when an ad arrives. On the bidding
        // path it is triggered by show instead.
        request.getInteractionAdCallback().onAdRequest(this);
    }
}
