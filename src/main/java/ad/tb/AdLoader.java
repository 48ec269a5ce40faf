/*
 * Loads interstitial or rewarded-video ads for one position id by handing a position response to
 * QbManagerHolder. It tries the locally cached response first, and it fetches a fresh response
 * from the position endpoint on every call. loadAd does the work. loadInteraction and
 * loadRewardVideo are throttled entry points that each pass a single callback, so each call loads
 * only one ad type. The two busy flags are static and shared by every position id. Each flag is
 * set for 3000 ms after a call passes its busy check, and a runnable on TbManager.mainHandler
 * clears it.
 */
package ad.tb;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.Map;

import app.log.NetworkConstants;
import app.log.TagConstants;
import app.network.NetworkClient;
import app.network.ResponseCallback;
import app.qb.manager.QbManagerHolder;
import util.AdCacheUtil;
import util.AdImageUtils;
import util.AesCipher;
import util.DeviceId;
import model.InteractionConfig;
import model.RewardAdRequest;
import value.ValueUtil;

public class AdLoader {
    /**
     * True from a call that passes the busy check until the posted runnable clears it 3000 ms
     * later; during that window every position id is blocked, not just the one requested.
     */
    private static boolean interactionBusy = false;
    private static boolean rewardBusy = false;

    public static void loadAd(final String id, final String userID, final Activity activity, final TbManager.InteractionCallback interactionCallback, final TbManager.RewardVideoCallback rewardVideoCallback) {
        // Computed once, so the cached load and the network load of this call share one request
        // id.
        final String requestId = AdImageUtils.getRequestId(activity, id);
        // No age check is made here: any non-empty cached response is used, whatever its stored
        // request time.
        final String cachedAd = AdCacheUtil.getPositionCache(activity.getApplicationContext(), id);
        // On a cache hit the ad starts loading at once, and the network reply below only refreshes
        // the cache for the next call.
        if (!TextUtils.isEmpty(cachedAd)) {
            if (interactionCallback != null) {
                // Both configs built in this class carry the position id. The reward config always
                // asks for vertical video.
                InteractionConfig interactionConfig = new InteractionConfig.InterstitialAdRequestBuilder()
                        .codeId(id)
                        .width(450).build();
                QbManagerHolder.loadInteraction(cachedAd, requestId, interactionConfig, activity, interactionCallback);
            }
            if (rewardVideoCallback != null) {
                RewardAdRequest rewardAdRequest = new RewardAdRequest.RewardAdRequestBuilder()
                        .codeId(id)
                        .userId(userID)
                        .orientation(TbManager.VideoOrientation.VIDEO_VERTICAL).build();
                QbManagerHolder.loadRewardVideo(cachedAd, requestId, rewardAdRequest, activity, rewardVideoCallback);
            }
        }
        NetworkClient.get(activity, new ResponseCallback() {
            @Override
            public void onSuccess(Map<String, Object> map) {
                int code = ValueUtil.toInt(map.get("code"));
                if (1 == code) {
                    String data = ValueUtil.toStr(map.get("data"));
                    // The decrypted text is both loaded and cached, so a later cache hit passes
                    // the same form to QbManagerHolder.
                    data = AesCipher.decrypt(data);
                    // Loads from network data only when nothing was cached at the start; on a
                    // cache hit the callbacks already got a load and would otherwise get a second
                    // one.
                    if (TextUtils.isEmpty(cachedAd)) {
                        if (interactionCallback != null) {
                            InteractionConfig interactionConfig = new InteractionConfig.InterstitialAdRequestBuilder()
                                    .codeId(id)
                                    .width(450).build();
                            QbManagerHolder.loadInteraction(data, requestId, interactionConfig, activity, interactionCallback);
                        }
                        if (rewardVideoCallback != null) {
                            RewardAdRequest rewardAdRequest = new RewardAdRequest.RewardAdRequestBuilder()
                                    .codeId(id)
                                    .userId(userID)
                                    .orientation(TbManager.VideoOrientation.VIDEO_VERTICAL).build();
                            QbManagerHolder.loadRewardVideo(data, requestId, rewardAdRequest, activity, rewardVideoCallback);
                        }
                    }
                    // Overwrites this id's cached response on every code-1 reply, including
                    // replies to calls that were cache hits.
                    AdCacheUtil.savePositionCache(activity.getApplicationContext(), data, id);
                } else {
                    // A non-1 code is reported only when no cached load was started; on a cache
                    // hit the error is dropped and the old cache is kept.
                    if (TextUtils.isEmpty(cachedAd)) {
                        String msg = ValueUtil.toStr(map.get("msg"));
                        if (interactionCallback != null)
                            interactionCallback.onFail(msg);
                        if (rewardVideoCallback != null)
                            rewardVideoCallback.onFail(msg);
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                if (TextUtils.isEmpty(cachedAd)) {
                    if (interactionCallback != null)
                        interactionCallback.onFail(NetworkConstants.FAIL_PREFIX + msg);
                    if (rewardVideoCallback != null)
                        rewardVideoCallback.onFail(NetworkConstants.FAIL_PREFIX + msg);
                }
                // Any failure code other than -1 empties this id's cache, so the next call starts
                // no cached load and waits for the network; code -1 keeps the cache.
                if (code != -1) {
                    AdCacheUtil.savePositionCache(activity.getApplicationContext(), "", id);
                }
            }
        }, "/sets/v15/position?positionId=" + id + "&os=1" + "&channelNum=" + "" + "&channelVersion=" + "" + "&imei=" + DeviceId.getImei(activity));
    }

    /**
     * A second call within 3000 ms of an earlier one that passed the check fails at once with a
     * frequency message. The callback must be non-null, because it is called on that rejection.
     */
    public static void loadInteraction(String id, Activity activity, TbManager.InteractionCallback callback) {
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "loadInteraction");
        if (interactionBusy) {
            callback.onFail("请求频率过快");
            return;
        }
        // The handler is re-created on the main looper if it was set to null, since the flag
        // release below depends on it.
        if (null == TbManager.mainHandler) {
            TbManager.mainHandler = new Handler(Looper.getMainLooper());
        }
        TbManager.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                interactionBusy = false;
            }
        }, 3000);
        interactionBusy = true;
        loadAd(id, "", activity, callback, null);
    }

    /**
     * The busy flag is set before the userID checks, so a rejected userID still blocks reward
     * loads for 3000 ms. A valid userID has 1 to 32 characters; a 33-character id, for example,
     * fails with a callback message and a toast.
     */
    public static void loadRewardVideo(String id, String userID, Activity activity, TbManager.RewardVideoCallback callback) {
        Log.d(TagConstants.TAG, "___" + Process.myPid() + "___" + "loadRewardVideo");
        if (rewardBusy) {
            callback.onFail("请求频率过快");
            return;
        }
        if (null == TbManager.mainHandler) {
            TbManager.mainHandler = new Handler(Looper.getMainLooper());
        }
        TbManager.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rewardBusy = false;
            }
        }, 3000);
        rewardBusy = true;
        if (TextUtils.isEmpty(userID)) {
            callback.onFail("userID不能为空");
            Toast.makeText(activity, "userID不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (userID.length() > 32) {
            callback.onFail("userID长度不能大于32位");
            Toast.makeText(activity, "userID长度不能大于32位", Toast.LENGTH_SHORT).show();
            return;
        }
        // Passing null for the interaction callback makes loadAd run only the rewarded-video
        // branches.
        loadAd(id, userID, activity, null, callback);
    }

}
