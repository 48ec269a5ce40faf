/*
 * Loads and plays a rewarded video through the SDK's RewardedVideoAd for one ad position, in two
 * modes. load() checks the code ID, the init flag and two frequency limits, then starts the SDK
 * load. On success it sets status 1 and a price and calls QbManagerHolder.biddingLoad, so the
 * bidding side can read the result and later call show(). Every load() failure sets status -1 and
 * failMessage and also calls biddingLoad. loadWithCallback() runs the same checks but plays the
 * video as soon as it loads, and on failure either passes on through LoadCallback.onDone or sends
 * onFail to the caller. Both modes share the show, click, reward and close handlers, the once-only
 * flags, and reportEvent.
 */
package app.ad;

import android.app.Activity;
import android.os.Process;
import android.util.Log;

import com.octopus.group.RewardedVideoAd;
import com.octopus.group.RewardedVideoAdListener;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import value.ValueUtil;

import ad.tb.TbManager;

import json.JsonUtil;

import app.log.AdEventListener;
import app.log.TagConstants;

import app.qb.manager.QbManagerHolder;

import model.AdEventBuilder;
import model.AdPosition;
import model.AdRequest;

import app.network.RewardRequest;

import ad.position.PositionFactory;

import result.AdResult;

import util.AdCacheUtil;
import baidu.AdEventConstants;

public class OctopusRewardVideo implements AdEventListener {

    /**
     * Once-only markers by index: 1 marks the first show, 2 marks the first click and 4 marks the
     * first handled load failure. Slots 1 and 2 are never cleared in this class, so one instance
     * reports at most one show and one click over all its loads.
     */
    boolean[] flags = new boolean[] { false, false, false, false, false, false };

    /**
     * Set when a failure has passed the request on through onDone, so a single loadWithCallback
     * hands over at most once.
     */
    boolean handedOver = false;
    private boolean adReady = false;  //是否加载完成
    private boolean adClosed = false;//广告是否关闭标识
    /**
     * The SDK ad made by the latest load call. show() plays it only while the SDK reports it
     * loaded.
     */
    private RewardedVideoAd rewardVideoAd;
    /**
     * Filled by checkFrequencyLimitWithMap during a load and passed to persistSaveLimit on the
     * first show, so the show-limit data from the check is what gets saved.
     */
    private Map<String, Object> extras = null;
    /**
     * Set by load() after the code-ID check. loadWithCallback keeps its own local time instead,
     * and the listeners capture that value.
     */
    private Date loadTime;
    /**
     * 0 before any result, 1 once load() succeeds, -1 after any load() failure, and 2 once show()
     * runs.
     */
    private int status = 0;
    /**
     * -1 means no price. It is set only in load()'s success callback, so it keeps its value across
     * later loads.
     */
    private int ecpm = -1;
    private String failMessage = "";
    /**
     * Written only by load(). getAdResult reads its platform type, so load() must run before that
     * getter.
     */
    private AdPosition requestConfig;
    private String posId;

    /**
     * Builds one event record and sends it through RewardRequest.reportAction. The event ID is the
     * code plus the milliseconds since loadTime, so a code "3" sent 1250 ms after loading gives
     * "3_1250". posId and ecpm come from the fields rather than the arguments, so they reflect the
     * latest load. loadTime must not be null.
     */
    private void reportEvent(Date loadTime, Activity activity, String positionId, int platformType, String eventCode, String message, String requestId, String userId, String codeId) {
        String eventId = eventCode + "_" + (new Date().getTime() - loadTime.getTime());
        AdEventBuilder adEventBuilder = new AdEventBuilder();
        adEventBuilder.setActivity(activity);
        adEventBuilder.setPositionId(positionId);
        adEventBuilder.setSdkId(platformType);
        adEventBuilder.setEventType(eventCode);//广告事件代码
        adEventBuilder.setMessage(message);  // 事件详情
        adEventBuilder.setRequestId(requestId);

        adEventBuilder.setEventId(eventId);
        adEventBuilder.setUserId(userId);
        adEventBuilder.setCodeId(codeId);
        adEventBuilder.setPosId(posId);
        // A price of -1, meaning none, is sent as null.
        adEventBuilder.setEcpm(ecpm == -1 ? null : ecpm);

        RewardRequest.reportAction(adEventBuilder);
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public AdResult getAdResult() {
        return AdResult.of(requestConfig.getPlatformType());
    }

    @Override
    public int getEcpm() {
        return ecpm;
    }

    @Override
    public String getErrorMessage() {
        return failMessage;
    }

    @Override
    public void notifyResult(int code, int value, AdResult adResult) {
    }

    @Override
    public void load(AdRequest adRequest, AdPosition requestConfig) {

        adRequest.prepare();


        String requestId = adRequest.getRequestId();
        String positionId = adRequest.getPositionId();
        Activity activity = adRequest.getActivity();

        // The registered position replaces the passed-in config, and posId and the stored
        // config are both taken from it.
        requestConfig = PositionFactory.registerPosition(adRequest, requestConfig, this);
        this.posId = requestConfig.getPosId();
        this.requestConfig = requestConfig;


        // This check runs before loadTime is set and reports no event, because reportEvent needs a
        // load time.
        if (requestConfig.getCodeId().isEmpty()) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadRewardVideo_OctopusRewardVideo_该类型代码位ID没有申请，请联系管理员");
            failMessage = "该类型代码位ID没有申请，请联系管理员";
            status = -1;
            QbManagerHolder.biddingLoad(adRequest);
            return;
        }

        loadTime = new Date();
        // Only an explicit FALSE for this posId counts as uninitialised. A missing entry gives
        // null and lets loading go on.
        if (Boolean.FALSE.equals(TbManager.loadingFlags.get(requestConfig.getPosId()))) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___PositionInitState_load___未初始化");
            failMessage = "请求失败，未初始化";
            status = -1;
            QbManagerHolder.biddingLoad(adRequest);
            reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                    AdEventConstants.AD_EVENT_TYPE_ERROR, failMessage, requestId, adRequest.getUserId(), requestConfig.getCodeId());
            return;
        }

        // Returns -1 when another request is allowed, otherwise a wait in seconds. For example, 30
        // is placed into the failure text.
        int waitSecond = PositionFactory.checkFrequencyLimit(activity, requestConfig, loadTime);
        if (-1 != waitSecond) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadRewardVideo_OctopusRewardVideo_超过请求次数，请" + waitSecond + "秒后再试");
            failMessage = "超过请求次数，请" + waitSecond + "秒后再试";
            status = -1;
            QbManagerHolder.biddingLoad(adRequest);
            reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                    AdEventConstants.AD_EVENT_TYPE_ERROR, failMessage, requestId, adRequest.getUserId(), requestConfig.getCodeId());
            return;
        }

        // A fresh map on each load. The show-limit check fills it here, and onShown later persists
        // it.
        extras = new HashMap<String, Object>();
        waitSecond = PositionFactory.checkFrequencyLimitWithMap(activity, requestConfig, loadTime, extras);
        if (-1 != waitSecond) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadRewardVideo_OctopusRewardVideo_超过展现次数，请" + waitSecond + "秒后再试");

            failMessage = "超过展现次数，请" + waitSecond + "秒后再试";
            status = -1;
            QbManagerHolder.biddingLoad(adRequest);
            reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                    AdEventConstants.AD_EVENT_TYPE_ERROR, failMessage, requestId, adRequest.getUserId(), requestConfig.getCodeId());
            return;
        }

        // The caller is told which platform is loading for this request only after every check has
        // passed.
        adRequest.getRewardVideoCallback().onAdStatus(requestConfig.getPlatformType(), requestId);

        // Per-load state is cleared before the new SDK ad is made, so a reused instance does not
        // carry over the previous result.
        adReady = false;
        adClosed = false;
        handedOver = false;

        RewardRequest.buildEncryptedRequest(activity, positionId, requestConfig.getCodeId(), adRequest.getUserId(), requestId, adRequest.getRequestExtras());

        Log.d(TagConstants.tbManagerHolderPosition, "___"
                + Process.myPid()
                + "___OctopusRewardVideo_TbAppTest_loadId=" + requestConfig.getCodeId());

        // Event "9" is reported only when the cached config value, read through ValueUtil.toInt
        // with 1 passed as its default, equals 1.
        if (ValueUtil.toInt(JsonUtil.fromJson(AdCacheUtil.getConfig(activity.getApplicationContext()), Map.class).get(""), 1) == 1) {
            reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                    "9", "", requestId, adRequest.getUserId(), requestConfig.getCodeId());
        }


        // A final copy for the listener, because the requestConfig parameter was reassigned above
        // and so cannot be captured.
        final AdPosition position = requestConfig;
        rewardVideoAd = new RewardedVideoAd(activity, requestConfig.getCodeId(), new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadRewardVideo_OctopusRewardVideo_onRewardedVideoAdLoaded");
                // status and price are set before biddingLoad, which reads them.
                adReady = true;
                status = 1;
                ecpm = PositionFactory.priceOrDefault(0, adRequest, position);
                QbManagerHolder.biddingLoad(adRequest);
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadRewardVideo_OctopusRewardVideo_onRewardedVideoAdFailedToLoad=" + errorCode);
                // Every failure callback adds a done entry. Only the first one sets failMessage,
                // but each one still sets status -1, calls biddingLoad and sends its own error
                // event.
                adRequest.getDoneList().add(true);
                if (!flags[4]) {
                    flags[4] = true;
                    failMessage = errorCode + ":onAdFailedToLoad";
                }
                status = -1;
                QbManagerHolder.biddingLoad(adRequest);
                reportEvent(loadTime, activity, positionId, position.getPlatformType(),
                        AdEventConstants.AD_EVENT_TYPE_ERROR, errorCode + ":onAdFailedToLoad", requestId, adRequest.getUserId(), position.getCodeId());
            }

            @Override
            public void onRewardedVideoAdShown() {
                onShown(adRequest, position, activity, loadTime);
            }

            @Override
            public void onRewardedVideoClick() {
                onClicked(adRequest, position, activity, loadTime);
            }

            @Override
            public void onRewarded() {
                onReward(adRequest, activity);
            }

            @Override
            public void onRewardedVideoComplete() {
                // Completion is reported each time it fires; unlike show and click, there is no
                // once-flag here.
                reportEvent(loadTime, activity, positionId, position.getPlatformType(),
                        AdEventConstants.AD_EVENT_TYPE_FINISH, "", requestId, adRequest.getUserId(), position.getCodeId());
            }

            @Override
            public void onRewardedVideoAdClosed() {
                onClosed(adRequest, activity);
            }
        }, 10000L);
        // The load runs asynchronously. load() returns here, and every result arrives through the
        // listener above.
        rewardVideoAd.loadAd();
    }

    @Override
    public void loadWithCallback(AdRequest adRequest, QbManagerHolder.LoadCallback loadCallback, List<Integer> list) {

        adRequest.prepare();

        String requestId = adRequest.getRequestId();
        String positionId = adRequest.getPositionId();
        Activity activity = adRequest.getActivity();
        // The position is read from the request and is not stored in the requestConfig field.
        AdPosition requestConfig = adRequest.getPosition();
        this.posId = requestConfig.getPosId();

        if (requestConfig.getCodeId().isEmpty()) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadRewardVideo_OctopusRewardVideo_该类型代码位ID没有申请，请联系管理员");
            list.add(1);
            if (loadCallback != null) {
                loadCallback.onDone();
            } else {
                adRequest.getRewardVideoCallback().onFail("该类型代码位ID没有申请，请联系管理员");
            }
            return;
        }

        // A local time captured by the listener. The loadTime field keeps the value from the last
        // load().
        Date loadTime = new Date();
        if (Boolean.FALSE.equals(TbManager.loadingFlags.get(requestConfig.getPosId()))) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___PositionInitState_load___未初始化");
            if (loadCallback != null) {
                loadCallback.onDone();
            } else {
                adRequest.getRewardVideoCallback().onFail("请求失败，未初始化");
            }
            reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                    AdEventConstants.AD_EVENT_TYPE_ERROR, "请求失败，未初始化", requestId, adRequest.getUserId(), requestConfig.getCodeId());
            return;
        }

        int waitSecond = PositionFactory.checkFrequencyLimit(activity, requestConfig, loadTime);
        if (-1 != waitSecond) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadRewardVideo_OctopusRewardVideo_超过请求次数，请" + waitSecond + "秒后再试");
            list.add(1);
            if (loadCallback != null) {
                loadCallback.onDone();
            } else {
                adRequest.getRewardVideoCallback().onFail("超过请求次数，请" + waitSecond + "秒后再试");
            }
            reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                    AdEventConstants.AD_EVENT_TYPE_ERROR, "超过请求次数，请" + waitSecond + "秒后再试", requestId, adRequest.getUserId(), requestConfig.getCodeId());
            return;
        }


        extras = new HashMap<String, Object>();
        waitSecond = PositionFactory.checkFrequencyLimitWithMap(activity, requestConfig, loadTime, extras);
        if (-1 != waitSecond) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadRewardVideo_OctopusRewardVideo_超过展现次数，请" + waitSecond + "秒后再试");
            list.add(1);
            if (loadCallback != null) {
                loadCallback.onDone();
            } else {
                adRequest.getRewardVideoCallback().onFail("超过展现次数，请" + waitSecond + "秒后再试");
            }
            reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                    AdEventConstants.AD_EVENT_TYPE_ERROR, "超过展现次数，请" + waitSecond + "秒后再试", requestId, adRequest.getUserId(), requestConfig.getCodeId());
            return;
        }

        adRequest.getRewardVideoCallback().onAdStatus(requestConfig.getPlatformType(), requestId);


        adReady = false;
        adClosed = false;
        handedOver = false;
        // Cleared on each call, so each call can send at most one onFail in the no-callback
        // branch.
        flags[4] = false;

        RewardRequest.buildEncryptedRequest(activity, positionId, requestConfig.getCodeId(), adRequest.getUserId(), requestId, adRequest.getRequestExtras());

        // Here event "9" is reported unconditionally, unlike in load().
        reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                "9", "", requestId, adRequest.getUserId(), requestConfig.getCodeId());
        rewardVideoAd = new RewardedVideoAd(activity, requestConfig.getCodeId(), new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadRewardVideo_OctopusRewardVideo_onRewardedVideoAdLoaded");
                list.add(1);
                adReady = true;
                // The loaded video is handed to the caller and played.
                adRequest.getRewardVideoCallback().onAdEvent(OctopusRewardVideo.this);
                // show() sets status 2 and plays the ad, which the SDK has just reported as
                // loaded.
                show(activity);
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadRewardVideo_OctopusRewardVideo_onRewardedVideoAdFailedToLoad=" + errorCode);
                list.add(1);
                // With no callback, only the first failure reaches onFail and the done list.
                if (loadCallback == null && !flags[4]) {
                    flags[4] = true;
                    adRequest.getRewardVideoCallback().onFail(errorCode + ":onAdFailedToLoad");
                    adRequest.getDoneList().add(true);
                }
                // hand over to the next loader only once and only within 6 seconds of the request
                if (loadCallback != null && !handedOver && new Date().getTime() - loadTime.getTime() <= 6000L) {
                    // For example, a failure 4500 ms after the request hands over, while one at
                    // 7000 ms only gets the error event below.
                    handedOver = true;
                    loadCallback.onDone();
                }
                reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                        AdEventConstants.AD_EVENT_TYPE_ERROR, errorCode + ":onAdFailedToLoad", requestId, adRequest.getUserId(), requestConfig.getCodeId());
            }

            @Override
            public void onRewardedVideoAdShown() {
                list.add(1);
                onShown(adRequest, requestConfig, activity, loadTime);
            }

            @Override
            public void onRewardedVideoClick() {
                list.add(1);
                onClicked(adRequest, requestConfig, activity, loadTime);
            }

            @Override
            public void onRewarded() {
                list.add(1);
                onReward(adRequest, activity);
            }

            @Override
            public void onRewardedVideoComplete() {
                list.add(1);
                reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                        AdEventConstants.AD_EVENT_TYPE_FINISH, "", requestId, adRequest.getUserId(), requestConfig.getCodeId());
            }

            @Override
            public void onRewardedVideoAdClosed() {
                list.add(1);
                onClosed(adRequest, activity);
            }
        }, 10000L);
        rewardVideoAd.loadAd();
    }

    /**
     * The first show is reported as event 3 and counts against the show limit.
     */
    private void onShown(AdRequest adRequest, AdPosition position, Activity activity, Date loadTime) {
        // The first show of this instance sends the start event and saves the show-limit data from
        // extras.
        if (!flags[1]) {
            flags[1] = true;
            reportEvent(loadTime, activity, adRequest.getPositionId(), position.getPlatformType(),
                    AdEventConstants.AD_EVENT_TYPE_START, "", adRequest.getRequestId(), adRequest.getUserId(), position.getCodeId());
            PositionFactory.persistSaveLimit(extras, activity, position);
        }
    }

    /**
     * Every click reaches the caller under the click rate; only the first is reported, as event 5.
     */
    private void onClicked(AdRequest adRequest, AdPosition position, Activity activity, Date loadTime) {
        // The event is reported whether or not the random check passes; only the caller's onClick
        // depends on it.
        if (position.isCallbackEnabled() && PositionFactory.randomHit(adRequest.getClickRate())) {
            adRequest.getRewardVideoCallback().onClick();
        }
        if (!flags[2]) {
            flags[2] = true;
            reportEvent(loadTime, activity, adRequest.getPositionId(), position.getPlatformType(),
                    AdEventConstants.AD_EVENT_TYPE_CLICK, "", adRequest.getRequestId(), adRequest.getUserId(), position.getCodeId());
        }
    }

    /**
     * The caller hears of the reward, and the SDK's server is told to credit the user.
     */
    private void onReward(AdRequest adRequest, Activity activity) {
        // onRewardVerify comes before onReward, which passes an empty name and an amount of 1.
        // There is no once-guard, so each onRewarded callback repeats all three calls.
        adRequest.getRewardVideoCallback().onRewardVerify();
        adRequest.getRewardVideoCallback().onReward("", 1);
        RewardRequest.reward(activity, adRequest.getPositionId(), adRequest.getUserId(), adRequest.getRequestId(), adRequest.getRequestExtras());
    }

    /**
     * Marks the ad closed, adds one done entry, tells the caller, then applies the request's
     * back-flow setting.
     */
    private void onClosed(AdRequest adRequest, Activity activity) {
        adClosed = true;
        adRequest.getDoneList().add(true);
        adRequest.getRewardVideoCallback().onClose();
        PositionFactory.handleBackFlow(adRequest.getBackFlow(), activity);
    }

    @Override
    public void show(Activity activity) {
        // Status becomes 2 before the null check, so a show() with no ad still records status 2.
        // An ad not yet loaded is silently not played.
        status = 2;

        if (rewardVideoAd == null) return;
        if (rewardVideoAd.isLoaded()) {
            rewardVideoAd.showAd(activity);
        }
    }
}
