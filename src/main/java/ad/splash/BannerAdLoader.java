/*
 * Loads a TTAdSdk express banner for a request and wires its click, show, render and dislike
 * events to the request's container and express callback. Both entry points run the same checks in
 * order: code ID present, position not flagged uninitialised, request frequency, then show
 * frequency. After the checks they clear the container and ask the SDK for one ad.
 * loadWithCallback renders the ad as soon as it arrives and reports outcomes straight to the
 * caller. load instead records status, errorMessage and ecpm, keeps the ad for show, and calls
 * QbManagerHolder.biddingLoad, while both share the guard flags, extras and ecpm.
 */
package ad.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ad.position.AdLoader;
import ad.position.PositionFactory;
import app.qb.manager.QbManagerHolder;
import util.AdCacheUtil;
import json.JsonUtil;
import app.log.TagConstants;
import model.AdEventBuilder;
import model.AdPosition;
import model.AdRequest;
import app.network.RewardRequest;
import result.AdResult;
import ad.tb.TbManager;
import value.ValueUtil;
import baidu.AdEventConstants;

/**
 * Banner adapter for the Pangle express banner. loadWithCallback reports straight to the caller, while
 * load records status, error and price for QbManagerHolder. Status is 0 before any
 * load, -1 after a failure, 1 once an ad is loaded, and 2 after show.
 */
public class BannerAdLoader implements AdLoader {
    /**
     * Assigned only by load when an ad arrives. show renders it, and while it is null show only
     * updates status.
     */
    TTNativeExpressAd expressAd;
    private AdPosition position;
    /**
     * -1 means no price is known. load sets it from PositionFactory.priceOrDefault after a
     * successful load. getEcpm, reportEvent and the exposure callback all read it.
     */
    int ecpm = -1;
    int status = 0;

    /**
     * Set by load at every early exit. After an SDK failure it takes that failure's text, but only
     * while reportedFlags[4] is false.
     */
    String errorMessage = "";
    /**
     * Replaced with a new map before each show-frequency check. The onAdShow handlers read this
     * field rather than a local, so a show passes the map of the most recent load on this instance
     * to persistSaveLimit.
     */
    Map<String, Object> extras = null;
    private String posId;
    /**
     * Only load assigns this, and its listeners read the field. A later load therefore moves the
     * start time for events of an earlier ad. loadWithCallback uses a local of the same name
     * instead.
     */
    Date requestTime;
    /**
     * In loadWithCallback this stops a request from calling loadCallback.onDone more than once
     * when several failure callbacks arrive.
     */
    boolean retryScheduled = false;
    // one-shot guards: [1] show, [2] click, [4] failure
    boolean[] reportedFlags = {false, false, false, false, false, false};

    /**
     * Sends one tracking event. posId and ecpm are read from the fields, so they must be set
     * before the first call, which both load methods do at the top.
     */
    final void reportEvent(Date requestTime, Activity activity,
                     String positionId, int platformType, String eventCode, String message, String requestId, String userId, String codeId) {
        // requestTime must not be null, since its getTime feeds the event id.
        Date now = new Date();
        // The event id joins the code to the milliseconds since the request. For example, code "9"
        // sent 1500 ms after requestTime gives "9_1500".
        String eventId = eventCode + "_" + (now.getTime() - requestTime.getTime());
        AdEventBuilder builder = new AdEventBuilder();
        builder.setActivity(activity);
        builder.setPositionId(positionId);
        builder.setSdkId(platformType);
        builder.setEventType(eventCode);
        builder.setMessage(message);
        builder.setRequestId(requestId);
        builder.setEventId(eventId);
        builder.setUserId(userId);
        builder.setCodeId(codeId);
        builder.setPosId(posId);
        // ecpm stays -1 until a bid price is stored, and -1 goes out as null. Only
        // load sets it, so loadWithCallback reports whatever price an earlier bidding
        // load on this instance left, or null.
        builder.setEcpm(ecpm == -1 ? null : ecpm);
        RewardRequest.reportAction(builder);
    }


    @Override
    public AdResult getAdResult() {
        // position is null until load has run, so this call needs a prior load. It reflects the
        // most recent load's position.
        return AdResult.of(position.getPlatformType());
    }

    /**
     * Loads and shows a banner for one request outside bidding. Outcomes go to loadCallback when
     * one is given, or else to the request's express callback. status, ecpm, errorMessage,
     * expressAd, position and the requestTime field are left as they are.
     */
    @Override
    public void loadWithCallback(AdRequest req, QbManagerHolder.LoadCallback loadCallback, List<Integer> resultList) {
        req.prepare();
        String requestId = req.getRequestId();
        String positionId = req.getPositionId();
        Activity activity = req.getActivity();
        AdPosition position = req.getPosition();
        // Stored on the instance so that reportEvent tags this request's events with it.
        posId = position.getPosId();

        // This exit sends no tracking event and runs before any request time is taken.
        if (position.getCodeId().isEmpty()) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" +
                    "_该类型代码位ID没有申请，请联系管理员");
            // One entry is appended for each outcome and each SDK callback in this method. The
            // uninitialised exit below is the only early exit that appends nothing.
            resultList.add(1);
            // With a loadCallback the request hands over through onDone. Without one, onFail
            // receives the message. Every exit in this method makes the same choice.
            if (loadCallback != null) {
                loadCallback.onDone();
            } else {
                req.getExpressCallback().onFail("该类型代码位ID没有申请，请联系管理员");
            }
            return;
        }

        Date requestTime = new Date();

        // Boolean.FALSE.equals treats a missing flag (null) as initialised, so only an explicit
        // false stops the request.
        if (Boolean.FALSE.equals(TbManager.loadingFlags.get(position.getPosId()))) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___PositionInitState_" + "load" + "___未初始化");
            if (loadCallback != null) {
                loadCallback.onDone();
            } else {
                req.getExpressCallback().onFail("请求失败，未初始化");
            }
            reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "请求失败，未初始化", requestId, req.getUserId(), position.getCodeId());
            return;
        }

        int countdown;
        // Returns -1 when the request is allowed, and otherwise the number of seconds to wait.
        // That number is placed in the message, for example 30 gives a message naming 30 seconds.
        countdown = PositionFactory.checkFrequencyLimit(activity, position, requestTime);
        if (-1 != countdown) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" +
                    "_超过请求次数，请" + countdown + "秒后再试");
            resultList.add(1);
            if (loadCallback != null) {
                loadCallback.onDone();
            } else {
                req.getExpressCallback().onFail("超过请求次数，请" + countdown + "秒后再试");
            }
            reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过请求次数，请" + countdown + "秒后再试", requestId, req.getUserId(), position.getCodeId());
            return;
        }

        // A fresh map per request is passed to the show-frequency check. The same map later goes
        // to persistSaveLimit when the banner is first shown.
        extras = new HashMap<>();
        countdown = PositionFactory.checkFrequencyLimitWithMap(activity, position, requestTime, extras);
        if (-1 != countdown) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" +
                    "_超过展现次数，请" + countdown + "秒后再试");
            resultList.add(1);
            if (loadCallback != null) {
                loadCallback.onDone();
            } else {
                req.getExpressCallback().onFail("超过展现次数，请" + countdown + "秒后再试");
            }
            reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过展现次数，请" + countdown + "秒后再试", requestId, req.getUserId(), position.getCodeId());
            return;
        }

        // retryScheduled and the failure guard are cleared on every load, so each request can hand
        // over to loadCallback, or fail the request callback, once. The show and click guards fire
        // at most once per loader instance across all loads.
        retryScheduled = false;
        reportedFlags[4] = false;
        // The shared main-looper Handler is created on first use, so container changes run on the
        // UI thread whichever thread calls in.
        if (TbManager.mainHandler == null) {
            TbManager.mainHandler = new Handler(Looper.getMainLooper());
        }
        TbManager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The old banner is removed before the new request starts. A request that fails
                // therefore leaves the container empty.
                req.getContainer().removeAllViews();
            }
        });

        // Asks for exactly one ad, sized to the request's width and height, with deep links
        // allowed.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(position.getCodeId())
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(req.getWidth(), req.getHeight())
                .build();


        // Event code "9" marks the request. On this path it is sent unconditionally, before the
        // SDK call.
        reportEvent(requestTime, activity, positionId, position.getPlatformType(), "9", "", requestId, req.getUserId(), position.getCodeId());
        // The listener methods run later and asynchronously. Each failure path appends to
        // resultList, notifies the caller once through the guards, and always sends an error
        // event.
        TTAdSdk.getAdManager().createAdNative(activity).loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onError=" + code + ":" + message);
                resultList.add(1);
                // reportedFlags[4] was cleared before this request, so without a loadCallback
                // onFail fires at most once per request, whichever failure comes first.
                if (loadCallback == null && !reportedFlags[4]) {
                    reportedFlags[4] = true;
                    req.getExpressCallback().onFail(code + ":" + message);
                }
                // only a failure within 6 seconds of the request hands over to the callback, once
                if (loadCallback != null && !retryScheduled) {
                    // For example, a failure 4000 ms after requestTime calls onDone. One at 7000
                    // ms only logs and sends the error event.
                    if (new Date().getTime() - requestTime.getTime() <= 6000) {
                        retryScheduled = true;
                        loadCallback.onDone();
                    }
                }
                reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, code + ":" + message, requestId, req.getUserId(), position.getCodeId());
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onNativeExpressAdLoad");
                resultList.add(1);
                // A null or empty list counts as a failure and follows the same handover rules as
                // onError.
                if (ads == null || ads.size() == 0) {
                    if (loadCallback == null && !reportedFlags[4]) {
                        reportedFlags[4] = true;
                        req.getExpressCallback().onFail("加载失败:内容为空");
                    }
                    if (loadCallback != null && !retryScheduled) {
                        if (new Date().getTime() - requestTime.getTime() <= 6000) {
                            retryScheduled = true;
                            loadCallback.onDone();
                        }
                    }
                    reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "加载失败:内容为空", requestId, req.getUserId(), position.getCodeId());
                    return;
                }
                // Only the first ad is used, which matches the count of one in the slot.
                TTNativeExpressAd ad = ads.get(0);
                ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onAdClicked");
                        resultList.add(1);
                        // The caller hears of a click only when callbacks are enabled for the
                        // position and randomHit passes for the click rate. The click tracking
                        // event below does not depend on that draw.
                        if (position.isCallbackEnabled() && PositionFactory.randomHit(req.getClickRate())) {
                            req.getExpressCallback().onClick();
                        }

                        if (!reportedFlags[2]) {
                            reportedFlags[2] = true;
                            reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_CLICK, "", requestId, req.getUserId(), position.getCodeId());
                        }
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onAdShow");
                        resultList.add(1);
                        // Only the first show on this loader instance counts. The exposure
                        // callback, start event and persistSaveLimit each run once.
                        if (!reportedFlags[1]) {
                            reportedFlags[1] = true;
                            if (position.isCallbackEnabled() && PositionFactory.randomHit(req.getShowRate())) {
                                // On this path ecpm holds whatever an earlier load stored, or -1
                                // if no load has stored a price.
                                req.getExpressCallback().onExposure(PositionFactory.percentOf(ecpm, req));
                            }
                            reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_START, "", requestId, req.getUserId(), position.getCodeId());
                            PositionFactory.persistSaveLimit(extras, activity, position);
                        }
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onRenderFail=" + code + ":" + msg);
                        resultList.add(1);
                        // The failed ad is destroyed first. The caller is then notified under the
                        // same rules as onError.
                        ad.destroy();
                        if (loadCallback == null && !reportedFlags[4]) {
                            reportedFlags[4] = true;
                            req.getExpressCallback().onFail(code + ":" + msg);
                        }
                        if (loadCallback != null && !retryScheduled) {
                            if (new Date().getTime() - requestTime.getTime() <= 6000) {
                                retryScheduled = true;
                                loadCallback.onDone();
                            }
                        }
                        reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, code + ":" + msg, requestId, req.getUserId(), position.getCodeId());
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onRenderSuccess=" + "width" + width + "," + "height" + height);
                        resultList.add(1);
                        if (TbManager.mainHandler == null) {
                            TbManager.mainHandler = new Handler(Looper.getMainLooper());
                        }
                        TbManager.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Removing before adding leaves the rendered banner as the
                                // container's only child.
                                req.getContainer().removeAllViews();
                                req.getContainer().addView(view);
                            }
                        });
                    }
                });
                ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onShow() {
                        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onShow");
                    }

                    @Override
                    public void onSelected(int position, String value, boolean isValid) {
                        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onSelected=" + position + "," + value + "," + (isValid ? "1" : "0"));
                        // Only a choice with isValid false dismisses the banner: the caller gets
                        // onDismiss and the container is emptied.
                        if (!isValid) {
                            req.getExpressCallback().onDismiss();
                            req.getContainer().removeAllViews();
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onCancel");
                        // Cancelling the dislike dialog destroys the ad but does not touch the
                        // container.
                        ad.destroy();
                    }
                });
                // Rendering starts at once. The view reaches the container only in
                // onRenderSuccess.
                ad.render();
            }
        });
    }

    @Override
    public int getStatus() {
        return status;
    }

    /**
     * Bidding load. It runs the same checks as loadWithCallback but records each outcome on the
     * instance and calls QbManagerHolder.biddingLoad after every check failure, SDK load failure
     * and successful load. The ad is kept for show rather than rendered.
     */
    @Override
    public void load(AdRequest request, AdPosition basePosition) {
        request.prepare();
        String requestId = request.getRequestId();
        String positionId = request.getPositionId();
        Activity activity = request.getActivity();
        // The position comes from registerPosition, which also receives this loader, rather than
        // straight from the request.
        AdPosition position = PositionFactory.registerPosition(request, basePosition, this);
        posId = position.getPosId();
        // getAdResult reads this field. Only this method assigns it; loadWithCallback keeps its position
        // local.
        this.position = position;

        // Every exit here sets errorMessage, sets status to -1 and calls biddingLoad, so
        // QbManagerHolder can read the result from the getters.
        if (position.getCodeId().isEmpty()) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" +
                    "_该类型代码位ID没有申请，请联系管理员");
            errorMessage = "该类型代码位ID没有申请，请联系管理员";
            status = -1;
            QbManagerHolder.biddingLoad(request);
            return;
        }

        // Stored in the field that the listeners below read. This makes it the start time for this
        // load's tracking event ids.
        requestTime = new Date();

        if (Boolean.FALSE.equals(TbManager.loadingFlags.get(position.getPosId()))) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___PositionInitState_" + "load" + "___未初始化");
            errorMessage = "请求失败，未初始化";
            status = -1;
            QbManagerHolder.biddingLoad(request);
            reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "请求失败，未初始化", requestId, request.getUserId(), position.getCodeId());
            return;
        }

        int countdown;
        countdown = PositionFactory.checkFrequencyLimit(activity, position, requestTime);
        if (-1 != countdown) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" +
                    "_超过请求次数，请" + countdown + "秒后再试");
            errorMessage = "超过请求次数，请" + countdown + "秒后再试";
            status = -1;
            QbManagerHolder.biddingLoad(request);
            reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过请求次数，请" + countdown + "秒后再试", requestId, request.getUserId(), position.getCodeId());
            return;
        }

        extras = new HashMap<>();
        countdown = PositionFactory.checkFrequencyLimitWithMap(activity, position, requestTime, extras);
        if (-1 != countdown) {
            Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" +
                    "_超过展现次数，请" + countdown + "秒后再试");
            errorMessage = "超过展现次数，请" + countdown + "秒后再试";
            status = -1;
            QbManagerHolder.biddingLoad(request);
            reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "超过展现次数，请" + countdown + "秒后再试", requestId, request.getUserId(), position.getCodeId());
            return;
        }

        // reportedFlags[4] is not cleared on this path. errorMessage takes an SDK failure text
        // only if no earlier failure on this instance has set the flag.
        retryScheduled = false;
        if (TbManager.mainHandler == null) {
            TbManager.mainHandler = new Handler(Looper.getMainLooper());
        }
        TbManager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                request.getContainer().removeAllViews();
            }
        });

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(position.getCodeId())
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(request.getWidth(), request.getHeight())
                .build();
        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___" + "CsjBanner" + "_TbAppTest_loadId=" + position.getCodeId());

        // the request event is reported only when the cached config value is 1 (default 1)
        String data = AdCacheUtil.getConfig(activity.getApplicationContext());
        Map<String, Object> map = JsonUtil.fromJson(data, Map.class);
        int isOpen = ValueUtil.toInt(map.get(""), 1);
        if (isOpen == 1) {
            reportEvent(requestTime, activity, positionId, position.getPlatformType(), "9", "", requestId, request.getUserId(), position.getCodeId());
        }
        TTAdSdk.getAdManager().createAdNative(activity).loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onError=" + code + ":" + message);
                // Status and the biddingLoad call follow every load failure, even when the guard
                // keeps the older errorMessage.
                if (!reportedFlags[4]) {
                    reportedFlags[4] = true;
                    errorMessage = code + ":" + message;
                }
                status = -1;
                QbManagerHolder.biddingLoad(request);
                reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, code + ":" + message, requestId, request.getUserId(), position.getCodeId());
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onNativeExpressAdLoad");
                // A null or empty list is handled like onError: status -1, biddingLoad and an
                // error event.
                if (ads == null || ads.size() == 0) {
                    if (!reportedFlags[4]) {
                        reportedFlags[4] = true;
                        errorMessage = "加载失败:内容为空";
                    }
                    status = -1;
                    QbManagerHolder.biddingLoad(request);
                    reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, "加载失败:内容为空", requestId, request.getUserId(), position.getCodeId());
                    return;
                }
                TTNativeExpressAd ad = ads.get(0);
                // Kept for show, which renders the ad once it wins the bidding.
                expressAd = ad;
                ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onAdClicked");
                        // The click callback is sampled by the click rate as in loadWithCallback.
                        // Only the first click per instance sends a click event.
                        if (position.isCallbackEnabled() && PositionFactory.randomHit(request.getClickRate())) {
                            request.getExpressCallback().onClick();
                        }

                        if (!reportedFlags[2]) {
                            reportedFlags[2] = true;
                            reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_CLICK, "", requestId, request.getUserId(), position.getCodeId());
                        }
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onAdShow");
                        // The first show passes the stored ecpm, through percentOf, to the
                        // exposure callback, then records the show against the limits through
                        // extras.
                        if (!reportedFlags[1]) {
                            reportedFlags[1] = true;
                            if (position.isCallbackEnabled() && PositionFactory.randomHit(request.getShowRate())) {
                                request.getExpressCallback().onExposure(PositionFactory.percentOf(ecpm, request));
                            }
                            reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_START, "", requestId, request.getUserId(), position.getCodeId());
                            PositionFactory.persistSaveLimit(extras, activity, position);
                        }
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onRenderFail=" + code + ":" + msg);
                        // A render failure comes after the load has already been reported, so
                        // status and ecpm keep their values and biddingLoad is not called again.
                        ad.destroy();
                        if (!reportedFlags[4]) {
                            reportedFlags[4] = true;
                            errorMessage = code + ":" + msg;
                        }
                        reportEvent(requestTime, activity, positionId, position.getPlatformType(), AdEventConstants.AD_EVENT_TYPE_ERROR, code + ":" + msg, requestId, request.getUserId(), position.getCodeId());
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onRenderSuccess=" + "width" + width + "," + "height" + height);
                        // The view is added on the main thread through the shared Handler,
                        // replacing anything already in the container.
                        if (TbManager.mainHandler == null) {
                            TbManager.mainHandler = new Handler(Looper.getMainLooper());
                        }
                        TbManager.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                request.getContainer().removeAllViews();
                                request.getContainer().addView(view);
                            }
                        });
                    }
                });
                ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onShow() {
                        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onShow");
                    }

                    @Override
                    public void onSelected(int position, String value, boolean isValid) {
                        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onSelected=" + position + "," + value + "," + (isValid ? "1" : "0"));
                        // An invalid choice dismisses the banner for the caller and empties the
                        // container. A valid one only logs.
                        if (!isValid) {
                            request.getExpressCallback().onDismiss();
                            request.getContainer().removeAllViews();
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_onCancel");
                        ad.destroy();
                    }
                });
                // The ad is not rendered here. status becomes 1 and show calls render later.
                status = 1;
                // A first argument of 0 is passed, and the result replaces the -1 that meant no
                // price.
                ecpm = PositionFactory.priceOrDefault(0, request, position);
                Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___loadBanner_" + "CsjBanner" + "_getECPM=" + ecpm + "," + position.getCodeId());
                Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___" + "CsjBanner" + "_TbAppTest_getECPM=" + ecpm + "," + position.getCodeId());
                // Called only after status and ecpm are set, so whatever biddingLoad triggers sees
                // this load's status and price.
                QbManagerHolder.biddingLoad(request);
            }
        });
    }

    @Override
    public int getEcpm() {
        return ecpm;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void show(Activity activity) {
        // status becomes 2 before the null check, so it reads 2 even when no ad was loaded.
        status = 2;
        if (expressAd == null) {
            return;
        }
        // Rendering leads to onRenderSuccess, which puts the view into the container of the
        // request passed to load. onAdShow then handles the first exposure.
        expressAd.render();
    }

    @Override
    public void notifyResult(int code, int value, AdResult adResult) {

    }
}
