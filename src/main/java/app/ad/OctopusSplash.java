/*
 * Loads and shows a splash ad through the SDK's SplashAd for one ad position, in the same two
 * modes as the reward-video loader. loadWithCallback() checks the code ID, the init flag and the
 * frequency limits, then shows the ad in the request's container as soon as it loads. On failure
 * it calls LoadCallback.onDone within six seconds, or onFail when there is no callback. load()
 * runs the same checks for bidding: success sets status 1 and a price, and every outcome calls
 * QbManagerHolder.biddingLoad. show() later puts the ad into the container of the request that
 * load() saved. Shared helpers report the first show and click, forward countdown ticks, and on
 * close clear splashAd.
 */
package app.ad;

import android.app.Activity;
import android.os.Process;
import android.util.Log;

import com.octopus.group.AdListener;
import com.octopus.group.SplashAd;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import value.ValueUtil;

import ad.tb.TbManager;

import json.JsonUtil;

import app.log.TagConstants;

import app.qb.manager.QbManagerHolder;

import model.AdEventBuilder;
import model.AdPosition;
import model.AdRequest;

import app.network.RewardRequest;

import ad.position.AdLoader;
import ad.position.PositionFactory;

import result.AdResult;

import util.AdCacheUtil;
import util.ScreenUtil;
import baidu.AdEventConstants;

public class OctopusSplash implements AdLoader {

    /**
     * Once-only markers by index: 1 marks the first show, 2 marks the first click and 4 marks the
     * first handled load failure. Slots 1 and 2 are never cleared here.
     */
    boolean[] flags = new boolean[] { false, false, false, false, false, false };

    /**
     * Null before any load and after a close. Both show() and onAdLoaded check it before showing.
     */
    private SplashAd splashAd;

    boolean handedOver = false;
    private Map<String, Object> extras = null;

    private boolean adReady = false;  //是否加载完成
    private boolean adClosed = false;//广告是否关闭标识
    private Date loadTime;
    private int status = 0;
    private int ecpm = -1;
    private String failMessage = "";
    private AdPosition requestConfig;
    /**
     * Saved only by load(). show() needs its container, so after only loadWithCallback it returns
     * without showing.
     */
    private AdRequest request;
    private String posId;

    /**
     * Sends one event through RewardRequest.reportAction. The ID is the code plus the milliseconds
     * since loadTime, so a code "5" sent 800 ms after loading gives "5_800". posId and ecpm come
     * from the fields, and loadTime must not be null.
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
    public AdResult getAdResult() {
        return AdResult.of(requestConfig.getPlatformType());
    }

    @Override
    public void loadWithCallback(AdRequest adRequest, QbManagerHolder.LoadCallback loadCallback, List<Integer> list) {

        adRequest.prepare();


        String requestId = adRequest.getRequestId();
        String positionId = adRequest.getPositionId();
        Activity activity = adRequest.getActivity();
        // The position comes from the request and is not stored in the requestConfig field, which
        // getAdResult reads.
        AdPosition requestConfig = adRequest.getPosition();
        this.posId = requestConfig.getPosId();

        if (requestConfig.getCodeId().isEmpty()) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadSplash_OctopusGroupSplash_该类型代码位ID没有申请，请联系管理员");
            // list gets 1 for code-ID and frequency failures, but not for the init failure.
            list.add(1);
            if (loadCallback != null) {
                loadCallback.onDone();
            } else {
                adRequest.getSplashCallback().onFail("该类型代码位ID没有申请，请联系管理员");
            }
            return;
        }

        // A local time that the listener captures for event IDs and the six-second handover
        // window.
        Date loadTime = new Date();
        if (Boolean.FALSE.equals(TbManager.loadingFlags.get(requestConfig.getPosId()))) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___PositionInitState_load___未初始化");
            if (loadCallback != null) {
                loadCallback.onDone();
            } else {
                adRequest.getSplashCallback().onFail("请求失败，未初始化");
            }
            reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                    AdEventConstants.AD_EVENT_TYPE_ERROR, "请求失败，未初始化", requestId, adRequest.getUserId(), requestConfig.getCodeId());
            return;
        }

        int waitSecond = PositionFactory.checkFrequencyLimit(activity, requestConfig, loadTime);
        if (-1 != waitSecond) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadSplash_OctopusGroupSplash_超过请求次数，请" + waitSecond + "秒后再试");
            list.add(1);
            if (loadCallback != null) {
                loadCallback.onDone();
            } else {
                adRequest.getSplashCallback().onFail("超过请求次数，请" + waitSecond + "秒后再试");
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
                    + "___loadSplash_OctopusGroupSplash_超过展现次数，请" + waitSecond + "秒后再试");
            list.add(1);
            if (loadCallback != null) {
                loadCallback.onDone();
            } else {
                adRequest.getSplashCallback().onFail("超过展现次数，请" + waitSecond + "秒后再试");
            }
            reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                    AdEventConstants.AD_EVENT_TYPE_ERROR, "超过展现次数，请" + waitSecond + "秒后再试", requestId, adRequest.getUserId(), requestConfig.getCodeId());
            return;
        }

        adReady = false;
        adClosed = false;
        // The list is fetched once and captured by the listener. The raw type lets add(true)
        // compile whatever the element type of getDoneList is.
        List doneList = adRequest.getDoneList();
        handedOver = false;
        // Reset on each call, so each call can send at most one onFail in the no-callback branch.
        flags[4] = false;


        // In this mode, event "9" is always reported.
        reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                "9", "", requestId, adRequest.getUserId(), requestConfig.getCodeId());
        splashAd = new SplashAd(activity, requestConfig.getCodeId(), new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadSplash_OctopusGroupSplash_onAdLoaded");
                list.add(1);
                adReady = true;
                // splashAd is null once the ad has closed, so a late load shows nothing.
                if (splashAd != null) {
                    splashAd.show(adRequest.getContainer());
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadSplash_OctopusGroupSplash_onAdFailedToLoad=" + errorCode);
                list.add(1);
                if (loadCallback == null && !flags[4]) {
                    flags[4] = true;
                    adRequest.getSplashCallback().onFail(errorCode + ":onAdFailedToLoad");
                    doneList.add(true);
                }
                // hand over to the next loader only once and only within 6 seconds of the request
                if (loadCallback != null && !handedOver && new Date().getTime() - loadTime.getTime() <= 6000L) {
                    // For example, a failure 3000 ms after the request passes on to the next
                    // loader, while one at 6500 ms does not.
                    handedOver = true;
                    loadCallback.onDone();
                }
                reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                        AdEventConstants.AD_EVENT_TYPE_ERROR, errorCode + ":onAdFailedToLoad", requestId, adRequest.getUserId(), requestConfig.getCodeId());
            }

            @Override
            public void onAdShown() {
                list.add(1);
                onShown(adRequest, requestConfig, activity, loadTime);
            }

            @Override
            public void onAdClicked() {
                list.add(1);
                onClicked(adRequest, requestConfig, activity, loadTime);
            }

            @Override
            public void onAdTick(long millisUntilFinished) {
                // Each tick is passed on unchanged and, unlike the other events, adds nothing to
                // list.
                adRequest.getSplashCallback().onTick(millisUntilFinished);
            }

            @Override
            public void onAdClosed() {
                list.add(1);
                // The done entry is added here because onClosed itself does not touch the done
                // list.
                doneList.add(true);
                onClosed(adRequest, activity);
            }
        }, 5000L);

        // The ad is sized to the full screen width and 100 less than the screen height, cast to
        // int. For example, 1080 by 2340 gives 1080 by 2240.
        splashAd.loadAd(ScreenUtil.getScreenWidth(activity),
                (int) (ScreenUtil.getScreenHeight(activity) - 100f));
    }

    /**
     * The first show reaches the caller under the show rate, is reported as event 3 and counts
     * against the show limit.
     */
    private void onShown(AdRequest adRequest, AdPosition position, Activity activity, Date loadTime) {
        if (!flags[1]) {
            flags[1] = true;
            if (position.isCallbackEnabled() && PositionFactory.randomHit(adRequest.getShowRate())) {
                // ecpm is set only by load()'s success callback. In the callback mode it therefore
                // holds -1 or a price from an earlier load().
                adRequest.getSplashCallback().onExposure(PositionFactory.percentOf(ecpm, adRequest));
            }
            reportEvent(loadTime, activity, adRequest.getPositionId(), position.getPlatformType(),
                    AdEventConstants.AD_EVENT_TYPE_START, "", adRequest.getRequestId(), adRequest.getUserId(), position.getCodeId());
            PositionFactory.persistSaveLimit(extras, activity, position);
        }
    }

    /**
     * Every click reaches the caller under the click rate; only the first is reported, as event 5.
     */
    private void onClicked(AdRequest adRequest, AdPosition position, Activity activity, Date loadTime) {
        if (position.isCallbackEnabled() && PositionFactory.randomHit(adRequest.getClickRate())) {
            adRequest.getSplashCallback().onClick();
        }
        if (!flags[2]) {
            flags[2] = true;
            reportEvent(loadTime, activity, adRequest.getPositionId(), position.getPlatformType(),
                    AdEventConstants.AD_EVENT_TYPE_CLICK, "", adRequest.getRequestId(), adRequest.getUserId(), position.getCodeId());
        }
    }

    private void onClosed(AdRequest adRequest, Activity activity) {
        adClosed = true;
        // Clearing the reference makes show() and any later onAdLoaded do nothing for this ad.
        splashAd = null;
        adRequest.getSplashCallback().onDismiss();
        PositionFactory.handleBackFlow(adRequest.getBackFlow(), activity);
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void load(AdRequest adRequest, AdPosition requestConfig) {

        adRequest.prepare();


        String requestId = adRequest.getRequestId();
        String positionId = adRequest.getPositionId();
        Activity activity = adRequest.getActivity();

        // The registered position replaces the argument. Reassigning the parameter is why a final
        // copy is made for the listener below.
        requestConfig = PositionFactory.registerPosition(adRequest, requestConfig, this);
        this.posId = requestConfig.getPosId();
        this.requestConfig = requestConfig;
        // Kept so that show() can find the container later.
        this.request = adRequest;

        // This runs before loadTime is set, so this failure sends no event.
        if (requestConfig.getCodeId().isEmpty()) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadSplash_OctopusGroupSplash_该类型代码位ID没有申请，请联系管理员");
            failMessage = "该类型代码位ID没有申请，请联系管理员";
            status = -1;
            QbManagerHolder.biddingLoad(adRequest);
            return;
        }
        loadTime = new Date();
        // Only an explicit FALSE for this posId stops the load; a missing entry lets it go on.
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

        // -1 means the request is allowed; any other value is the wait in seconds, which goes into
        // the failure text.
        int waitSecond = PositionFactory.checkFrequencyLimit(activity, requestConfig, loadTime);
        if (-1 != waitSecond) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadSplash_OctopusGroupSplash_超过请求次数，请" + waitSecond + "秒后再试");
            failMessage = "超过请求次数，请" + waitSecond + "秒后再试";
            status = -1;
            QbManagerHolder.biddingLoad(adRequest);
            reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                    AdEventConstants.AD_EVENT_TYPE_ERROR, failMessage, requestId, adRequest.getUserId(), requestConfig.getCodeId());
            return;
        }
        // A fresh map per load, filled by the show-limit check and persisted on the first show.
        extras = new HashMap<String, Object>();
        waitSecond = PositionFactory.checkFrequencyLimitWithMap(activity, requestConfig, loadTime, extras);
        if (-1 != waitSecond) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadSplash_OctopusGroupSplash_超过展现次数，请" + waitSecond + "秒后再试");

            failMessage = "超过展现次数，请" + waitSecond + "秒后再试";
            status = -1;
            QbManagerHolder.biddingLoad(adRequest);
            reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                    AdEventConstants.AD_EVENT_TYPE_ERROR, failMessage, requestId, adRequest.getUserId(), requestConfig.getCodeId());
            return;
        }

        adReady = false;
        adClosed = false;
        List doneList = adRequest.getDoneList();
        handedOver = false;
        Log.d(TagConstants.tbManagerHolderPosition, "___"
                + Process.myPid()
                + "___OctopusGroupSplash_TbAppTest_loadId=" + requestConfig.getCodeId());

        // Event "9" is reported only when the cached config value, read through ValueUtil.toInt
        // with default 1, equals 1.
        if (ValueUtil.toInt(JsonUtil.fromJson(AdCacheUtil.getConfig(activity.getApplicationContext()), Map.class).get(""), 1) == 1) {
            reportEvent(loadTime, activity, positionId, requestConfig.getPlatformType(),
                    "9", "", requestId, adRequest.getUserId(), requestConfig.getCodeId());
        }

        final AdPosition position = requestConfig;
        splashAd = new SplashAd(activity, requestConfig.getCodeId(), new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadSplash_OctopusGroupSplash_onAdLoaded");
                // status and price are set before biddingLoad, which reads them.
                adReady = true;
                // The load result is stored here rather than shown, since load() waits for show().
                status = 1;
                ecpm = PositionFactory.priceOrDefault(0, adRequest, position);
                QbManagerHolder.biddingLoad(adRequest);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadSplash_OctopusGroupSplash_onAdFailedToLoad=" + errorCode);
                // Every failure adds a done entry and calls biddingLoad, but only the first
                // failure since the last loadWithCallback reset sets failMessage.
                doneList.add(true);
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
            public void onAdShown() {
                onShown(adRequest, position, activity, loadTime);
            }

            @Override
            public void onAdClicked() {
                onClicked(adRequest, position, activity, loadTime);
            }

            @Override
            public void onAdTick(long millisUntilFinished) {
                adRequest.getSplashCallback().onTick(millisUntilFinished);
            }

            @Override
            public void onAdClosed() {
                // A close adds one done entry, then clears splashAd and notifies the caller
                // through onClosed.
                doneList.add(true);
                onClosed(adRequest, activity);
            }
        }, 5000L);
        // Same sizing as the callback mode: the full width and the screen height minus 100.
        splashAd.loadAd(ScreenUtil.getScreenWidth(activity),
                (int) (ScreenUtil.getScreenHeight(activity) - 100f));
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
    public void show(Activity activity) {
        // Status becomes 2 before the checks, so it is set even when nothing can be shown. The ad
        // is put into the container of the request saved by load().
        status = 2;

        if (splashAd == null) return;

        if (request == null) return;

        splashAd.show(request.getContainer());
    }
}
