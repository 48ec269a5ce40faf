/*
 * Public entry point of the ad SDK: it stores the app configuration, keeps server URLs and
 * per-position responses in a local cache, and starts splash, interstitial and rewarded-video
 * loads through QbManagerHolder. init checks the app id, persists settings and refreshes the base
 * URLs only when their stored request time has expired. initCache then starts the SDK from cached
 * or fetched data, and X5 as well in the main process. Each load method checks its config and
 * activity and applies a per-type throttle flag that mainHandler clears after the config's request
 * interval. It then loads from a fresh cached position response, or fetches one through
 * requestPosition, which stamps the request time that isCacheExpired reads. Failures reach the
 * caller's callback, and most are also uploaded as error events by reportError.
 */
package ad.tb;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.tencent.smtt.sdk.QbSdk;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import app.log.AdEventListener;
import app.log.AdRequestListener;
import app.log.AdResponseListener;
import app.log.NetworkConstants;
import app.log.RequestInfo;
import app.log.TagConstants;
import app.network.NetworkClient;
import app.network.ResponseCallback;
import app.network.RewardRequest;
import app.qb.manager.QbManagerHolder;
import json.JsonUtil;
import util.AdCacheUtil;
import util.AdImageUtils;
import util.AesCipher;
import util.DeviceId;
import util.PermissionChecker;
import model.AdConfig;
import model.InteractionConfig;
import model.RewardAdRequest;
import model.SplashConfig;
import common.ProcessUtils;
import common.ToastUtil;
import value.ValueUtil;
import model.AdEventBuilder;
import baidu.AdEventConstants;

/**
 * 平台主入口，负责广告初始化、请求、缓存等流程
 */
public class TbManager {
    /**
     * Shared scheduled pool with 36 core threads; it is public and static, so any class can
     * schedule work on it.
     */
    public static ScheduledExecutorService executor = Executors.newScheduledThreadPool(36);
    /**
     * Main-looper handler that runs the delayed runnables clearing the busy flags; each load
     * method re-creates it if it has been set to null.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the config from the latest init call. It is stored before the app id is checked, so a
     * rejected config still replaces the previous one.
     */
    public static AdConfig config = null;
    /**
     * Cleared at the start of every init that gets a non-null config.
     */
    public static Map<String, Boolean> loadingFlags = new HashMap<>();

    /**
     * One throttle flag per ad type, shared by every position id of that type; a flag is true from
     * a load that passes its check until the config's request interval has passed.
     */
    private static boolean splashBusy = false;
    private static boolean interactionBusy = false;
    private static boolean nativeBusy = false;
    private static boolean bannerBusy = false;
    private static boolean rewardBusy = false;
    private static boolean feedBusy = false;
    private static boolean drawBusy = false;

    /**
     * 初始化广告SDK（对外开放）
     * @param context 上下文
     * @param config 广告配置
     * @param callback 初始化回调
     */
    public static void init(final Context context, final AdConfig config, final InitCallback callback) {
        // A null config is rejected before any shared state changes; the callback must be
        // non-null, since it receives the error.
        if (null == config) {
            callback.onFail("config不能为null");
            Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_init___config不能为null");
            return;
        }
        TbManager.loadingFlags.clear();
        TbManager.config = config;
        String fullAppId = config.getAppId();
        // The app id must have the form prefix-number: for "abc-7" the saved app id is "abc" and
        // the saved app number is 7. An id with no dash fails here after config and the loading
        // flags have already been updated.
        if (!fullAppId.contains("-")) {
            callback.onFail("app配置信息不完整，请联系商务!");
            Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_init___app配置信息不完整，请联系商务!");
            return;
        }
        String appId = fullAppId.split("-")[0];

        // The part after the dash goes through ValueUtil.toInt with 0 as the fallback argument; an
        // empty part ("abc-") gives 0 too.
        AdCacheUtil.saveAppNumber(context, ValueUtil.toInt(fullAppId.split("-", -1)[1], 0));
        AdCacheUtil.saveAppId(context, appId);
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_init___setAppId=" + fullAppId);

        // Option and setting are persisted before any network call, so they stay stored even when
        // the base-URL request later fails.
        AdCacheUtil.saveOption(context, config.getOption());
        AdCacheUtil.saveSetting(context, config.getSetting());

        //设置是否支持直接下载
        QbManagerHolder.setDirectDownload(context, config.isDirectDownload());
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_init___setDirectDownload=" + (config.isDirectDownload() ? "1" : "0"));

        //设置是否支持多进程广告
        QbManagerHolder.setSupportMultiProcess(context, config.isSupportMultiProcess());
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_init___setSupportMultiProcess=" + (config.isSupportMultiProcess() ? "1" : "0"));

        // Base URLs are fetched again only when the request time saved under BASE_URL_ID is older
        // than the cache expiry; otherwise init goes straight to initCache with the stored URLs.
        if (isCacheExpired(context, NetworkConstants.BASE_URL_ID)) {
            NetworkClient.getBaseUrl(context, new ResponseCallback() {
                @Override
                public void onSuccess(Map<String, Object> map) {
                    String data = ValueUtil.toStr(map.get("data"));
                    Log.d(TagConstants.network, "___" + Process.myPid() + "___" + "TbManager_init_Network.getBaseUrl_onResponse___" + "map.data=" + data);
                    // The payload is decrypted before it is parsed as JSON; both the raw and the
                    // decrypted text are logged.
                    data = AesCipher.decrypt(data);
                    Log.d(TagConstants.network, "___" + Process.myPid() + "___" + "TbManager_init_Network.getBaseUrl_onResponse___" + "decryptData=" + data);
                    //解析json
                    Map baseUrlData = JsonUtil.fromJson(data, Map.class);
                    String adRequestUrl = ValueUtil.toStr(baseUrlData.get("adRequestUrl"));
                    String dataUploadUrl = ValueUtil.toStr(baseUrlData.get("dataUploadUrl"));

                    AdCacheUtil.saveAdRequestUrl(context, adRequestUrl);
                    AdCacheUtil.saveDataUploadUrl(context, dataUploadUrl);
                    // The time stamp is saved only after the URLs are stored, so a failed fetch
                    // leaves the old stamp and the next init tries again.
                    AdCacheUtil.saveRequestTime(context, new Date().getTime(), NetworkConstants.BASE_URL_ID);

                    // A missing riskLevel is saved as 0 through the fallback argument.
                    int riskLevel = ValueUtil.toInt(baseUrlData.get("riskLevel"), 0);
                    AdCacheUtil.saveRiskLevel(context, riskLevel);

                    //初始化缓存
                    initCache(context, config, callback, appId);
                }

                @Override
                public void onFailure(int code, String msg) {
                    // 请求失败
                    Log.d(TagConstants.network, "___" + Process.myPid() + "___" + "TbManager_init_Network.getBaseUrl_onFailure___" + code + "," + msg);
                    // initCache is not reached on this path, so this init call starts neither the
                    // SDK nor X5; only the callback is told.
                    callback.onFail("初始化失败：getBaseUrl请求失败");
                }
            }, 0);
        } else {

            //初始化缓存
            initCache(context, config, callback, appId);
        }
    }

    /**
     * 初始化缓存（私有辅助方法）
     * @param context 上下文
     * @param config 广告配置
     * @param callback 回调
     * @param appId 应用ID
     */
    private static void initCache(final Context context, final AdConfig config, final InitCallback callback, String appId) {
        // The init cache is read through the application context, and its freshness is checked
        // against the request time stored under the app id.
        String localAd = AdCacheUtil.getInitCache(context.getApplicationContext());
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_init___" + "本地缓存=" + localAd);
        // True only when the cached init data is non-empty and still inside the expiry window; an
        // empty cache or an expired one both make it false.
        boolean isNotGoHttp = !TextUtils.isEmpty(localAd) && !isCacheExpired(context, appId);
        if (isNotGoHttp) {
            Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_init___" + "使用本地缓存");
            // With usable cached data, decryptDataInit runs first; initSdk is still called on
            // every path and receives this flag.
            QbManagerHolder.decryptDataInit(localAd, config, context, callback);
        }

        QbManagerHolder.initSdk(context, config, callback, isNotGoHttp);

        // 初始化x5内核的TBS
        String processName = ProcessUtils.getProcessName(context);
        // X5 is started only in the process whose name equals the package name, and only when the
        // config enables it.
        if (context.getPackageName().equals(processName)) {
            if (config.isInitX5()) {
                Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_init___" + "currentProcessName=" + processName);
                Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_init___" + "currentProcessName_initTBS");
                initX5(context);
            }
        }
    }

    /**
     * 判断缓存是否过期
     * @param context 上下文
     * @param id 缓存ID
     * @return 是否过期
     */
    public static boolean isCacheExpired(Context context, String id) {
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_isGoHttp___" + "id=" + id);
        long remainingMs = 0;
        int cacheExpire = AdCacheUtil.getCacheExpireMinutes(context);
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_isGoHttp___" + "cacheExpire=" + cacheExpire + "分钟");
        long lastTime = AdCacheUtil.getRequestTime(context, id);
        // Expiry is measured from the last stored request time. With a 30-minute setting and a
        // stamp at T, the valid time is T + 1,800,000 ms. Ten minutes later remainingMs is
        // 1,200,000 and the cache is fresh; once remainingMs reaches 0 or below, the cache counts
        // as expired.
        long validTime = lastTime + cacheExpire * 60 * 1000L;
        remainingMs = validTime - new Date().getTime();
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_isGoHttp___" + "还剩=" + remainingMs + "毫秒");
        if (remainingMs <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 初始化X5内核（私有辅助方法）
     * @param context 上下文
     */
    private static void initX5(Context context) {
        //检测权限
        if (PermissionChecker.check(context, PermissionChecker.PERMISSIONS)) {
            // X5 is set up only when PermissionChecker.check passes; otherwise the method returns
            // without reporting anything. Both callbacks are empty, so the outcome of X5 setup is
            // not observed here.
            QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

                @Override
                public void onViewInitFinished(boolean success) {
                }

                @Override
                public void onCoreInitFinished() {
                }
            };
            QbSdk.initX5Environment(context, cb);
        } else {
            return;
        }
    }

    /**
     * 上报错误（私有辅助方法）
     * @param context 上下文
     * @param id 广告ID
     * @param msg 错误信息
     * @param requestId 请求ID
     * @param userId 用户ID
     */
    private static void reportError(Context context, String id, String msg, String requestId, String userId) {
        // Builds one error event per failed load, tagged with the position id, the request id
        // (empty when the failure came before one was made) and the user id. It is uploaded
        // through RewardRequest.reportAction.
        AdEventBuilder adEventBuilder = new AdEventBuilder();
        adEventBuilder.setActivity(context);
        adEventBuilder.setPositionId(id);
        adEventBuilder.setSdkId(0);
        adEventBuilder.setEventType(AdEventConstants.AD_EVENT_TYPE_ERROR);
        adEventBuilder.setMessage(msg);
        adEventBuilder.setRequestId(requestId);
        adEventBuilder.setEventId(",");
        adEventBuilder.setUserId(userId);
        adEventBuilder.setCodeId("");
        adEventBuilder.setPosId("");
        // The sdk id of 0 and the empty code id and pos id are the same for every error reported
        // from this class.
        RewardRequest.reportAction(adEventBuilder);
    }

    /**
     * 加载插屏广告（对外开放）
     * @param config 插屏广告配置
     * @param activity 当前Activity
     * @param callback 回调
     */
    public static void loadInteraction(final InteractionConfig config, final Activity activity, final InteractionCallback callback) {
        // The callback must be non-null; a null config is reported to it before any throttle state
        // is touched.
        if (null == config) {
            Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_loadInteraction___config不能为空");
            callback.onFail("config不能为空");
            return;
        }
        // Throttling applies only when the config's interval is above 0. A rejected call shows a
        // toast, and the callback is not called.
        if (interactionBusy && config.getRequestInterval() > 0) {
            Toast.makeText(activity, "请求频率过快", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_loadInteraction___codeId=" + config.getCodeId());
        if (null == TbManager.mainHandler) {
            TbManager.mainHandler = new Handler(Looper.getMainLooper());
        }
        // The release is scheduled after the config's interval: 2000 ms, for example, clears the
        // flag 2 seconds after this call.
        TbManager.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                interactionBusy = false;
            }
        }, config.getRequestInterval());
        // The flag is set before the activity check, so a call from a finishing activity still
        // starts the throttle window.
        interactionBusy = true;
        // Both isDestroyed and isFinishing count as gone; the failure goes to the callback and is
        // uploaded with an empty request id.
        if (activity.isDestroyed() || activity.isFinishing()) {
            callback.onFail("请求失败，当前页面已经退出");
            reportError(activity, config.getCodeId(), "请求失败，当前页面已经退出", "", "");
            return;
        }
        final String requestId = AdImageUtils.getRequestId(activity, config.getCodeId());
        final String cachedAd = AdCacheUtil.getPositionCache(activity.getApplicationContext(), config.getCodeId());
        // Unlike AdLoader.loadAd, this uses a cached response only when it is non-empty and its
        // stamp has not expired, and in that case no network request is sent.
        boolean isNotGoHttp = !TextUtils.isEmpty(cachedAd) && !isCacheExpired(activity, config.getCodeId());
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_loadInteraction___isNotGoHttp=" + (isNotGoHttp ? "1" : "0"));
        if (isNotGoHttp) {
            QbManagerHolder.loadInteraction(cachedAd, requestId, config, activity, callback);
        } else {
            requestPosition(
                    activity,
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(Map<String, Object> map) {
                            int code = ValueUtil.toInt(map.get("code"));
                            // requestPosition has already stamped the request time for a code-1
                            // reply, so the response saved here counts as fresh from now on.
                            if (1 == code) {
                                String data = ValueUtil.toStr(map.get("data"));
                                data = AesCipher.decrypt(data);
                                QbManagerHolder.loadInteraction(data, requestId, config, activity, callback);
                                AdCacheUtil.savePositionCache(activity.getApplicationContext(), data, config.getCodeId());
                            } else {
                                // A non-1 code is shown as a toast, passed to the callback and
                                // uploaded as an error with this call's request id.
                                String msg = ValueUtil.toStr(map.get("msg"));
                                ToastUtil.show(msg);
                                callback.onFail(msg);
                                reportError(activity, config.getCodeId(), msg, requestId, "");
                            }
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            // A failure code other than -1 empties this position's cache, so the
                            // next call must fetch again. Only code -1 may fall back to the cached
                            // response, even though it has expired.
                            if (code != -1) {
                                AdCacheUtil.savePositionCache(activity.getApplicationContext(), "", config.getCodeId());
                                callback.onFail(NetworkConstants.FAIL_PREFIX + msg);
                                return;
                            }
                            // With code -1 and no cached data, the callback gets the failure.
                            if (!TextUtils.isEmpty(cachedAd)) {
                                QbManagerHolder.loadInteraction(cachedAd, requestId, config, activity, callback);
                            } else {
                                callback.onFail(NetworkConstants.FAIL_PREFIX + msg);
                            }
                        }
                    },
                    config.getCodeId(),
                    config.getChannelNum(),
                    config.getChannelVersion()
            );
            return;
        }
    }

    /**
     * 加载激励视频广告（对外开放）
     * @param config 激励视频配置
     * @param activity 当前Activity
     * @param callback 回调
     */
    public static void loadRewardVideo(final RewardAdRequest config, final Activity activity, final RewardVideoCallback callback) {
        if (null == config) {
            Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_loadRewardVideo___config不能为空");
            callback.onFail("config不能为空");
            return;
        }

        // Here the activity check comes before the throttle, unlike in the interstitial and splash
        // loaders, so a call from a finishing activity does not start the throttle window.
        if (activity.isDestroyed() || activity.isFinishing()) {
            callback.onFail("请求失败，当前页面已经退出");
            reportError(activity, config.getCodeId(), "请求失败，当前页面已经退出", "", config.getUserId());
            return;
        }
        if (rewardBusy && config.getRequestInterval() > 0) {
            Toast.makeText(activity, "请求频率过快", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_loadRewardVideo___codeId=" + config.getCodeId());
        if (null == TbManager.mainHandler) {
            TbManager.mainHandler = new Handler(Looper.getMainLooper());
        }
        TbManager.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rewardBusy = false;
            }
        }, config.getRequestInterval());
        // The flag is set before the userID checks, so a rejected userID still blocks reward loads
        // for the request interval.
        rewardBusy = true;
        // A userID must have 1 to 32 characters. An empty one is reported with an empty user id; a
        // 33-character one is reported with that id itself.
        if (TextUtils.isEmpty(config.getUserId())) {
            callback.onFail("userID不能为空");
            Toast.makeText(activity, "userID不能为空", Toast.LENGTH_SHORT).show();
            reportError(activity, config.getCodeId(), "userID不能为空", "", "");
            return;
        }
        if (config.getUserId().length() > 32) {
            callback.onFail("userID长度不能大于32位");
            Toast.makeText(activity, "userID长度不能大于32位", Toast.LENGTH_SHORT).show();
            reportError(activity, config.getCodeId(), "userID长度不能大于32位", "", config.getUserId());
            return;
        }
        final String requestId = AdImageUtils.getRequestId(activity, config.getCodeId());
        final String cachedAd = AdCacheUtil.getPositionCache(activity.getApplicationContext(), config.getCodeId());
        // Same cache rule as loadInteraction: only a non-empty, unexpired response skips the
        // network request.
        boolean isNotGoHttp = !TextUtils.isEmpty(cachedAd) && !isCacheExpired(activity, config.getCodeId());
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_loadRewardVideo___isNotGoHttp=" + (isNotGoHttp ? "1" : "0"));
        if (isNotGoHttp) {
            QbManagerHolder.loadRewardVideo(cachedAd, requestId, config, activity, callback);
        } else {
            requestPosition(
                    activity,
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(Map<String, Object> map) {
                            int code = ValueUtil.toInt(map.get("code"));
                            if (1 == code) {
                                String data = ValueUtil.toStr(map.get("data"));
                                data = AesCipher.decrypt(data);
                                QbManagerHolder.loadRewardVideo(data, requestId, config, activity, callback);
                                AdCacheUtil.savePositionCache(activity.getApplicationContext(), data, config.getCodeId());
                            } else {
                                String msg = ValueUtil.toStr(map.get("msg"));
                                ToastUtil.show(msg);
                                callback.onFail(msg);
                                reportError(activity, config.getCodeId(), msg, requestId, config.getUserId());
                            }
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            // Failure handling matches loadInteraction: codes other than -1 clear
                            // the cache and fail, and code -1 falls back to any cached response or
                            // fails when there is none.
                            if (code != -1) {
                                AdCacheUtil.savePositionCache(activity.getApplicationContext(), "", config.getCodeId());
                                callback.onFail(NetworkConstants.FAIL_PREFIX + msg);
                                return;
                            }
                            if (!TextUtils.isEmpty(cachedAd)) {
                                QbManagerHolder.loadRewardVideo(cachedAd, requestId, config, activity, callback);
                            } else {
                                callback.onFail(NetworkConstants.FAIL_PREFIX + msg);
                            }
                        }
                    },
                    config.getCodeId(),
                    config.getChannelNum(),
                    config.getChannelVersion()
            );
            return;
        }
    }

    /**
     * 请求位置信息（私有辅助方法）
     * @param activity 当前Activity
     * @param callback 回调
     * @param id 广告ID
     * @param channelNum 渠道号
     * @param channelVersion 渠道版本
     */
    private static void requestPosition(final Activity activity, final ResponseCallback callback, final String id, String channelNum, String channelVersion) {
        // Wraps the caller's callback: a code-1 reply stamps the current time under the position
        // id before it is forwarded, and isCacheExpired reads that stamp for the id. Other replies
        // and failures are forwarded unchanged, so the caller decides how to handle them.
        NetworkClient.get(activity, new ResponseCallback() {
            @Override
            public void onSuccess(Map<String, Object> map) {
                int code = ValueUtil.toInt(map.get("code"));
                if (1 == code) {
                    AdCacheUtil.saveRequestTime(activity, new Date().getTime(), id);
                }
                callback.onSuccess(map);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onFailure(code, msg);
            }
        }, "/sets/v15/position?positionId=" + id + "&os=1" + "&channelNum=" + channelNum + "&channelVersion=" + channelVersion + "&imei=" + DeviceId.getImei(activity));
    }

    /**
     * 加载开屏广告（对外开放）
     * @param config 开屏广告配置
     * @param activity 当前Activity
     * @param callback 回调
     */
    public static void loadSplash(final SplashConfig config, final Activity activity, final SplashCallback callback) {
        // Same flow as loadInteraction: null config check, throttle, activity check, then cached
        // or fetched position data.
        if (null == config) {
            Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_loadSplash___config不能为空");
            callback.onFail("config不能为空");
            return;
        }
        if (splashBusy && config.getRequestInterval() > 0) {
            Toast.makeText(activity, "请求频率过快", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_loadSplash___codeId=" + config.getCodeId());
        if (null == TbManager.mainHandler) {
            TbManager.mainHandler = new Handler(Looper.getMainLooper());
        }
        TbManager.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                splashBusy = false;
            }
        }, config.getRequestInterval());
        splashBusy = true;
        if (activity.isDestroyed() || activity.isFinishing()) {
            callback.onFail("请求失败，当前页面已经退出");
            reportError(activity, config.getCodeId(), "请求失败，当前页面已经退出", "", "");
            return;
        }
        final String requestId = AdImageUtils.getRequestId(activity, config.getCodeId());
        final String cachedAd = AdCacheUtil.getPositionCache(activity.getApplicationContext(), config.getCodeId());
        boolean isNotGoHttp = !TextUtils.isEmpty(cachedAd) && !isCacheExpired(activity, config.getCodeId());
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "TbManager_loadSplash___isNotGoHttp=" + (isNotGoHttp ? "1" : "0"));
        if (isNotGoHttp) {
            // Splash loads pass null, 0 and false as fixed extra arguments on all three load
            // paths.
            QbManagerHolder.loadSplash(cachedAd, config, requestId, activity, null, 0, false, callback);
        } else {
            requestPosition(
                    activity,
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(Map<String, Object> map) {
                            int code = ValueUtil.toInt(map.get("code"));
                            if (1 == code) {
                                String data = ValueUtil.toStr(map.get("data"));
                                data = AesCipher.decrypt(data);
                                QbManagerHolder.loadSplash(data, config, requestId, activity, null, 0, false, callback);
                                AdCacheUtil.savePositionCache(activity.getApplicationContext(), data, config.getCodeId());
                            } else {
                                String msg = ValueUtil.toStr(map.get("msg"));
                                ToastUtil.show(msg);
                                callback.onFail(msg);
                                reportError(activity, config.getCodeId(), msg, requestId, "");
                            }
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            if (code != -1) {
                                AdCacheUtil.savePositionCache(activity.getApplicationContext(), "", config.getCodeId());
                                callback.onFail(NetworkConstants.FAIL_PREFIX + msg);
                                return;
                            }
                            // With code -1 and a cached response, the splash loads from that
                            // response even though it has expired.
                            if (!TextUtils.isEmpty(cachedAd)) {
                                QbManagerHolder.loadSplash(cachedAd, config, requestId, activity, null, 0, false, callback);
                            } else {
                                callback.onFail(NetworkConstants.FAIL_PREFIX + msg);
                            }
                        }
                    },
                    config.getCodeId(),
                    config.getChannelNum(),
                    config.getChannelVersion()
            );
            return;
        }
    }

    /**
     * 初始化回调接口（对外开放）
     */
    public interface InitCallback {
        /** 初始化成功回调 */
        public void onSuccess();

        /**
         * 初始化失败回调
         * @param errorMsg 错误信息
         */
        public void onFail(String errorMsg);

        /**
         * Not called directly in this class; init itself calls only onFail, and the callback is
         * also handed to QbManagerHolder.
         */
        public void onStart();
    }

    /**
     * 开屏广告回调接口（对外开放）
     */
    public interface SplashCallback {
        /** 加载失败回调 */
        public void onFail(String errorMsg);

        public void onTick(long millisUntilFinished);

        /** 广告关闭回调 */
        public void onDismiss();

        public void onExposure(int code);

        public void onClick();
    }

    /**
     * 视频方向（对外开放）
     */
    public enum VideoOrientation {
        /** 横屏视频 */
        VIDEO_HORIZONTAL("横版"),

        /** 竖屏视频 */
        VIDEO_VERTICAL("竖版");

        /**
         * Readable label for the orientation, set once by the constructor and not read inside this
         * enum.
         */
        private String label;

        VideoOrientation(String label) {
            this.label = label;
        }
    }

    /**
     * 激励视频回调接口（对外开放）
     */
    public interface RewardVideoCallback {
        /** 加载失败回调 */
        public void onFail(String errorMsg);

        /** 跳过视频回调 */
        public void onSkippedVideo();

        /** 奖励验证回调 */
        public void onRewardVerify();

        /** 广告关闭回调 */
        public void onClose();

        /**
         * @param rewardName 奖励名称
         * @param rewardAmount 奖励数量
         */
        public void onReward(String rewardName, int rewardAmount);

        public void onAdStatus(Integer code, String msg);

        public void onAdEvent(AdEventListener listener);

        /** 广告点击回调 */
        public void onClick();
    }

    /**
     * 插屏广告回调接口（对外开放）
     */
    public interface InteractionCallback {
        /** 加载失败回调 */
        public void onFail(String errorMsg);

        public void onClick();

        public void onExposure(int code);

        /** 视频播放完成回调 */
        public void onVideoComplete();

        /** 视频就绪回调 */
        public void onVideoReady();

        public void onAdStatus(Integer code, String msg);

        /** 广告关闭回调 */
        public void onDismiss();
    }

    /**
     * Callback for express ads with the same four events as FeedCallback, except that closing is
     * reported through onDismiss rather than onClose.
     */
    public interface ExpressCallback {
        /** 加载失败回调 */
        public void onFail(String errorMsg);

        public void onClick();

        public void onExposure(int code);

        /** 广告关闭回调 */
        public void onDismiss();
    }

    public interface FeedCallback {
        /** 加载失败回调 */
        public void onFail(String errorMsg);

        public void onClick();

        public void onExposure(int code);

        public void onClose();
    }

    /**
     * Same events as InteractionCallback, except that onAdStatus is replaced by onAdRequest, which
     * hands over an AdRequestListener.
     */
    public interface InteractionAdCallback {
        /** 加载失败回调 */
        public void onFail(String errorMsg);

        public void onClick();

        public void onExposure(int code);

        /** 视频播放完成回调 */
        public void onVideoComplete();

        /** 视频就绪回调 */
        public void onVideoReady();

        /**
         * @param requestListener 请求监听器
         */
        public void onAdRequest(AdRequestListener requestListener);

        /** 广告关闭回调 */
        public void onDismiss();
    }

    /**
     * onLoad delivers the banner view; the other methods report video playback, clicks and
     * template rendering.
     */
    public interface BannerCallback {
        /** 加载失败回调 */
        public void onFail(String errorMsg);

        /**
         * @param bannerView 横幅view
         */
        public void onLoad(View bannerView);

        /** 广告视频开始播放回调 */
        public void onVideoStart();

        /** 广告视频暂停播放回调 */
        public void onVideoPause();

        /** 广告视频恢复播放回调 */
        public void onVideoResume();

        /** 广告视频播放完成回调 */
        public void onVideoCompleted();

        public void onClick();

        /** 广告模板渲染成功回调 */
        public void onRenderSuccess();

        /** 广告模板渲染失败回调 */
        public void onRenderFail();
    }

    /**
     * Native ads arrive as a list of NativeUnifiedADData objects, together with a response
     * listener and the RequestInfo of the request.
     */
    public interface NativeAdCallback {
        public void onFail(String errorMsg);

        public void onLoad(AdResponseListener adResponseListener, List<NativeUnifiedADData> adList, RequestInfo requestInfo);
    }
}
