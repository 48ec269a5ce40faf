/*
 * Runs one splash-ad request for an ad position through an o_2 object, and reports each outcome
 * both to the caller and to an event log through RewardRequest.reportAction. Both entry paths run
 * the same guards in the same order: empty code id, an init flag of false, the request frequency
 * limit, then the show frequency limit. They stop at the first guard that fails. loadWithCallback
 * answers through the LoadCallback or the request's splash callback, while load records status,
 * ecpm and errorMessage and then calls QbManagerHolder.biddingLoad so the bidder can read them
 * through the getters. Both paths write the same instance fields, so a second request on one
 * instance replaces splashAd and resets handled.
 */
package beizi.feed;

import android.app.Activity;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import json.JsonUtil;

import util.AdCacheUtil;

import m0.o_2;
import m0.a_2;

import app.log.TagConstants;

import model.AdPosition;
import model.AdEventBuilder;
import model.AdRequest;

import app.network.RewardRequest;

import result.AdResult;

import ad.position.AdLoader;
import ad.position.PositionFactory;

import util.DisplayUtil;
import value.ValueUtil;

import ad.tb.TbManager;

import app.qb.manager.QbManagerHolder;
import baidu.AdEventConstants;

/**
 * Two entry paths: loadWithCallback() shows the ad as soon as it loads, while load() only records status and
 * ecpm for bidding and leaves showing to show(). Status is 0 at first, -1 on failure, 1 once
 * loaded and 2 after show() is called.
 */
public class BeiZiSplashAdapter implements AdLoader {

    /**
     * Assigned only by load and read by show, so show does nothing after loadWithCallback alone.
     */
    private AdRequest request;
    /**
     * Only index 4 is used. It makes a failure reach the listener or errorMessage once. Neither
     * loadWithCallback nor load resets it, so later requests on the same instance skip that step.
     */
    boolean[] flags = {
            false,
            false,
            false,
            false,
            false, // 4 onAdFailedToLoad
            false,
    };
    /**
     * Set once loadWithCallback's failure callback has passed control on through callback.onDone,
     * so a later failure for the same request does not call onDone again.
     */
    boolean handled = false;
    /**
     * Replaced on every request that passes the guards and set to null in onAdClosed, which makes
     * a later show() return early.
     */
    private o_2 splashAd;
    private boolean requesting = false;
    private boolean adClosed = false;
    /**
     * Holds the first failure text from load. It starts as "" and is returned unchanged by
     * getErrorMessage.
     */
    private String errorMessage;
    /**
     * Written only in load, after registerPosition has resolved the position.
     */
    private AdPosition config;
    /**
     * Start time of the latest load request. The load callbacks use it to compute the elapsed
     * milliseconds they report.
     */
    private Date requestTime;
    private int status;
    /**
     * Stays -1 until load's onAdLoaded sets a price. report sends -1 as null.
     */
    private int ecpm;
    /**
     * Map handed to checkFrequencyLimitWithMap and kept on the instance for the current request.
     */
    private Map<String, Object> extras = null;
    /**
     * Set at the start of both entry paths, before any report, so every event carries the
     * position's posId.
     */
    private String posId;


    /**
     * Code "7" is sent on every failure path and "9" just before the ad object is built. For
     * example, event type "7" with 1530 ms elapsed gives "7_1530".
     */
    private void report(Date startTime, Activity activity, String positionId, int platformType, String eventType, String message, String requestId, String userId, String codeId) {
        // the event type is suffixed with the milliseconds elapsed since the request started
        String eventId = eventType + "_" + (new Date().getTime() - startTime.getTime());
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
        builder.setPosId(this.posId);
        // An ecpm of -1 means no price yet and is sent as null. Only onAdLoaded in load sets a
        // real value.
        builder.setEcpm(this.ecpm == -1 ? null : this.ecpm);
        RewardRequest.reportAction(builder);
    }

    /**
     * Fresh instances report status 0, no price and an empty error message.
     */
    public BeiZiSplashAdapter() {
        status = 0;
        ecpm = -1;
        errorMessage = "";
    }

    @Override
    public AdResult getAdResult() {
        // Requires load to have run first, since config is only assigned there.
        return AdResult.of(config.getPlatformType());
    }

    @Override
    public void loadWithCallback(AdRequest request, QbManagerHolder.LoadCallback callback, List<Integer> done) {
        // prepare runs before the request ids are read, so the ids below come from the prepared
        // request.
        request.prepare();
        String requestId = request.getRequestId();
        String positionId = request.getPositionId();
        final Activity activity = request.getActivity();
        AdPosition config = request.getPosition();
        this.posId = config.getPosId();
        // This guard runs before startTime exists, so an empty code id is logged and answered but
        // never reported.
        if (config.getCodeId().isEmpty()) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadSplash_BeiZiSplash_该类型代码位ID没有申请，请联系管理员");
            done.add(1);
            if (callback != null) {
                callback.onDone();
            } else {
                request.getSplashCallback().onFail("该类型代码位ID没有申请，请联系管理员");
            }
            return;
        }
        // Timing base for every report on this path and for the 6-second window in the failure
        // callback.
        final Date startTime = new Date();
        // Only an explicit false blocks the request. A posId with no entry gives null, which
        // passes. This branch also differs from the others by not adding to done.
        if (Boolean.FALSE.equals(TbManager.loadingFlags.get(config.getPosId()))) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___PositionInitState_load___" + "未初始化");
            if (callback != null) {
                callback.onDone();
            } else {
                request.getSplashCallback().onFail("请求失败，未初始化");
            }
            report(startTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "请求失败，未初始化", requestId, request.getUserId(), config.getCodeId());
            return;
        }
        // -1 means the limit was not hit. Any other value is the wait in seconds placed into the
        // message, so a return of 30 yields text that embeds 30.
        int waitSeconds = PositionFactory.checkFrequencyLimit(activity, config, startTime);
        if (-1 != waitSeconds) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadSplash_BeiZiSplash_超过请求次数，请" + waitSeconds + "秒后再试");
            done.add(1);
            if (callback != null) {
                callback.onDone();
            } else {
                request.getSplashCallback().onFail("超过请求次数，请" + waitSeconds + "秒后再试");
            }
            report(startTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过请求次数，请" + waitSeconds + "秒后再试", requestId, request.getUserId(), config.getCodeId());
            return;
        }
        // The map is stored on the instance before the show-limit check, so it is kept even when
        // that check rejects the request.
        Map<String, Object> extras = new HashMap<>();
        this.extras = extras;
        int showWaitSeconds = PositionFactory.checkFrequencyLimitWithMap(activity, config, startTime, extras);
        if (-1 != showWaitSeconds) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadSplash_BeiZiSplash_超过展现次数，请" + showWaitSeconds + "秒后再试");
            done.add(1);
            if (callback != null) {
                callback.onDone();
            } else {
                request.getSplashCallback().onFail("超过展现次数，请" + showWaitSeconds + "秒后再试");
            }
            report(startTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过展现次数，请" + showWaitSeconds + "秒后再试", requestId, request.getUserId(), config.getCodeId());
            return;
        }

        this.requesting = false;
        this.adClosed = false;
        // Shared list from the request. Closing the ad, and a failure without a callback, each
        // append true to it.
        final List<Boolean> doneList = request.getDoneList();
        // Reset for each request so the 6-second hand-over, or the listener's onFail, fires at most
        // once.
        handled = false;
        flags[4] = false;
        float screenWidthPx = activity.getResources().getDisplayMetrics().widthPixels;
        float screenHeightPx = activity.getResources().getDisplayMetrics().heightPixels;
        if (request.getWidth() != 0) {
            DisplayUtil.dpToPx(activity, request.getWidth());
        }
        if (request.getHeight() != 0) {
            DisplayUtil.dpToPx(activity, request.getHeight());
        }
        // A width of 0 falls back to the screen width converted through pxToDp, and a nonzero
        // width is used as given, in dp. The height follows the same rule, and the int casts below
        // drop any fraction, so 392.7 becomes 392.
        float adWidth = request.getWidth() == 0 ? DisplayUtil.pxToDp(activity, screenWidthPx) : request.getWidth();
        float adHeight = request.getHeight() == 0 ? DisplayUtil.pxToDp(activity, screenHeightPx) : request.getHeight();
        // On this path the "9" event is sent for every request that passes the guards, unlike
        // load, where it depends on the cached config.
        report(startTime, activity, positionId, config.getPlatformType(), "9", "", requestId, request.getUserId(), config.getCodeId());
        splashAd = new o_2(activity, null, config.getCodeId(), new a_2() {

            // Shows the ad as soon as it loads. It uses the request's container when one is set
            // and the no-argument call otherwise. Status and ecpm are left untouched on this path.
            @Override
            public void onAdLoaded() {

                Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadSplash_BeiZiSplash_onAdLoaded");
                done.add(1);
                if (splashAd != null) {
                    if (request.getContainer() != null) {
                        splashAd.d(request.getContainer());
                    } else {
                        splashAd.b();
                    }
                }
            }

            // With no callback, onFail fires only while flags[4] is false and marks the request
            // done. With a callback, onDone fires only while handled is false and at most 6000 ms
            // have passed. For example, a failure at 4200 ms calls onDone, but one at 6500 ms does
            // not. The error is reported in every case.
            @Override
            public void d(int errorCode) {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadSplash_BeiZiSplash_onAdFailedToLoad=" + errorCode);
                done.add(1);
                if (callback == null) {
                    if (!flags[4]) {
                        flags[4] = true;
                        request.getSplashCallback().onFail(errorCode + ":onAdFailedToLoad");
                        doneList.add(true);
                    }
                }
                // hand over to the next loader only once and only within 6 seconds of the request
                if (callback != null && !handled && new Date().getTime() - startTime.getTime() <= 6000L) {
                    handled = true;
                    callback.onDone();
                }
                report(startTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, errorCode + ":onAdFailedToLoad", requestId, request.getUserId(), config.getCodeId());
            }

            // The dismiss goes out and the request is marked done before splashAd is set to null,
            // so show() cannot replay a closed ad. The back-flow handling runs last.
            @Override
            public void onAdClosed() {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadSplash_BeiZiSplash_onAdClosed");
                done.add(1);
                request.getSplashCallback().onDismiss();
                doneList.add(true);
                splashAd = null;
                adClosed = true;
                PositionFactory.handleBackFlow(request.getBackFlow(), activity);
            }
        }, 5000);
        // The size passed on is in the dp-or-request units worked out above, truncated to int.
        splashAd.a((int) adWidth, (int) adHeight);
        splashAd.c(new o_2.a_2() {

        });
    }


    /**
     * 0 before any load, -1 after a failed guard or load error, 1 once loaded and 2 after show().
     */
    @Override
    public int getStatus() {
        return status;
    }

    /**
     * This is the bidding path. Each early exit sets errorMessage and status -1 and then calls
     * biddingLoad, so the bidder always gets an answer. A successful load waits for show() instead
     * of displaying the ad.
     */
    @Override
    public void load(AdRequest request, AdPosition position) {
        request.prepare();
        String requestId = request.getRequestId();
        String positionId = request.getPositionId();
        final Activity activity = request.getActivity();
        // registerPosition may return a different position. Every later read uses the resolved one,
        // and it is stored for getAdResult.
        position = PositionFactory.registerPosition(request, position, this);
        this.posId = position.getPosId();
        config = position;
        this.request = request;
        // As in loadWithCallback, an empty code id ends the request without a report, because
        // requestTime is not yet set.
        if (position.getCodeId().isEmpty()) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadSplash_BeiZiSplash_该类型代码位ID没有申请，请联系管理员");
            errorMessage = "该类型代码位ID没有申请，请联系管理员";
            status = -1;
            QbManagerHolder.biddingLoad(request);
            return;
        }
        // Stored on the field, not in a local, so the callbacks below and the reports read the
        // time of the latest load.
        requestTime = new Date();
        if (Boolean.FALSE.equals(TbManager.loadingFlags.get(position.getPosId()))) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___PositionInitState_load___" + "未初始化");
            errorMessage = "请求失败，未初始化";
            status = -1;
            QbManagerHolder.biddingLoad(request);
            report(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "请求失败，未初始化", requestId, request.getUserId(), position.getCodeId());
            return;
        }
        int waitSeconds = PositionFactory.checkFrequencyLimit(activity, position, requestTime);
        if (-1 != waitSeconds) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadSplash_BeiZiSplash_超过请求次数，请" + waitSeconds + "秒后再试");
            errorMessage = "超过请求次数，请" + waitSeconds + "秒后再试";
            status = -1;
            QbManagerHolder.biddingLoad(request);
            report(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过请求次数，请" + waitSeconds + "秒后再试", requestId, request.getUserId(), position.getCodeId());
            return;
        }
        Map<String, Object> extras = new HashMap<>();
        this.extras = extras;
        // Final copy for the anonymous callback, because position is reassigned above.
        final AdPosition config = position;
        int showWaitSeconds = PositionFactory.checkFrequencyLimitWithMap(activity, position, requestTime, extras);
        if (-1 != showWaitSeconds) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadSplash_BeiZiSplash_超过展现次数，请" + showWaitSeconds + "秒后再试");
            errorMessage = "超过展现次数，请" + showWaitSeconds + "秒后再试";
            status = -1;
            QbManagerHolder.biddingLoad(request);
            report(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过展现次数，请" + showWaitSeconds + "秒后再试", requestId, request.getUserId(), position.getCodeId());
            return;
        }
        this.requesting = false;
        this.adClosed = false;
        final List<Boolean> doneList = request.getDoneList();

        // Only handled is reset here. flags[4] keeps any earlier value, so after the first failure
        // on this instance later failures leave errorMessage as it was.
        handled = false;
        float screenWidthPx = activity.getResources().getDisplayMetrics().widthPixels;
        float screenHeightPx = activity.getResources().getDisplayMetrics().heightPixels;
        if (request.getWidth() != 0) {
            DisplayUtil.dpToPx(activity, request.getWidth());
        }
        if (request.getHeight() != 0) {
            DisplayUtil.dpToPx(activity, request.getHeight());
        }
        float adWidth = request.getWidth() == 0 ? DisplayUtil.pxToDp(activity, screenWidthPx) : request.getWidth();
        float adHeight = request.getHeight() == 0 ? DisplayUtil.pxToDp(activity, screenHeightPx) : request.getHeight();
        Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___BeiZiSplash_TbAppTest_loadId=" + position.getCodeId());
        // The cached config is parsed as a map, and the "9" event on this path is sent only when
        // the value read from it resolves to 1.
        Map<String, Object> rules = JsonUtil.fromJson(AdCacheUtil.getConfig(activity.getApplicationContext()), Map.class);
        if (ValueUtil.toInt(rules.get(""), 1) == 1) {
            report(requestTime, activity, positionId, position.getPlatformType(), "9", "", requestId, request.getUserId(), position.getCodeId());
        }
        splashAd = new o_2(activity, null, position.getCodeId(), new a_2() {

            // Loading only marks the ad ready for bidding. status and ecpm are set before
            // biddingLoad so the bidder reads the new values, and the ad itself waits for show().
            @Override
            public void onAdLoaded() {

                Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadSplash_BeiZiSplash_onAdLoaded");
                status = 1;
                // The price comes from PositionFactory.priceOrDefault with 0 as its first argument
                // and the resolved position, not from the loaded ad object.
                ecpm = PositionFactory.priceOrDefault(0, request, config);
                Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadSplash_BeiZiSplash_getECPM=" + ecpm + "," + config.getCodeId());
                Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___BeiZiSplash_TbAppTest_getECPM=" + ecpm + "," + config.getCodeId());
                QbManagerHolder.biddingLoad(request);
            }

            @Override
            public void d(int errorCode) {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadSplash_BeiZiSplash_onAdFailedToLoad=" + errorCode);
                // Unlike loadWithCallback(), a failure here always marks the request done, whether or not
                // errorMessage was already set.
                doneList.add(true);
                if (!flags[4]) {
                    flags[4] = true;
                    errorMessage = errorCode + ":onAdFailedToLoad";
                }
                // status is set to -1 before biddingLoad so the bidder sees the failure, even when
                // errorMessage kept an earlier text.
                status = -1;
                QbManagerHolder.biddingLoad(request);
                report(requestTime, activity, positionId, config.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, errorCode + ":onAdFailedToLoad", requestId, request.getUserId(), config.getCodeId());
            }

            // Same close sequence as in loadWithCallback, without the done list, which load does
            // not receive.
            @Override
            public void onAdClosed() {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + android.os.Process.myPid() + "___loadSplash_BeiZiSplash_onAdClosed");
                doneList.add(true);
                request.getSplashCallback().onDismiss();
                splashAd = null;
                adClosed = true;
                PositionFactory.handleBackFlow(request.getBackFlow(), activity);
            }
        }, 5000);
        splashAd.a((int) adWidth, (int) adHeight);
        splashAd.c(new o_2.a_2() {

        });
    }

    @Override
    public void notifyResult(int code, int value, AdResult adResult) {

    }

    /**
     * -1 until load's onAdLoaded assigns a price.
     */
    @Override
    public int getEcpm() {
        return ecpm;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void show(final Activity activity) {
        // status becomes 2 even when nothing is shown. The call returns quietly if the ad was
        // closed or load never ran.
        status = 2;
        if (splashAd == null) return;
        if (request == null) return;
        // Uses the same choice as loadWithCallback's onAdLoaded: the request's container if set,
        // otherwise the no-argument call.
        if (request.getContainer() != null) {
            splashAd.d(request.getContainer());
        } else {
            splashAd.b();
        }

    }

}
