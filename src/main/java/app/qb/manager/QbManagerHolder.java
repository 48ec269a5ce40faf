/*
 * Static mediation core of the SDK. initSdk fetches init data and, unless a cached copy was
 * already applied, hands it to decryptDataInit. That method decrypts the data, saves its settings,
 * starts each listed ad platform and records in TbManager.loadingFlags, per position id, whether
 * its platform started. Each load method builds an AdRequest and calls run, which parses the
 * position JSON and picks a path: the direct waterfall in loadNext, or bidding. On the bidding
 * path loaders report through biddingLoad, and poll rechecks every 500 ms until the request is
 * finished. fail sends a message to whichever callbacks the request carries.
 */
package app.qb.manager;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.anythink.core.api.ATSDK;
import com.baidu.mobads.sdk.api.BaiduAdSdk;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.kwad.sdk.api.KsAdSDK;
import com.mbridge.msdk.MBridgeSDK;
import com.qq.e.comm.managers.GDTAdSdk;
import com.sigmob.windad.WindAds;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ad.position.AdLoader;
import ad.position.PositionFactory;
import ad.tb.TbManager;
import adtype.AdScene;
import app.log.NetworkConstants;
import app.log.TagConstants;
import app.network.NetworkClient;
import app.network.ResponseCallback;
import common.ToastUtil;
import json.JsonUtil;
import model.AdAppConfig;
import model.AdConfig;
import model.AdPosition;
import model.AdRequest;
import model.InteractionConfig;
import model.RewardAdRequest;
import model.SplashConfig;
import result.AdResult;
import util.AdCacheUtil;
import util.AesCipher;
import value.ValueUtil;

/**
 * The mediation core: starts the SDK and its ad platforms from the app's init data, and runs each
 * load of position data through the direct waterfall or through bidding and the price waterfall.
 */
public class QbManagerHolder {
    private static boolean directDownload = false;
    private static boolean supportMultiProcess = false;

    /**
     * How a loader on the direct path answers: onDone when it has no ad, so the next position is
     * tried; onSuccess when it has one for the caller to show, with the request's done list.
     */
    public interface LoadCallback {
        void onDone();

        /**
         * An empty doneList means no closing or failing callback has reached the caller yet. Only
         * then does loadNext's callback show the ad.
         */
        void onSuccess(List<Boolean> doneList);
    }

    public static void setDirectDownload(Context context, boolean directDownload) {
        QbManagerHolder.directDownload = directDownload;
    }

    public static boolean isDirectDownload(Context context) {
        return directDownload;
    }

    public static void setSupportMultiProcess(Context context, boolean supportMultiProcess) {
        QbManagerHolder.supportMultiProcess = supportMultiProcess;
    }

    /**
     * Returns false when there is no ConnectivityManager or no active network, and also for a
     * connected network of any type other than Wi-Fi.
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Fetches the app's init data and caches it under the app id. It is applied here only when
     * the cached copy was not applied already.
     */
    public static void initSdk(final Context context, final AdConfig config, final TbManager.InitCallback callback, final boolean usedCache) {
        ToastUtil.init(context);
        final String appId = AdCacheUtil.getAppId(context);
        NetworkClient.get(context, new ResponseCallback() {
            @Override
            public void onSuccess(Map<String, Object> map) {
                String data = ValueUtil.toStr(map.get("data"));
                // The raw, still encrypted data is cached and timestamped on every success, even
                // when usedCache means it is not applied now.
                AdCacheUtil.saveInitCache(context, data);
                AdCacheUtil.saveRequestTime(context, new Date().getTime(), appId);
                if (!usedCache) {
                    decryptDataInit(data, config, context, callback);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // With usedCache true, neither outcome of this fetch reaches the callback.
                // Otherwise a failure reaches it with FAIL_PREFIX in front of the message.
                if (!usedCache) {
                    callback.onFail(NetworkConstants.FAIL_PREFIX + msg);
                }
            }
        }, "/sets/v15/init?appId=" + appId + "&os=1");
    }

    /**
     * Applies encrypted init data: keeps the app config, starts each configured platform and
     * records, per position, whether its platform started.
     */
    public static void decryptDataInit(String data, AdConfig config, Context context, TbManager.InitCallback callback) {
        // onStart comes before decrypting, so a caller sees onStart even when the data then proves
        // invalid.
        callback.onStart();
        String json = AesCipher.decrypt(data);
        // A null or empty decrypt result ends init here: nothing is saved, and no platform or
        // position flag is touched.
        if (TextUtils.isEmpty(json)) {
            callback.onFail("初始化失败：初始化数据无效");
            return;
        }
        Context appContext = context.getApplicationContext();
        Map<String, Object> map = JsonUtil.fromJson(json, Map.class);
        AdCacheUtil.saveConfig(appContext, json);
        AdCacheUtil.saveCacheExpireMinutes(appContext, ValueUtil.toInt(map.get("cacheExpire")));
        AdCacheUtil.saveEncryptKey(appContext, ValueUtil.toStr(map.get("encryptKey")));
        // A missing or non-map appThirdMap becomes an empty map, so init still succeeds, with no
        // platform started and no position flagged.
        Map<String, Object> thirdMap = ValueUtil.toMap(map.get("appThirdMap"), new HashMap<String, Object>());
        // Only the values are read. Each one describes one platform with its type, platform id,
        // bundle id and position ids.
        for (Object value : thirdMap.values()) {
            Map<String, Object> third = ValueUtil.toMap(value, new HashMap<String, Object>());
            AdAppConfig appConfig = new AdAppConfig();
            appConfig.setPlatformId(ValueUtil.toStr(third.get("thirdPlatformId")));
            boolean started = initPlatform(appContext, AdResult.of(ValueUtil.toInt(third.get("type"))), appConfig, ValueUtil.toStr(third.get("bundleId")), config);
            if (third.get("posIds") instanceof List) {
                for (Object posId : (List<?>) third.get("posIds")) {
                    // A loader such as OctopusGroupInterstitialAdapter refuses a load only on an
                    // explicit false here. A position id listed under two platforms keeps
                    // whichever flag is put last.
                    TbManager.loadingFlags.put(ValueUtil.toStr(posId), started);
                }
            }
        }
        // Success is reported even if some or every platform failed to start. Such failures
        // surface per position through loadingFlags.
        callback.onSuccess();
    }

    private static boolean initPlatform(Context context, AdResult adResult, AdAppConfig appConfig, String bundleId, AdConfig config) {
        // A type with no AdResult counts as not started, so its positions get false.
        if (adResult == null) {
            return false;
        }
        switch (adResult) {
            case TYPE_CSJ:
                return initCsjWithoutCallback(context, appConfig, config);
            case TYPE_GDT:
            case TYPE_GDT2:
                return initGdt(context, appConfig, bundleId);
            case TYPE_KS:
            case TYPE_KS2:
                // AdResult is an enum, so this app id is stored on a constant shared by the whole
                // process and then read back for the init call.
                adResult.setAppId(appConfig.getPlatformId());
                return initKuaishou(context, appConfig, adResult.getAppId(), config);
            case TYPE_BD:
                return initBaidu(context, appConfig);
            case TYPE_SigMob:
                return initSigmob(context, appConfig);
            case TYPE_Mintegral:
                return initMintegral(context, appConfig);
            case TYPE_TopOnSDK:
                return initTopOnSdk(context, appConfig, config);
            default:
                // The other platforms have no init step.
                return true;
        }
    }

    public static boolean initCsjWithoutCallback(Context context, AdAppConfig appConfig, AdConfig config) {
        return recordStarted(context, appConfig, TTAdSdk.init(context, appConfig.getPlatformId()));
    }

    public static boolean initGdt(Context context, AdAppConfig appConfig, String bundleId) {
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___QbManagerHolder_initGdt___bundleId=" + bundleId);
        return recordStarted(context, appConfig, GDTAdSdk.init(context, appConfig.getPlatformId()));
    }

    public static boolean initKuaishou(Context context, AdAppConfig appConfig, String appId, AdConfig config) {
        return recordStarted(context, appConfig, KsAdSDK.init(context, appId));
    }

    public static boolean initBaidu(Context context, AdAppConfig appConfig) {
        return recordStarted(context, appConfig, BaiduAdSdk.init(context, appConfig.getPlatformId()));
    }

    public static boolean initSigmob(Context context, AdAppConfig appConfig) {
        return recordStarted(context, appConfig, WindAds.init(context, appConfig.getPlatformId()));
    }

    public static boolean initMintegral(Context context, AdAppConfig appConfig) {
        return recordStarted(context, appConfig, MBridgeSDK.init(context, appConfig.getPlatformId()));
    }

    public static boolean initTopOnSdk(Context context, AdAppConfig appConfig, AdConfig config) {
        return recordStarted(context, appConfig, ATSDK.init(context, appConfig.getPlatformId()));
    }

    /**
     * Keeps the re-init flag that PositionFactory reads: 0 once the platform has started, else 1.
     */
    private static boolean recordStarted(Context context, AdAppConfig appConfig, boolean started) {
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___QbManagerHolder_init___platformId=" + appConfig.getPlatformId() + ",reInit=" + appConfig.getReInit() + ",started=" + (started ? "1" : "0"));
        AdCacheUtil.saveReInitFlag(context, appConfig.getPlatformId(), started ? 0 : 1);
        return started;
    }

    /**
     * With no container the splash covers the activity, a height of 0 is the full screen, and
     * finished false starts the request as not yet settled.
     */
    public static void loadSplash(String data, SplashConfig config, String requestId, Activity activity, ViewGroup container, int height, boolean finished, TbManager.SplashCallback callback) {
        AdRequest request = newRequest(activity, config.getCodeId(), requestId);
        request.setContainer(container);
        request.setHeight(height);
        request.setFinished(finished);
        request.setSplashCallback(callback);
        run(data, request, AdScene.TYPE_splash);
    }

    public static void loadInteraction(String data, String requestId, InteractionConfig config, Activity activity, TbManager.InteractionCallback callback) {
        AdRequest request = newRequest(activity, config.getCodeId(), requestId);
        request.setWidth(config.getWidth());
        // Only the interaction callback is set, so fail reaches just this caller. The same holds
        // for the splash and reward requests.
        request.setInteractionCallback(callback);
        run(data, request, AdScene.TYPE_interaction);
    }

    public static void loadRewardVideo(String data, String requestId, RewardAdRequest config, Activity activity, TbManager.RewardVideoCallback callback) {
        AdRequest request = newRequest(activity, config.getCodeId(), requestId);
        request.setUserId(config.getUserId());
        request.setRewardVideoCallback(callback);
        run(data, request, AdScene.TYPE_rewardVideo);
    }

    private static AdRequest newRequest(Activity activity, String positionId, String requestId) {
        AdRequest request = new AdRequest();
        request.setActivity(activity);
        request.setPositionId(positionId);
        request.setRequestId(requestId);
        return request;
    }

    /**
     * Parses the position data into the request and starts it: bidding when the data asks for it,
     * else the direct waterfall.
     */
    private static void run(String data, AdRequest request, AdScene scene) {
        // Absent keys take defaults: maxConcurrent, cacheMode, displayMode and adCount become 1,
        // and percent, showRate and clickRate become 100.
        Map<String, Object> map = JsonUtil.fromJson(data, Map.class);
        request.setMaxConcurrent(ValueUtil.toInt(map.get("maxConcurrent"), 1));
        request.setDefaultPrice(ValueUtil.toInt(map.get("defaultPrice")));
        request.setPercent(ValueUtil.toInt(map.get("percent"), 100));
        request.setShowRate(ValueUtil.toInt(map.get("showRate"), 100));
        request.setClickRate(ValueUtil.toInt(map.get("clickRate"), 100));
        request.setCacheMode(ValueUtil.toInt(map.get("cacheMode"), 1));
        request.setDisplayMode(ValueUtil.toInt(map.get("displayMode"), 1));
        request.setAdCount(ValueUtil.toInt(map.get("adCount"), 1));
        request.setRequestExtras(ValueUtil.toStr(map.get("extraData")));
        request.setBackFlow(ValueUtil.toMap(map.get("backFlow"), new HashMap<String, Object>()));
        request.setAllPositions(positions(map.get("positionList"), scene));
        request.setBiddingPositions(positions(map.get("biddingList"), scene));
        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___QbManagerHolder_run___positionId=" + request.getPositionId());
        // Only bidding equal to 1 takes the bidding path. A missing or other value runs the direct
        // waterfall from index 0 and starts no polling.
        if (ValueUtil.toInt(map.get("bidding")) != 1) {
            loadNext(request, 0);
            return;
        }
        // With no bidding positions there is nothing to wait for, so the price waterfall starts at
        // once.
        if (request.getBiddingPositions().isEmpty()) {
            PositionFactory.handleValuationPrice(request);
        } else {
            PositionFactory.startBidding(request);
        }
        // Polling starts on both bidding branches, so biddingLoad is also reached for loaders that
        // never call it themselves.
        poll(request);
    }

    /**
     * Some bidding loaders only change their status (the Baidu splash), so the bidding is also
     * polled until it has finished.
     */
    private static void poll(final AdRequest request) {
        // Each tick runs on TbManager.mainHandler. biddingLoad returns early until every started
        // loader has a status, and the tick reschedules itself 500 ms later until the request is
        // finished.
        TbManager.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!request.isFinished()) {
                    biddingLoad(request);
                    poll(request);
                }
            }
        }, 500);
    }

    private static List<AdPosition> positions(Object list, AdScene scene) {
        List<AdPosition> positions = new ArrayList<>();
        // A non-list value yields an empty list, and an item that is not a map yields a position
        // built from default values.
        if (!(list instanceof List)) {
            return positions;
        }
        for (Object item : (List<?>) list) {
            Map<String, Object> map = ValueUtil.toMap(item, new HashMap<String, Object>());
            AdPosition position = new AdPosition();
            position.setPosId(ValueUtil.toStr(map.get("posId")));
            position.setPlatformType(ValueUtil.toInt(map.get("platformType")));
            position.setPlatformId(ValueUtil.toStr(map.get("platformId")));
            position.setCodeId(ValueUtil.toStr(map.get("codeId")));
            position.setAdScene(scene);
            position.setPrice(ValueUtil.toInt(map.get("price")));
            position.setMaxCount(ValueUtil.toInt(map.get("maxCount"), -1));
            position.setIntervalSeconds(ValueUtil.toInt(map.get("intervalSeconds")));
            position.setMapMaxCount(ValueUtil.toInt(map.get("mapMaxCount"), -1));
            position.setMapIntervalSeconds(ValueUtil.toInt(map.get("mapIntervalSeconds")));
            position.setLimitDays(ValueUtil.toInt(map.get("limitDays")));
            // An absent callback key counts as 1, so callbacks are on. Any other number, such as 0
            // or 2, turns off the show and click callbacks that loaders such as
            // OctopusGroupInterstitialAdapter gate on isCallbackEnabled.
            position.setCallbackEnabled(ValueUtil.toInt(map.get("callback"), 1) == 1);
            positions.add(position);
        }
        return positions;
    }

    /**
     * The direct waterfall: loads the position at index and goes to the next one when its loader
     * is done without an ad, or has said nothing within the 6 seconds the adapters hand over in.
     */
    private static void loadNext(final AdRequest request, final int index) {
        List<AdPosition> positions = request.getAllPositions();
        // Past the end of the list the caller gets the failure; for an empty list this happens at
        // once.
        if (index >= positions.size()) {
            fail(request, "暂无可用广告");
            return;
        }
        AdPosition position = positions.get(index);
        final Activity activity = request.getActivity();
        final AdLoader loader = PositionFactory.generate(activity, AdResult.of(position.getPlatformType()), position);
        // A platform that PositionFactory cannot build a loader for is skipped at once, without
        // waiting.
        if (loader == null) {
            loadNext(request, index + 1);
            return;
        }
        // Set before loadWithCallback because loaders such as OctopusGroupInterstitialAdapter read
        // the position to load from the request.
        request.setPosition(position);
        // OctopusGroupInterstitialAdapter adds to heard when it is refused, loads or fails. The
        // timer only checks whether the list is empty.
        final List<Integer> heard = new ArrayList<>();
        // A one-element array lets the anonymous callback change the value. Once it is true, later
        // onDone calls are ignored.
        final boolean[] movedOn = {false};
        final LoadCallback callback = new LoadCallback() {
            @Override
            public void onDone() {
                if (!movedOn[0]) {
                    movedOn[0] = true;
                    loadNext(request, index + 1);
                }
            }

            @Override
            public void onSuccess(List<Boolean> doneList) {
                // Set first so that neither a late onDone nor the timer starts another position
                // after an ad has loaded.
                movedOn[0] = true;
                // A request that has already ended (closed or failed) shows nothing more.
                if (doneList.isEmpty()) {
                    loader.show(activity);
                }
            }
        };
        loader.loadWithCallback(request, callback, heard);
        // Example: an adapter that stays silent for 6000 ms leaves heard empty, so the timer calls
        // onDone and index + 1 starts. If that adapter fails later, its onDone finds movedOn true
        // and does nothing.
        TbManager.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (heard.isEmpty()) {
                    callback.onDone();
                }
            }
        }, 6000);
    }

    /**
     * Called by each bidding loader when it has a status. Once every started loader has one, the
     * best price among the loaded (status 1, or 2 where a loader marks its load so) becomes the
     * best loader and the price waterfall goes on.
     */
    public static void biddingLoad(AdRequest request) {
        // Example: 2 bidding positions plus 1 waterfall position marked requested give started =
        // 3, so nothing happens until the cache list holds 3 loaders.
        int started = request.getBiddingPositions().size();
        for (AdPosition position : request.getAllPositions()) {
            if (position.isRequested()) {
                started++;
            }
        }
        // Returning once the request is finished makes late reports and poll ticks after the end
        // do nothing.
        if (request.isFinished() || request.getCacheList().size() < started) {
            return;
        }
        for (AdLoader loader : request.getCacheList()) {
            // One loader still at status 0 means bidding has not settled yet.
            if (loader.getStatus() == 0) {
                return;
            }
        }
        // The search starts from the current best loader, and a later one must beat its ecpm
        // strictly, so ties keep the earlier winner. Example: a best at 50 and display loaders at
        // 40 and 60 with status 1 give 60.
        AdLoader best = request.getBestLoader();
        for (AdLoader loader : request.getDisplayList()) {
            // Failed loaders, at -1, never win. The candidates come from the display list, not the
            // cache list checked above.
            if (loader.getStatus() > 0 && (best == null || loader.getEcpm() > best.getEcpm())) {
                best = loader;
            }
        }
        request.setBestLoader(best);
        // best stays null when no loader has a positive status and none was set before.
        PositionFactory.handleValuationPrice(request);
    }

    /**
     * Bidding ended with no winner: the caller hears the code and why each loader failed.
     */
    public static void finishBidding(AdRequest request, int code) {
        StringBuilder reasons = new StringBuilder();
        // Empty messages are skipped. The first reason follows a colon and later ones a semicolon,
        // so code 3 with reasons a and b ends in (3):a;b.
        for (AdLoader loader : request.getCacheList()) {
            if (!TextUtils.isEmpty(loader.getErrorMessage())) {
                reasons.append(reasons.length() > 0 ? ";" : ":").append(loader.getErrorMessage());
            }
        }
        fail(request, "暂无可用广告(" + code + ")" + reasons);
    }

    private static void fail(AdRequest request, String msg) {
        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___QbManagerHolder_fail___" + msg);
        // Each non-null callback is told. A request from one load method carries only one
        // callback, so one caller hears the failure.
        if (request.getSplashCallback() != null) {
            request.getSplashCallback().onFail(msg);
        }
        if (request.getInteractionCallback() != null) {
            request.getInteractionCallback().onFail(msg);
        }
        if (request.getRewardVideoCallback() != null) {
            request.getRewardVideoCallback().onFail(msg);
        }
    }
}
