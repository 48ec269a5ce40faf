/*
 * Runs one native ad request for a position and reports each outcome both to the caller and as a
 * timed event through reportEvent. loadWithCallback first sets the shared position and request
 * fields, then runs three guard checks in order, each of which can end the request early, and only
 * then resets the per-load flags and starts the SDK load. The anonymous listener then either hands
 * the loaded ads to the request's native callback or handles a no-ad result. load takes the
 * bidding path, which only marks this source as failed. Both paths set config, which getAdResult
 * needs.
 */
package ads.feed;

import android.app.Activity;
import android.util.Log;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.AdEventBuilder;
import model.AdPosition;
import model.AdRequest;
import ad.position.PositionFactory;
import result.AdResult;
import ad.tb.TbManager;
import util.AdCacheUtil;
import helper.DownloadConfirmHelper;
import app.log.AdResponseListener;
import app.log.AdViewHolder;
import app.log.RequestInfo;
import app.log.TagConstants;
import app.network.RewardRequest;
import app.qb.manager.QbManagerHolder;
import baidu.AdEventConstants;

/**
 * Loads Tencent GDT native ads for one position and reports each outcome. Bidding is not
 * supported, so load only records a failure.
 */
public class GdtNativeLoader implements AdResponseListener {
    /**
     * Set only by load and used as the start time of its error event.
     */
    private Date startTime;
    /**
     * 0 before any call, -1 after load, 2 after show; getStatus returns it as is.
     */
    private int state = 0;
    private Map<String, Object> extras = null;

    int platformType;
    /**
     * Only slot 4 is written in this class. Each load clears it, so one load reports onFail for
     * no-ad at most once.
     */
    boolean[] failFlags = new boolean[]{false, false, false, false, false, false};
    private String posId;
    private AdPosition config;
    AdRequest request;
    /**
     * Nothing in this class assigns it, so it stays -1, getEcpm returns -1 and each reported event
     * carries a null price.
     */
    private int ecpm = -1;
    /**
     * Only load sets it; before that getErrorMessage returns the empty string.
     */
    private String message = "";
    /**
     * Each loadWithCallback that passes its checks resets it, so each load hands over once.
     */
    private boolean fallbackSent = false;

    public GdtNativeLoader(int platformType){
        this.platformType = platformType;
    }

    /**
     * Reads the posId field rather than a parameter, so it reports the position stored by the
     * latest load call.
     */
    private void reportEvent(Date startDate, Activity activity, String positionId, int platformType, String eventType, String message, String requestId, String userId, String codeId) {
        Date endDate = new Date();
        // Adds the elapsed time to the event type, e.g. type "7" after 350 ms gives "7_350".
        String eventId = eventType + "_" + (endDate.getTime() - startDate.getTime());
        AdEventBuilder builder = new AdEventBuilder();
        builder.setActivity(activity);
        builder.setPositionId(positionId);
        builder.setSdkId(platformType);
        builder.setEventType(eventType);
        builder.setMessage(message);
        builder.setRequestId(requestId);
        builder.setEventId(eventId);
        builder.setUserId(userId);
        builder.setCodeId(codeId);
        builder.setPosId(posId);
        // -1 means no price and is sent as null.
        builder.setEcpm(ecpm == -1 ? null : ecpm);
        RewardRequest.reportAction(builder);
    }

    @Override
    public AdResult getAdResult() {
        // Reads the field that both load paths set, so one of them must run first.
        return AdResult.of(config.getPlatformType());
    }

    @Override
    public void loadWithCallback(final AdRequest adRequest, final QbManagerHolder.LoadCallback callback, final List<Integer> events) {
        final String requestId = adRequest.getRequestId();
        final String positionId = adRequest.getPositionId();
        final Activity activity = adRequest.getActivity();
        // Fields are set before any check, so even a request that ends early leaves config and
        // request pointing at it.
        AdPosition config = adRequest.getPosition();
        posId = config.getPosId();
        this.config = config;
        request = adRequest;
        // An empty load id ends the request without a report.
        if (config.getCodeId().isEmpty()) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadNative_GdtNative_该类型代码位ID没有申请，请联系管理员");
            // Each early return, like the listener callbacks, adds 1 to events before telling the
            // caller.
            events.add(1);
            if (callback != null) {
                callback.onDone();
            } else {
                adRequest.getNativeAdCallback().onFail("该类型代码位ID没有申请，请联系管理员");
            }
            return;
        }
        final Date requestTime = new Date();
        // Only an explicit false in the map stops the request; a missing entry gives null, which
        // is not Boolean.FALSE, so it goes on.
        if (Boolean.FALSE.equals(TbManager.loadingFlags.get(config.getPosId()))) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___PositionInitState_load___" +
                    "未初始化");
            if (callback != null) {
                callback.onDone();
            } else {
                adRequest.getNativeAdCallback().onFail("请求失败，未初始化");
            }
            // The uninitialized path adds nothing to events and reports with the position's
            // platform type, not the constructor's.
            reportEvent(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "请求失败，未初始化", requestId, adRequest.getUserId(), config.getCodeId());
            return;
        }
        // Returns -1 when a request is allowed, otherwise the seconds to wait; a value of 30 ends
        // the request and puts 30 in both the caller's message and the reported event.
        int waitSeconds = PositionFactory.checkFrequencyLimit(activity, config, requestTime);
        if (-1 != waitSeconds) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadNative_GdtNative_超过请求次数，请" + waitSeconds + "秒后再试");
            events.add(1);
            if (callback != null) {
                callback.onDone();
            } else {
                adRequest.getNativeAdCallback().onFail("超过请求次数，请" + waitSeconds + "秒后再试");
            }
            reportEvent(requestTime, activity, positionId, platformType, AdEventConstants.AD_EVENT_TYPE_ERROR, "超过请求次数，请" + waitSeconds + "秒后再试", requestId, adRequest.getUserId(), config.getCodeId());
            return;
        }
        // A new map on each load that passes the earlier checks, which the show-count check is
        // given along with the position.
        extras = new HashMap<>();
        int showWaitSeconds = PositionFactory.checkFrequencyLimitWithMap(activity, config, requestTime, extras);
        if (-1 != showWaitSeconds) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadNative_GdtNative_超过展现次数，请" + showWaitSeconds + "秒后再试");
            events.add(1);
            if (callback != null) {
                callback.onDone();
            } else {
                adRequest.getNativeAdCallback().onFail("超过展现次数，请" + showWaitSeconds + "秒后再试");
            }
            reportEvent(requestTime, activity, positionId, platformType, AdEventConstants.AD_EVENT_TYPE_ERROR, "超过展现次数，请" + showWaitSeconds + "秒后再试", requestId, adRequest.getUserId(), config.getCodeId());
            return;
        }
        // Reset only after all three checks pass, so the early returns leave the flags as they
        // were.
        fallbackSent = false;
        failFlags[4] = false;
        // Event type 9 marks that the checks passed, sent just before the SDK request, so its
        // elapsed part is near zero.
        reportEvent(requestTime, activity, positionId, config.getPlatformType(), "9", "", requestId, adRequest.getUserId(), config.getCodeId());
        NativeADUnifiedListener listener = new NativeADUnifiedListener() {
            @Override
            public void onADLoaded(List<NativeUnifiedADData> nativeUnifiedADData) {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadNative_GdtNative_onADLoaded");
                events.add(1);
                for (NativeUnifiedADData adData : nativeUnifiedADData) {
                    // The download confirm listener is attached only when isWifi reports false.
                    if (!QbManagerHolder.isWifi(activity.getApplicationContext())) {
                        adData.setDownloadConfirmListener(DownloadConfirmHelper.confirmListener);
                    }
                    final int patternType = adData.getAdPatternType();
                    adData.getTitle();
                    adData.getDesc();
                    if (1 == patternType) {
                        adData.getIconUrl();
                        adData.getImgUrl();
                    } else if (3 == patternType) {
                        adData.getImgList();
                    } else if (4 == patternType) {
                        adData.getImgUrl();
                    }
                    AdViewHolder holder = new AdViewHolder();
                    holder.tag = adData;
                    holder.view = null;
                    // Each ad goes into the shared pendingEntries list wrapped in a holder with no
                    // view yet.
                    PositionFactory.pendingEntries.add(holder);
                }
                RequestInfo requestInfo = new RequestInfo();
                requestInfo.priority = platformType;
                requestInfo.title = positionId;
                requestInfo.subtitle= requestId;
                requestInfo.content = requestId;
                requestInfo.date = requestTime;
                // Loaded ads always go to the request's native callback, even when a LoadCallback
                // was given.
                adRequest.getNativeAdCallback().onLoad(GdtNativeLoader.this, nativeUnifiedADData, requestInfo);
                // Both listener outcomes set this flag to false.
                AdCacheUtil.setFlag(activity, false);
            }

            @Override
            public void onNoAD(AdError adError) {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadNative_GdtNative_onNoAD=" + adError.getErrorCode() + ":" + adError.getErrorMsg());
                events.add(1);
                AdCacheUtil.setFlag(activity, false);
                // Without a LoadCallback the failure goes straight to the native callback, and
                // failFlags[4] keeps a repeated no-ad from calling onFail twice.
                if (callback == null && !failFlags[4]) {
                    failFlags[4] = true;
                    adRequest.getNativeAdCallback().onFail(adError.getErrorCode() + ":" + adError.getErrorMsg().replace("优量汇", ""));
                }
                // hand over to the next source only once, and only within 6 s of the request
                if (null != callback && !fallbackSent && (new Date()).getTime() - requestTime.getTime() <= 6000) {
                    fallbackSent = true;
                    callback.onDone();
                }
                reportEvent(requestTime, activity, positionId, platformType, AdEventConstants.AD_EVENT_TYPE_ERROR, adError.getErrorCode() + ":" + adError.getErrorMsg(), requestId, adRequest.getUserId(), config.getCodeId());
            }
        };
        NativeUnifiedAD nativeUnifiedAD = new NativeUnifiedAD(activity, config.getCodeId(), listener);
        nativeUnifiedAD.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        // Requests at least one ad, so an ad count of 0 or less becomes 1.
        nativeUnifiedAD.loadData(Math.max(adRequest.getAdCount(), 1));
    }

    @Override
    public int getStatus() {
        return state;
    }

    @Override
    public void load(final AdRequest adRequest, AdPosition positionToBid) {
        final String requestId = adRequest.getRequestId();
        final String positionId = adRequest.getPositionId();
        final Activity activity = adRequest.getActivity();
        // Registers this loader for the bidding position and takes the config it returns, so
        // getAdResult also works after load.
        AdPosition config = PositionFactory.registerPosition(adRequest, positionToBid, this);
        posId = config.getPosId();
        this.config = config;
        startTime = new Date();
        Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadNative_GdtNative_该类型代码位不支持bidding");
        // getStatus returns -1 from here on, marking this source as failed for bidding.
        state = -1;
        // state is already -1 here, so any status read made during this call sees the failure.
        QbManagerHolder.biddingLoad(adRequest);
        message = "该类型代码位不支持bidding";
        reportEvent(startTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "该类型代码位不支持bidding", requestId, adRequest.getUserId(), config.getCodeId());
        Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() +
                "___GdtNative_TbAppTest_loadId=" + config.getCodeId() + "该类型代码位不支持bidding");

    }

    /**
     * Empty, so bidding results leave this loader's state unchanged.
     */
    @Override
    public void notifyResult(int loseReason, int biddingPrice, AdResult result) {

    }

    @Override
    public int getEcpm() {
        return this.ecpm;
    }

    @Override
    public String getErrorMessage() {
        return message;
    }

    @Override
    public void show(Activity thisActivity) {
        // Only records the show in state; nothing is drawn here.
        this.state = 2;
    }

}
