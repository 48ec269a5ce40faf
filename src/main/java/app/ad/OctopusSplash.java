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

import common.ValueUtil;

import init.PositionInitState;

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

/**
 * Splash loader built on the Octopus SDK. status is 0 before any load, -1 after a refused
 * pre-check in load, and 2 once show has been called.
 */
public class OctopusSplash implements AdLoader {

    boolean[] flags = new boolean[] { false, false, false, false, false, false };

    private SplashAd splashAd;

    boolean loading = false;
    private Map<String, Object> extras = null;

    private boolean adReady = false;  //是否加载完成
    private boolean adClosed = false;//广告是否关闭标识
    private Date loadTime;
    private int status = 0;
    private int requestId = -1;
    private String failMessage = "";
    private AdPosition requestConfig;
    private AdRequest request;
    private String adPositionId;

    /**
     * The event ID joins the event code and the milliseconds since loadTime, e.g. "9_120".
     * loadTime must already be set when this is called.
     */
    private void reportEvent(Date loadTime, Activity activity, String sessionId, int groupId, String eventCode, String eventDetails, String screenId, String positionSource, String positionId) {
        String eventId = eventCode + "_" + (new Date().getTime() - loadTime.getTime());
        AdEventBuilder adEventBuilder = new AdEventBuilder();
        adEventBuilder.setActivity(activity);
        adEventBuilder.setSessionId(sessionId);
        adEventBuilder.setGroupId(groupId);
        adEventBuilder.setEventCode(eventCode);//广告事件代码
        adEventBuilder.setEventDetails(eventDetails);  // 事件详情
        adEventBuilder.setScreenId(screenId);//screenId

        adEventBuilder.setEventId(eventId);
        adEventBuilder.setPositionSource(positionSource);
        adEventBuilder.setPositionId(positionId);
        adEventBuilder.setAdPositionId(adPositionId);
        // The "no request ID" value of -1 is sent as null.
        adEventBuilder.setRequestId(requestId == -1 ? null : requestId);

        RewardRequest.reportAction(adEventBuilder);
    }

    @Override
    public AdResult getAdResult() {
        // requestConfig is only assigned by load, so this relies on load having run.
        return AdResult.of(requestConfig.getGroupId());
    }

    @Override
    public void loadWithCallback(AdRequest adRequest, QbManagerHolder.LoadCallback loadCallback, List<Integer> errorType) {

        adRequest.prepare();


        String screenId = adRequest.getScreenId();
        String sessionId = adRequest.getSessionId();
        Activity activity = adRequest.getActivity();
        AdPosition requestConfig = adRequest.getAdPosition();
        this.adPositionId = requestConfig.getAdPositionId();

        // With no callback, this failure reaches no listener.
        if (requestConfig.getCodeId().isEmpty()) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadSplash_OctopusGroupSplash_该类型代码位ID没有申请，请联系管理员");
            // errorType gets 1 for code-ID and frequency failures, but not for the init failure.
            errorType.add(1);
            if (loadCallback != null) {
                loadCallback.onDone();
            }
            return;
        }

        Date loadTime = new Date();
        // Only an explicit FALSE counts as uninitialized. A position with no entry passes.
        if (Boolean.FALSE.equals(PositionInitState.initStates.get(requestConfig.getAdPositionId()))) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___PositionInitState_load___未初始化");
            if (loadCallback != null) {
                loadCallback.onDone();
            } else {
                adRequest.getSplashListener().onFail("请求失败，未初始化");
            }
            reportEvent(loadTime, activity, sessionId, requestConfig.getGroupId(),
                    "7", "请求失败，未初始化", screenId, adRequest.getPositionSource(), requestConfig.getCodeId());
            return;
        }

        int waitSecond = PositionFactory.checkFrequencyLimit(activity, requestConfig, loadTime);
        // -1 means no limit was hit. Any other value is the wait in seconds shown in the message.
        if (-1 != waitSecond) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadSplash_OctopusGroupSplash_超过请求次数，请" + waitSecond + "秒后再试");
            errorType.add(1);
            if (loadCallback != null) {
                loadCallback.onDone();
            } else {
                adRequest.getSplashListener().onFail("超过请求次数，请" + waitSecond + "秒后再试");
            }
            reportEvent(loadTime, activity, sessionId, requestConfig.getGroupId(),
                    "7", "超过请求次数，请" + waitSecond + "秒后再试", screenId, adRequest.getPositionSource(), requestConfig.getCodeId());
            return;
        }

        // A fresh map on every attempt, handed to the show-frequency check.
        extras = new HashMap<String, Object>();
        waitSecond = PositionFactory.checkFrequencyLimitWithMap(activity, requestConfig, loadTime, extras);
        if (-1 != waitSecond) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadSplash_OctopusGroupSplash_超过展现次数，请" + waitSecond + "秒后再试");
            errorType.add(1);
            if (loadCallback != null) {
                loadCallback.onDone();
            } else {
                adRequest.getSplashListener().onFail("超过展现次数，请" + waitSecond + "秒后再试");
            }
            reportEvent(loadTime, activity, sessionId, requestConfig.getGroupId(),
                    "7", "超过展现次数，请" + waitSecond + "秒后再试", screenId, adRequest.getPositionSource(), requestConfig.getCodeId());
            return;
        }

        adReady = false;
        adClosed = false;
        List mInteractionScale = adRequest.getInteractionScale();
        loading = false;


        reportEvent(loadTime, activity, sessionId, requestConfig.getGroupId(),
                "9", "", screenId, adRequest.getPositionSource(), requestConfig.getCodeId());
        // 5000L is passed to the SDK ad together with the code ID.
        splashAd = new SplashAd(activity, requestConfig.getCodeId(), new AdListener() {
        }, 5000L);

        // Requests full screen width and the screen height minus 100, cut to int. For example, a
        // 1080 x 2340 screen asks for 1080 x 2240.
        splashAd.loadAd((int) ScreenUtil.getScreenWidth(activity),
                (int) (ScreenUtil.getScreenHeight(activity) - 100f));
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void load(AdRequest adRequest, AdPosition requestConfig) {

        adRequest.prepare();


        String screenId = adRequest.getScreenId();
        String sessionId = adRequest.getSessionId();
        Activity activity = adRequest.getActivity();

        requestConfig = PositionFactory.registerPosition(adRequest, requestConfig, this);
        this.adPositionId = requestConfig.getAdPositionId();
        this.requestConfig = requestConfig;
        // show needs this stored request for its container. Only load stores it, so after
        // loadWithCallback alone, show returns early.
        this.request = adRequest;

        // This check runs before loadTime is set, so it reports no event.
        if (requestConfig.getCodeId().isEmpty()) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadSplash_OctopusGroupSplash_该类型代码位ID没有申请，请联系管理员");
            failMessage = "该类型代码位ID没有申请，请联系管理员";
            status = -1;
            QbManagerHolder.biddingLoad(adRequest);
            return;
        }
        // Set before the remaining checks so their failure events can compute the elapsed time.
        loadTime = new Date();
        if (Boolean.FALSE.equals(PositionInitState.initStates.get(requestConfig.getAdPositionId()))) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___PositionInitState_load___未初始化");
            failMessage = "请求失败，未初始化";
            status = -1;
            QbManagerHolder.biddingLoad(adRequest);
            reportEvent(loadTime, activity, sessionId, requestConfig.getGroupId(),
                    "7", failMessage, screenId, adRequest.getPositionSource(), requestConfig.getCodeId());
            return;
        }

        int waitSecond = PositionFactory.checkFrequencyLimit(activity, requestConfig, loadTime);
        if (-1 != waitSecond) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadSplash_OctopusGroupSplash_超过请求次数，请" + waitSecond + "秒后再试");
            failMessage = "超过请求次数，请" + waitSecond + "秒后再试";
            status = -1;
            QbManagerHolder.biddingLoad(adRequest);
            reportEvent(loadTime, activity, sessionId, requestConfig.getGroupId(),
                    "7", failMessage, screenId, adRequest.getPositionSource(), requestConfig.getCodeId());
            return;
        }
        extras = new HashMap<String, Object>();
        waitSecond = PositionFactory.checkFrequencyLimitWithMap(activity, requestConfig, loadTime, extras);
        if (-1 != waitSecond) {
            Log.d(TagConstants.tbManagerHolderPosition, "___"
                    + Process.myPid()
                    + "___loadSplash_OctopusGroupSplash_超过展现次数，请" + waitSecond + "秒后再试");

            failMessage = "超过展现次数，请" + waitSecond + "秒后再试";
            status = -1;
            QbManagerHolder.biddingLoad(adRequest);
            reportEvent(loadTime, activity, sessionId, requestConfig.getGroupId(),
                    "7", failMessage, screenId, adRequest.getPositionSource(), requestConfig.getCodeId());
            return;
        }

        // These flags are only reset once every check has passed.
        adReady = false;
        adClosed = false;
        List mInteractionScale = adRequest.getInteractionScale();
        loading = false;
        Log.d(TagConstants.tbManagerHolderPosition, "___"
                + Process.myPid()
                + "___OctopusGroupSplash_TbAppTest_loadId=" + requestConfig.getCodeId());

        if (ValueUtil.toInteger(((JsonUtil) null).fromJson(AdCacheUtil.getConfig(activity.getApplicationContext()), Map.class).get(""), 1) == 1) {
            reportEvent(loadTime, activity, sessionId, requestConfig.getGroupId(),
                    "9", "", screenId, adRequest.getPositionSource(), requestConfig.getCodeId());
        }

        splashAd = new SplashAd(activity, requestConfig.getCodeId(), new AdListener() {
        }, 5000L);
        splashAd.loadAd((int) ScreenUtil.getScreenWidth(activity),
                (int) (ScreenUtil.getScreenHeight(activity) - 100f));
    }

    @Override
    public int getRequestId() {
        return requestId;
    }

    @Override
    public void notifyResult(int requestId, int code, AdResult adResult) {
    }

    @Override
    public void show(Activity activity) {
        // Set to 2 before the null checks, so it changes even when nothing is shown.
        status = 2;

        if (splashAd == null) return;

        if (request == null) return;

        // The splash is placed into the container supplied by the request that load stored.
        splashAd.show(request.getContainer());
    }
}
