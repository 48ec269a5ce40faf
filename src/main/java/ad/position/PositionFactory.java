/*
 * Turns configured ad positions into platform loader objects and drives the bidding and
 * price-waterfall flow around them. generate returns a new loader for a platform result and scene,
 * while generateAd makes the same choice for a queued position and immediately calls load on it.
 * BiddingTask and GenerateTask reach generateAd through TbManager.mainHandler, so the loads they
 * start begin on the main looper. handleValuationPrice walks positions priced above a floor in
 * descending price order, at most getMaxConcurrent per call, and ends by showing the best loader
 * or finishing the bid exactly once. Frequency caps and back-flow counters are kept per code id in
 * AdCacheUtil storage.
 */
package ad.position;

import ad.splash.BannerAdLoader;
import ad.splash.CsjDrawFeedAdapter;
import ad.splash.CsjFeedAdapter;
import ad.splash.InterstitialLoader;
import ad.splash.RewardVideoLoader;
import ad.splash.SplashAdLoader;
import ads.feed.DrawFeedAd;
import ads.feed.GdtBannerAdapter;
import ads.feed.GdtFeedAdapter;
import ads.feed.GdtInterstitialAdapter;
import ads.feed.GdtNativeLoader;
import ads.feed.GdtRewardVideoAdapter;
import ads.feed.GdtSplashAdapter;
import app.ad.OctopusGroupInterstitialAdapter;
import app.ad.OctopusRewardVideo;
import app.ad.OctopusSplash;
import app.log.AdEventListener;
import app.log.AdViewHolder;
import app.log.TagConstants;
import app.qb.manager.QbManagerHolder;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import ad.tb.TbManager;

import splash.BeiZiFeedAdapter;
import beizi.feed.BeiZiSplashAdapter;

import ks.KsDrawFeedAdapter;
import ks.KsFeedAdapter;
import ks.KsInterstitialAdapter;
import ks.KsRewardVideoAdapter;
import ks.KsSplashAdapter;

import mintegral.MintegralBannerAdapter;
import mintegral.MintegralInterstitialAdapter;
import mintegral.MintegralRewardVideoAdapter;
import mintegral.MintegralSplashAdapter;

import com.tb.mob.R;

import octopus.OctopusInterstitialAdapter;
import octopus.OctopusRewardVideoAdapter;
import octopus.OctopusSplashAdapter;

import json.JsonUtil;

import sigmob.SigMobInterstitialAdapter;
import sigmob.SigMobRewardVideoAdapter;
import sigmob.SigMobSplashAdapter;

import sigmobbid.SigMobBidInterstitialAdapter;
import sigmobbid.SigMobBidRewardVideoAdapter;
import sigmobbid.SigMobBidSplashAdapter;

import ym.YmInterstitialAdapter;
import ym.YmRewardVideoAdapter;
import ym.YmSplashAdapter;

import yout.YouTubeInterstitialAdapter;
import yout.YouTubeRewardVideoAdapter;
import yout.YouTubeSplashAdapter;

import qb.QbInterstitialAdapter;
import qb.QbRewardVideoAdapter;
import qb.QbSplashAdapter;

import util.AdCacheUtil;
import util.AdImageUtils;
import util.DeviceId;
import util.PermissionChecker;

import dialog.AdCloseDialog;

import model.InteractionConfig;
import model.RewardAdRequest;

import result.AdResult;
import adtype.AdScene;

import value.ValueUtil;

import model.AdAppConfig;
import model.AdPosition;
import model.AdRequest;

import inmobi.InMobiInterstitialAdapter;
import inmobi.InMobiRewardVideoAdapter;
import inmobi.InMobiSplashAdapter;

import topon.TopOnBannerAdapter;
import topon.TopOnInterstitialAdapter;
import topon.TopOnRewardVideoAdapter;
import topon.TopOnSplashAdapter;

import baidu.BdInterstitialAdapter;
import baidu.BdRewardVideoAdapter;
import baidu.BdSplashAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class PositionFactory {
    public static final List<AdViewHolder> pendingEntries = new ArrayList<>();

    public static boolean initialized = false;
    /**
     * Set to true when the close dialog's button is pressed or its feed fails; this class only
     * ever sets it to true.
     */
    public static boolean userClosed = false;

    /**
     * Scales total by the request's percent and truncates toward zero: total 250 at 30 percent
     * gives 75, and total 10 at 33 percent gives 3.3, then 3. A null request or a total of -1
     * yields 0.
     */
    public static int percentOf(int total, AdRequest request) {
        if (request == null || total == -1) {
            return 0;
        }
        return (int) ((total * request.getPercent()) / 100.0f);
    }

    /**
     * Uses the position's own price when it is positive and the fallback otherwise, so a price of
     * 0 with fallback 15 gives 15.
     */
    public static int priceOrDefault(int fallback, AdRequest request, AdPosition position) {
        return position.getPrice() > 0 ? position.getPrice() : fallback;
    }

    // Stored limit format: maxCount_intervalMs_windowStart_remaining
    public static int checkFrequencyLimit(Activity activity, AdPosition adPosition, Date now) {
        // Returns -1 when a show is allowed, recording one use, 0 when maxCount is 0, or the whole
        // seconds left in the current window once its uses are spent. A maxCount of -1 or a
        // non-positive interval means no cap, so -1 comes back without reading or writing storage.
        int maxCount = adPosition.getMaxCount();
        int intervalSec = adPosition.getIntervalSeconds();
        int dayLimit = adPosition.getLimitDays();
        if (maxCount == -1) {
            return -1;
        }
        if (maxCount == 0) {
            return 0;
        }
        if (intervalSec <= 0) {
            return -1;
        }
        // The stored record is split on underscores and must have at least four fields, as the
        // reset value -1_0_0_-1 does. Only field 2, the window start in ms, and field 3, the uses
        // left, are read; count and interval come from the position on every call.
        String saveLimit = AdCacheUtil.readSaveLimit(activity.getApplicationContext(), adPosition.getCodeId());
        String[] parts = saveLimit.split("_");
        long intervalMs = intervalSec * 1000L;
        // A start of 0, as in the reset record, means no window has begun yet, so the window is
        // taken to start now.
        long windowStart = ValueUtil.parseLong(parts[2], 0L);
        if (windowStart == 0L) {
            windowStart = now.getTime();
        }
        // Formatting an instant as date and time and parsing back only its date part truncates it
        // to local midnight in the default time zone, so the difference below counts calendar days
        // rather than 24-hour spans.
        SimpleDateFormat timeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dayFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date startDay = null;
        Date currentDay = null;
        try {
            startDay = dayFmt.parse(timeFmt.format(windowStart));
            currentDay = dayFmt.parse(timeFmt.format(now.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Once the window start lies dayLimit or more calendar days back, the record is reset and
        // the method runs again. The reset start is 0, so the rerun begins a window today, sees a
        // gap of 0 days and cannot recurse further. Example: dayLimit 1, window start yesterday at
        // 23:50 and now 00:10 give a gap of 1 and a reset.
        if (startDay != null && currentDay != null
                && dayLimit > 0 && ((currentDay.getTime() - startDay.getTime()) / 86400000L) >= dayLimit) {
            AdCacheUtil.writeSaveLimit(activity.getApplicationContext(), adPosition.getCodeId(), "-1_0_0_-1");
            return checkFrequencyLimit(activity, adPosition, now);
        }
        // A uses-left field of -1, as in the reset record, stands for the full maxCount.
        int remaining = ValueUtil.toInt(parts[3], -1);
        if (remaining == -1) {
            remaining = maxCount;
        }
        // Inside the window a use is allowed while any remain; with none left the caller gets the
        // seconds to the window's end. Example: maxCount 3, interval 60 s, start 1000000 ms, now
        // 1030000 ms and 0 left give (1060000 - 1030000) / 1000 = 30.
        if (windowStart + intervalMs - now.getTime() > 0L) {
            if (remaining <= 0) {
                return (int) ((windowStart + intervalMs - now.getTime()) / 1000L);
            }
        } else {
            // Past the window's end a fresh window starts now with the full count, whatever was
            // left in the old one.
            windowStart = now.getTime();
            remaining = maxCount;
        }
        // The use is recorded by storing remaining minus one. Continuing the example at now
        // 1070000 ms, the window is over, so 3_60000_1070000_2 is written and -1 returned.
        String saveCount = maxCount + "_" + intervalMs + "_" + windowStart + "_" + (remaining - 1);
        AdCacheUtil.writeSaveLimit(activity.getApplicationContext(), adPosition.getCodeId(), saveCount);
        return -1;
    }

    // Same as checkFrequencyLimit, but the new limit is handed back under "saveLimit" instead of being stored
    public static int checkFrequencyLimitWithMap(Activity activity, AdPosition adPosition, Date now, Map<String, Object> extras) {
        // Count and interval come from the map-specific getters, while the day limit is the shared
        // getLimitDays. The record is read from the alternate store that persistSaveLimit writes,
        // and the return codes match checkFrequencyLimit.
        int maxCount = adPosition.getMapMaxCount();
        int intervalSec = adPosition.getMapIntervalSeconds();
        int dayLimit = adPosition.getLimitDays();
        if (maxCount == -1) {
            return -1;
        }
        if (maxCount == 0) {
            return 0;
        }
        if (intervalSec <= 0) {
            return -1;
        }
        String saveLimit = AdCacheUtil.readSaveLimitAlt(activity.getApplicationContext(), adPosition.getCodeId());
        String[] parts = saveLimit.split("_");
        long intervalMs = intervalSec * 1000L;
        long windowStart = ValueUtil.parseLong(parts[2], 0L);
        if (windowStart == 0L) {
            windowStart = now.getTime();
        }
        SimpleDateFormat timeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dayFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date startDay = null;
        Date currentDay = null;
        try {
            startDay = dayFmt.parse(timeFmt.format(windowStart));
            currentDay = dayFmt.parse(timeFmt.format(now.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (startDay != null && currentDay != null
                && dayLimit > 0 && ((currentDay.getTime() - startDay.getTime()) / 86400000L) >= dayLimit) {
            // Unlike the use count, the day-limit reset is written to the alternate store at once
            // instead of being passed back through extras.
            AdCacheUtil.writeSaveLimitAlt(activity.getApplicationContext(), adPosition.getCodeId(), "-1_0_0_-1");
            return checkFrequencyLimitWithMap(activity, adPosition, now, extras);
        }
        int remaining = ValueUtil.toInt(parts[3], -1);
        if (remaining == -1) {
            remaining = maxCount;
        }
        // The window arithmetic matches checkFrequencyLimit: with uses left inside the window, or
        // once the window has expired, the code falls through to build a record with one use
        // fewer.
        if (windowStart + intervalMs - now.getTime() > 0L) {
            if (remaining <= 0) {
                return (int) ((windowStart + intervalMs - now.getTime()) / 1000L);
            }
        } else {
            windowStart = now.getTime();
            remaining = maxCount;
        }
        String saveCount = maxCount + "_" + intervalMs + "_" + windowStart + "_" + (remaining - 1);
        // The new record is only placed in extras. Until persistSaveLimit stores it, a second call
        // reads the old record and grants the same use again.
        extras.put("saveLimit", saveCount);
        return -1;
    }

    /**
     * Adds the loader to the request's cache list when cacheMode is 1 and to its display list when
     * displayMode is 1. Both can apply, so one loader may sit in both lists; the position is
     * returned unchanged.
     */
    public static AdPosition registerPosition(AdRequest request, AdPosition position, AdLoader loader) {
        if (request.getCacheMode() == 1) {
            request.getCacheList().add(loader);
        }
        if (request.getDisplayMode() == 1) {
            request.getDisplayList().add(loader);
        }
        return position;
    }

    /**
     * Returns a new, not yet loaded adapter for the given result and the position's scene. It
     * returns null when that platform's permission check fails or the platform has no adapter for
     * the scene.
     */
    public static AdLoader generate(Activity activity, AdResult adResult, AdPosition position) {
        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___PositionFactory_generate");
        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___PositionFactory_generate___codeId=" + position.getCodeId());
        // The executor and main handler are shared statics on TbManager, created lazily here as in
        // startBidding and handleValuationPrice, because the queued tasks dereference them.
        if (TbManager.executor == null) {
            TbManager.executor = Executors.newScheduledThreadPool(18);
        }
        if (TbManager.mainHandler == null) {
            TbManager.mainHandler = new Handler(Looper.getMainLooper());
        }
        AdAppConfig appConfig = new AdAppConfig();
        // A stored reInit flag of 1 for this platform id makes the matching branch initialise that
        // platform's SDK again with this id before the adapter is built. This method only reads
        // the flag.
        int reInit = AdCacheUtil.readReInitFlag(activity.getApplicationContext(), position.getPlatformId());
        appConfig.setReInit(reInit);
        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___PositionFactory_generate___reInit=" + reInit);
        AdScene adScene = position.getAdScene();
        // Branches are tested in order and return from inside. A scene the matched platform lacks
        // falls through the remaining branches, which test other results, to the final null.
        if (AdResult.TYPE_CSJ == adResult) {
            if (PermissionChecker.check(activity, PermissionChecker.CSJ)) {
                if (reInit == 1 && !TextUtils.isEmpty(position.getPlatformId())) {
                    appConfig.setPlatformId(position.getPlatformId());
                    QbManagerHolder.initCsjWithoutCallback(activity.getApplicationContext(), appConfig, TbManager.config);
                }
                if (AdScene.TYPE_splash == adScene) {
                    return new SplashAdLoader();
                }
                if (AdScene.TYPE_interaction == adScene) {
                    return new InterstitialLoader();
                }
                if (AdScene.TYPE_banner == adScene) {
                    return new BannerAdLoader();
                }
                if (AdScene.TYPE_Feed == adScene) {
                    return new CsjFeedAdapter();
                }
                if (AdScene.TYPE_rewardVideo == adScene) {
                    return new RewardVideoLoader();
                }
                if (AdScene.TYPE_drawFeed == adScene) {
                    return new CsjDrawFeedAdapter();
                }
            } else {
                return null;
            }
        }
        if (AdResult.TYPE_GDT == adResult || AdResult.TYPE_GDT2 == adResult) {
            if (PermissionChecker.check(activity, PermissionChecker.GDT)) {
                // Set as soon as the permission check passes, even if the scene then matches
                // nothing; showCloseDialog's close button sets the same flag back to false.
                AdCacheUtil.setFlag(activity, true);
                if (reInit == 1 && !TextUtils.isEmpty(position.getPlatformId())) {
                    appConfig.setPlatformId(position.getPlatformId());
                    // Reinit needs the bundle id for this platform id. The stored config JSON's
                    // appThirdMap is scanned, and if several entries have an equal
                    // thirdPlatformId, the one met last in map iteration wins. An empty string is
                    // passed when none matches.
                    String configJson = AdCacheUtil.getConfig(activity.getApplicationContext());
                    String bundleId = "";
                    Map<String, Object> parsed = JsonUtil.fromJson(configJson, Map.class);
                    Map<String, Object> appThirdMap = ValueUtil.toMap(parsed.get("appThirdMap"), new HashMap());
                    // Find the bundle id configured for this third-party platform id
                    Iterator<String> it = appThirdMap.keySet().iterator();
                    while (it.hasNext()) {
                        Map<String, Object> thirdApp = ValueUtil.toMap(appThirdMap.get(it.next()), new HashMap());
                        String thirdPlatformId = ValueUtil.toStr(thirdApp.get("thirdPlatformId"));
                        String entryBundleId = ValueUtil.toStr(thirdApp.get("bundleId"));
                        if (position.getPlatformId().equals(thirdPlatformId)) {
                            bundleId = entryBundleId;
                        }
                    }
                    QbManagerHolder.initGdt(activity.getApplicationContext(), appConfig, bundleId);
                }
                if (AdScene.TYPE_splash == adScene) {
                    // Every adapter in this branch gets 6 for TYPE_GDT2 and 2 otherwise, so both
                    // results share one set of adapter classes.
                    return new GdtSplashAdapter(AdResult.TYPE_GDT2 == adResult ? 6 : 2);
                }
                if (AdScene.TYPE_interaction == adScene) {
                    return new GdtInterstitialAdapter(AdResult.TYPE_GDT2 == adResult ? 6 : 2);
                }
                if (AdScene.TYPE_banner == adScene) {
                    return new GdtBannerAdapter(AdResult.TYPE_GDT2 == adResult ? 6 : 2);
                }
                if (AdScene.TYPE_Feed == adScene) {
                    return new GdtFeedAdapter(AdResult.TYPE_GDT2 == adResult ? 6 : 2);
                }
                if (AdScene.TYPE_rewardVideo == adScene) {
                    return new GdtRewardVideoAdapter(AdResult.TYPE_GDT2 == adResult ? 6 : 2);
                }
                if (AdScene.TYPE_drawFeed == adScene) {
                    return new DrawFeedAd(AdResult.TYPE_GDT2 == adResult ? 6 : 2);
                }
                if (AdScene.TYPE_native == adScene) {
                    return new GdtNativeLoader(AdResult.TYPE_GDT2 == adResult ? 6 : 2);
                }
            } else {
                return null;
            }
        }
        // This branch tests permission first and returns null on failure. Its reinit also passes
        // the result's own app id along with the shared config.
        if (AdResult.TYPE_KS == adResult || AdResult.TYPE_KS2 == adResult) {
            if (!PermissionChecker.check(activity, PermissionChecker.KS)) {
                return null;
            }
            if (reInit == 1 && !TextUtils.isEmpty(position.getPlatformId())) {
                appConfig.setPlatformId(position.getPlatformId());
                QbManagerHolder.initKuaishou(activity.getApplicationContext(), appConfig, adResult.getAppId(), TbManager.config);
            }
            if (AdScene.TYPE_splash == adScene) {
                return new KsSplashAdapter();
            }
            if (AdScene.TYPE_interaction == adScene) {
                return new KsInterstitialAdapter();
            }
            if (AdScene.TYPE_Feed == adScene) {
                return new KsFeedAdapter();
            }
            if (AdScene.TYPE_rewardVideo == adScene) {
                return new KsRewardVideoAdapter();
            }
            if (AdScene.TYPE_drawFeed == adScene) {
                return new KsDrawFeedAdapter();
            }
        }
        if (AdResult.TYPE_BD == adResult) {
            if (PermissionChecker.check(activity, PermissionChecker.BD)) {
                if (reInit == 1 && !TextUtils.isEmpty(position.getPlatformId())) {
                    appConfig.setPlatformId(position.getPlatformId());
                    QbManagerHolder.initBaidu(activity.getApplicationContext(), appConfig);
                }
                if (AdScene.TYPE_splash == adScene) {
                    return new BdSplashAdapter();
                }
                if (AdScene.TYPE_rewardVideo == adScene) {
                    return new BdRewardVideoAdapter();
                }
                if (AdScene.TYPE_interaction == adScene) {
                    return new BdInterstitialAdapter();
                }
            } else {
                return null;
            }
        }
        if (AdResult.TYPE_SigMob == adResult) {
            if (PermissionChecker.check(activity, PermissionChecker.SIGMOB)) {
                if (reInit == 1 && !TextUtils.isEmpty(position.getPlatformId())) {
                    appConfig.setPlatformId(position.getPlatformId());
                    QbManagerHolder.initSigmob(activity.getApplicationContext(), appConfig);
                }
                if (AdScene.TYPE_splash == adScene) {
                    return new SigMobSplashAdapter();
                }
                if (AdScene.TYPE_rewardVideo == adScene) {
                    return new SigMobRewardVideoAdapter();
                }
                if (AdScene.TYPE_interaction == adScene) {
                    return new SigMobInterstitialAdapter();
                }
            } else {
                return null;
            }
        }
        if (AdResult.TYPE_Mintegral == adResult) {
            if (PermissionChecker.check(activity, PermissionChecker.MINTEGRAL)) {
                if (reInit == 1 && !TextUtils.isEmpty(position.getPlatformId())) {
                    appConfig.setPlatformId(position.getPlatformId());
                    QbManagerHolder.initMintegral(activity.getApplicationContext(), appConfig);
                }
                if (AdScene.TYPE_splash == adScene) {
                    return new MintegralSplashAdapter();
                }
                if (AdScene.TYPE_interaction == adScene) {
                    return new MintegralInterstitialAdapter();
                }
                if (AdScene.TYPE_rewardVideo == adScene) {
                    return new MintegralRewardVideoAdapter();
                }
                if (AdScene.TYPE_banner == adScene) {
                    return new MintegralBannerAdapter();
                }
            } else {
                return null;
            }
        }
        // This branch and most of those after it do no reinit; only the permission check gates the
        // adapter.
        if (AdResult.TYPE_Ym == adResult || AdResult.TYPE_YmNovel == adResult) {
            if (PermissionChecker.check(activity, PermissionChecker.YM)) {
                if (AdScene.TYPE_splash == adScene) {
                    return new YmSplashAdapter();
                }
                if (AdScene.TYPE_interaction == adScene) {
                    return new YmInterstitialAdapter();
                }
                if (AdScene.TYPE_rewardVideo == adScene) {
                    return new YmRewardVideoAdapter();
                }
            } else {
                return null;
            }
        }
        if (AdResult.TYPE_BeiZi == adResult) {
            if (PermissionChecker.check(activity, PermissionChecker.BEIZI)) {
                if (AdScene.TYPE_splash == adScene) {
                    return new BeiZiSplashAdapter();
                }
                if (AdScene.TYPE_Feed == adScene) {
                    return new BeiZiFeedAdapter();
                }
            } else {
                return null;
            }
        }
        if (AdResult.TYPE_InMobi == adResult) {
            if (PermissionChecker.check(activity, PermissionChecker.INMOBI)) {
                if (AdScene.TYPE_splash == adScene) {
                    return new InMobiSplashAdapter();
                }
                if (AdScene.TYPE_interaction == adScene) {
                    return new InMobiInterstitialAdapter();
                }
                if (AdScene.TYPE_rewardVideo == adScene) {
                    return new InMobiRewardVideoAdapter();
                }
            } else {
                return null;
            }
        }
        if (AdResult.TYPE_Octopus == adResult) {
            if (PermissionChecker.check(activity, PermissionChecker.OCTOPUS)) {
                if (AdScene.TYPE_splash == adScene) {
                    return new OctopusSplashAdapter();
                }
                if (AdScene.TYPE_interaction == adScene) {
                    return new OctopusInterstitialAdapter();
                }
                if (AdScene.TYPE_rewardVideo == adScene) {
                    return new OctopusRewardVideoAdapter();
                }
            } else {
                return null;
            }
        }
        if (AdResult.TYPE_OctopusGroup == adResult) {
            if (PermissionChecker.check(activity, PermissionChecker.OCTOPUS_GROUP)) {
                if (AdScene.TYPE_splash == adScene) {
                    return new OctopusSplash();
                }
                if (AdScene.TYPE_interaction == adScene) {
                    return new OctopusGroupInterstitialAdapter();
                }
                if (AdScene.TYPE_rewardVideo == adScene) {
                    return new OctopusRewardVideo();
                }
            } else {
                return null;
            }
        }
        if (AdResult.TYPE_YouT == adResult) {
            if (PermissionChecker.check(activity, PermissionChecker.YOUTUBE)) {
                if (AdScene.TYPE_splash == adScene) {
                    return new YouTubeSplashAdapter();
                }
                if (AdScene.TYPE_interaction == adScene) {
                    return new YouTubeInterstitialAdapter();
                }
                if (AdScene.TYPE_rewardVideo == adScene) {
                    return new YouTubeRewardVideoAdapter();
                }
            } else {
                return null;
            }
        }
        if (AdResult.TYPE_TopOnSDK == adResult) {
            if (PermissionChecker.check(activity, PermissionChecker.TOPON)) {
                if (reInit == 1 && !TextUtils.isEmpty(position.getPlatformId())) {
                    appConfig.setPlatformId(position.getPlatformId());
                    QbManagerHolder.initTopOnSdk(activity.getApplicationContext(), appConfig, TbManager.config);
                }
                if (AdScene.TYPE_splash == adScene) {
                    return new TopOnSplashAdapter();
                }
                if (AdScene.TYPE_interaction == adScene) {
                    return new TopOnInterstitialAdapter();
                }
                if (AdScene.TYPE_banner == adScene) {
                    return new TopOnBannerAdapter();
                }
                if (AdScene.TYPE_rewardVideo == adScene) {
                    return new TopOnRewardVideoAdapter();
                }
            } else {
                return null;
            }
        }
        if (AdResult.TYPE_QB == adResult) {
            if (PermissionChecker.check(activity, PermissionChecker.QB)) {
                if (AdScene.TYPE_splash == adScene) {
                    return new QbSplashAdapter();
                }
                if (AdScene.TYPE_interaction == adScene) {
                    return new QbInterstitialAdapter();
                }
                if (AdScene.TYPE_rewardVideo == adScene) {
                    return new QbRewardVideoAdapter();
                }
            } else {
                return null;
            }
        }
        // This last branch has no permission check and no reinit step, so its adapters are built
        // whatever the activity's permissions.
        if (AdResult.TYPE_SigMobBid == adResult) {
            if (AdScene.TYPE_splash == adScene) {
                return new SigMobBidSplashAdapter();
            }
            if (AdScene.TYPE_interaction == adScene) {
                return new SigMobBidInterstitialAdapter();
            }
            if (AdScene.TYPE_rewardVideo == adScene) {
                return new SigMobBidRewardVideoAdapter();
            }
        }
        // Reached when no branch returned: an unknown result, or a scene the matched platform has
        // no adapter for.
        return null;
    }

    /**
     * Prepares the close dialog and wires feed events to the request's interaction callback. The
     * dialog is not shown here; it is stored on the request together with the container, the close
     * view and a feed callback.
     */
    public static void showCloseDialog(int orientation, Activity activity, AdRequest request) {
        View view;
        // Orientation 1 selects layout d and any other value selects layout c; both must contain
        // views with ids P and O.
        if (orientation == 1) {
            view = LayoutInflater.from(activity).inflate(R.layout.d, null);
        } else {
            view = LayoutInflater.from(activity).inflate(R.layout.c, null);
        }
        // P is stored as the request's container and O as its close view.
        FrameLayout content = view.findViewById(R.id.P);
        View close = view.findViewById(R.id.O);
        final AdCloseDialog dialog = new AdCloseDialog(activity, view, false, true);
        // Closing calls onDismiss before the back-flow check, so a back-flow ad may start loading
        // while this dialog is still up. The dialog is dismissed only while the activity is alive,
        // because dismissing a dialog whose activity has been destroyed can throw.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PositionFactory.userClosed = true;
                request.getInteractionCallback().onDismiss();
                PositionFactory.handleBackFlow(request.getBackFlow(), activity);
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    dialog.dismiss();
                }
                AdCacheUtil.setFlag(activity, false);
            }
        });
        request.setContainer(content);
        // Click and exposure go straight to the interaction callback. onFail also sets userClosed
        // and dismisses the dialog under the same activity check, while onClose does nothing and
        // leaves closing to the button.
        request.setFeedCallback(new TbManager.FeedCallback() {
            @Override
            public void onClick() {
                request.getInteractionCallback().onClick();
            }

            @Override
            public void onExposure(int code) {
                request.getInteractionCallback().onExposure(code);
            }

            @Override
            public void onFail(String msg) {
                PositionFactory.userClosed = true;
                request.getInteractionCallback().onFail(msg);
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onClose() {
            }
        });
        request.setDialog(dialog);
        request.setCloseView(close);
    }

    /**
     * Counts closes per back-flow id in persistent storage and, on each qualifying close, loads
     * one extra ad whose callbacks ignore every result. Null or empty extras, or an empty id,
     * leave the counter untouched.
     */
    public static void handleBackFlow(Map<String, Object> extras, Activity activity) {
        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___PositionFactory_backFlowSet");
        if (extras == null) {
            return;
        }
        if (extras.isEmpty()) {
            return;
        }
        String id = ValueUtil.toStr(extras.get("id"));
        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___PositionFactory_backFlowSet___id=" + id);
        if (id.isEmpty()) {
            return;
        }
        // Only every (backflowInterval + 1)-th close triggers a back-flow ad
        int interval = ValueUtil.toInt(extras.get("backflowInterval"), 0) + 1;
        // Example: backflowInterval 2 gives an interval of 3. Stored counts 0 and 1 advance to 1
        // and 2 without loading, count 2 advances to 3 and loads, and the next load comes at 6. A
        // missing backflowInterval gives an interval of 1, so every close loads.
        int count = AdCacheUtil.readBackFlowCount(activity.getApplicationContext(), id);
        int newCount = count + 1;
        if (newCount % interval != 0) {
            AdCacheUtil.writeBackFlowCount(activity.getApplicationContext(), newCount, id);
            return;
        }
        // The count is written before loading, so a load that then fails still uses up this turn.
        AdCacheUtil.writeBackFlowCount(activity.getApplicationContext(), newCount, id);
        // Only type 3, an interstitial of width 450, and type 6, a vertical reward video, load
        // anything; any other type has still advanced the counter.
        int type = ValueUtil.toInt(extras.get("type"));
        // The whole extras map travels as JSON, together with a request id obtained from
        // AdImageUtils for this activity and id.
        String json = JsonUtil.toJson(extras);
        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___PositionFactory_backFlowSet==" + json);
        String requestId = AdImageUtils.getRequestId(activity, id);
        if (type == 3) {
            InteractionConfig config = new InteractionConfig.InterstitialAdRequestBuilder().codeId(id).width(450).build();
            // The callbacks are empty, so the back-flow ad's clicks, dismissals and failures reach
            // no one.
            QbManagerHolder.loadInteraction(json, requestId, config, activity, new TbManager.InteractionCallback() {
                @Override
                public void onFail(String msg) {
                }

                @Override
                public void onClick() {
                }

                @Override
                public void onDismiss() {
                }

                @Override
                public void onExposure(int code) {
                }

                @Override
                public void onVideoReady() {
                }

                @Override
                public void onVideoComplete() {
                }

                @Override
                public void onAdStatus(Integer code, String msg) {
                }
            });
        } else if (type == 6) {
            String userId = DeviceId.getDeviceId(activity);
            // An id longer than 32 characters keeps its first 32, the most a user id may have.
            if (userId.length() > 32) {
                userId = userId.substring(0, 32);
            }
            // The reward request uses the back-flow id as its code id and the device-derived id as
            // its user id. Reward, close and skip events are dropped by the empty callback below.
            RewardAdRequest rewardConfig = new RewardAdRequest.RewardAdRequestBuilder().codeId(id).userId(userId).orientation(TbManager.VideoOrientation.VIDEO_VERTICAL).build();
            QbManagerHolder.loadRewardVideo(json, requestId, rewardConfig, activity, new TbManager.RewardVideoCallback() {
                @Override
                public void onReward(String rewardName, int rewardAmount) {
                }

                @Override
                public void onFail(String msg) {
                }

                @Override
                public void onClose() {
                }

                @Override
                public void onClick() {
                }

                @Override
                public void onSkippedVideo() {
                }

                @Override
                public void onAdStatus(Integer code, String msg) {
                }

                @Override
                public void onRewardVerify() {
                }

                @Override
                public void onAdEvent(AdEventListener listener) {
                }
            });
        }
    }

    /**
     * Commits the record that checkFrequencyLimitWithMap left under saveLimit to the alternate
     * store for this code id. With null or empty extras, or no such entry, nothing is written and
     * the earlier check costs no use.
     */
    public static void persistSaveLimit(Map<String, Object> extras, Activity activity, AdPosition position) {
        if (extras == null || extras.isEmpty()) {
            return;
        }
        String saveLimit = ValueUtil.toStr(extras.get("saveLimit"));
        if (TextUtils.isEmpty(saveLimit)) {
            return;
        }
        AdCacheUtil.writeSaveLimitAlt(activity.getApplicationContext(), position.getCodeId(), saveLimit);
    }

    /**
     * Dispatches all bidding positions at once, each as its own BiddingTask on the executor. Each
     * task only hops to the main handler, so the loads start on the main looper in whatever order
     * the pool runs the tasks.
     */
    public static void startBidding(AdRequest request) {
        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___PositionFactory_bidding");
        if (TbManager.executor == null) {
            TbManager.executor = Executors.newScheduledThreadPool(18);
        }
        if (TbManager.mainHandler == null) {
            TbManager.mainHandler = new Handler(Looper.getMainLooper());
        }
        // The list must be non-null; an empty list dispatches nothing.
        List<AdPosition> positions = request.getBiddingPositions();
        for (int i = 0; i < positions.size(); i++) {
            AdPosition position = positions.get(i);
            TbManager.executor.execute(new BiddingTask(request, position));
        }
    }

    /**
     * Returns true with probability percent/100: the draw (int)(random * 100) + 1 is uniform over
     * 1 to 100, so percent 30 hits on draws 1 to 30. Percent 0 or below never hits, values above
     * 100 always hit, and 100 returns at once without a draw.
     */
    public static boolean randomHit(int percent) {
        if (percent == 100) {
            return true;
        }
        return percent >= (int) (Math.random() * 100.0) + 1;
    }

    /**
     * Each call either starts new position loads or, when none can start, finishes the request
     * once.
     */
    public static void handleValuationPrice(AdRequest request) {
        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___PositionFactory_bidding_valuationPrice");
        List<AdPosition> positions = request.getValuationPositions();
        // When a valuation list is present, each call loads only its first position not yet
        // requested, directly on the calling thread, and returns. The price waterfall below is
        // skipped for such a request, even after every valuation position has been tried.
        if (null != positions) {
            AdPosition toLoad = null;
            for (int i = 0; i < positions.size(); i++) {
                AdPosition position = positions.get(i);
                if (toLoad == null && !position.isRequested()) {
                    position.setRequested(true);
                    toLoad = position;
                }
            }
            if (toLoad != null) {
                generateAd(request, toLoad);
                return;
            }
            return;
        }
        if (TbManager.executor == null) {
            TbManager.executor = Executors.newScheduledThreadPool(18);
        }
        if (TbManager.mainHandler == null) {
            TbManager.mainHandler = new Handler(Looper.getMainLooper());
        }
        // The candidate list is rebuilt from getAllPositions on every call, so the floor follows
        // the latest best loader.
        List<AdPosition> allPositions = request.getAllPositions();
        List<AdPosition> sorted = new ArrayList<>();
        // Only positions priced above the current best (or the default price) are tried
        int floor = 0;
        // Example: a best loader with eCPM 40 sets the floor to 40. With no best loader and a
        // default price of 25 the floor is 25, and with neither it is 0, so any position with a
        // positive price qualifies.
        if (request.getBestLoader() != null) {
            floor = request.getBestLoader().getEcpm();
        } else {
            if (request.getDefaultPrice() > 0) {
                floor = request.getDefaultPrice();
            }
        }
        // A position priced exactly at the floor is left out, because only strictly higher prices
        // beat it.
        for (AdPosition position : allPositions) {
            if (position.getPrice() > floor) {
                sorted.add(position);
            }
        }
        if (sorted.size() > 1) {
            // Highest price first: prices 80, 50, 30 and 10 with a floor of 20 leave 80, 50, 30 in
            // that order.
            Collections.sort(sorted, new Comparator<AdPosition>() {
                @Override
                public int compare(AdPosition a, AdPosition b) {
                    return b.getPrice() - a.getPrice();
                }
            });
        }
        request.setSortedPositions(sorted);
        if (sorted.size() > 0) {
            int concurrent = 0;
            // Starts at most getMaxConcurrent untried positions per call, in price order. Example:
            // a maximum of 2 over 80, 50, 30 starts 80 and 50, and a later call, with both marked
            // requested, starts 30. The cap counts only this call's starts, not loads still
            // running from earlier calls.
            for (int i = 0; i < sorted.size(); i++) {
                AdPosition position = sorted.get(i);
                if (!position.isRequested() && concurrent < request.getMaxConcurrent()) {
                    concurrent++;
                    position.setRequested(true);
                    TbManager.executor.execute(new GenerateTask(request, position));
                }
            }
            // Positions above the floor that were already tried and failed stay in the list, so
            // the waterfall only waits while this call has started one.
            if (concurrent > 0) {
                return;
            }
        }
        // No untried position beats the floor. The finished flag lets this branch run only once,
        // so this method never shows the best loader twice.
        if (request.isFinished()) {
            return;
        }
        request.setFinished(true);
        // The best loader is shown on the request's activity; without one, bidding is finished
        // through QbManagerHolder with 0.
        if (request.getBestLoader() != null) {
            request.getBestLoader().show(request.getActivity());
        } else {
            QbManagerHolder.finishBidding(request, 0);
        }
    }

    /**
     * Builds the adapter for the position's platform type and scene by the same rules as generate,
     * then calls load on it. It runs on whatever thread calls it: the task posts put it on the
     * main looper, while handleValuationPrice's valuation path calls it directly.
     */
    static void generateAd(AdRequest request, AdPosition position) {
        Activity activity = request.getActivity();
        // The position's platform type is mapped to a result constant. reInit is read per platform
        // id and triggers the same re-initialisation as in generate.
        AdResult adResult = AdResult.of(position.getPlatformType());
        AdAppConfig appConfig = new AdAppConfig();
        int reInit = AdCacheUtil.readReInitFlag(activity.getApplicationContext(), position.getPlatformId());
        appConfig.setReInit(reInit);
        Log.d(TagConstants.tbManagerHolderPosition, "___" + Process.myPid() + "___PositionFactory_generate___reInit=" + reInit);
        AdScene adScene = position.getAdScene();
        // Unlike generate, the branches assign instead of returning; each tests a different result
        // constant, so the single load call at the end serves every platform.
        AdLoader loader = null;
        // Here the permission check is part of the condition, so a denied platform skips its
        // branch instead of ending the method.
        if (AdResult.TYPE_CSJ == adResult && PermissionChecker.check(activity, PermissionChecker.CSJ)) {
            if (reInit == 1 && !TextUtils.isEmpty(position.getPlatformId())) {
                appConfig.setPlatformId(position.getPlatformId());
                QbManagerHolder.initCsjWithoutCallback(activity.getApplicationContext(), appConfig, TbManager.config);
            }
            if (AdScene.TYPE_splash == adScene) {
                loader = new SplashAdLoader();
            } else if (AdScene.TYPE_interaction == adScene) {
                loader = new InterstitialLoader();
            } else if (AdScene.TYPE_banner == adScene) {
                loader = new BannerAdLoader();
            } else if (AdScene.TYPE_Feed == adScene) {
                loader = new CsjFeedAdapter();
            } else if (AdScene.TYPE_rewardVideo == adScene) {
                loader = new RewardVideoLoader();
            } else if (AdScene.TYPE_drawFeed == adScene) {
                loader = new CsjDrawFeedAdapter();
            }
        }
        // The flag and the bundle-id lookup for reinit follow generate exactly.
        if (AdResult.TYPE_GDT == adResult || AdResult.TYPE_GDT2 == adResult) {
            if (PermissionChecker.check(activity, PermissionChecker.GDT)) {
                AdCacheUtil.setFlag(activity, true);
                if (reInit == 1 && !TextUtils.isEmpty(position.getPlatformId())) {
                    appConfig.setPlatformId(position.getPlatformId());
                    String configJson = AdCacheUtil.getConfig(activity.getApplicationContext());
                    String bundleId = "";
                    Map<String, Object> parsed = JsonUtil.fromJson(configJson, Map.class);
                    Map<String, Object> appThirdMap = ValueUtil.toMap(parsed.get("appThirdMap"), new HashMap());
                    // Find the bundle id configured for this third-party platform id
                    Iterator<String> it = appThirdMap.keySet().iterator();
                    while (it.hasNext()) {
                        Map<String, Object> thirdApp = ValueUtil.toMap(appThirdMap.get(it.next()), new HashMap());
                        String thirdPlatformId = ValueUtil.toStr(thirdApp.get("thirdPlatformId"));
                        String entryBundleId = ValueUtil.toStr(thirdApp.get("bundleId"));
                        if (position.getPlatformId().equals(thirdPlatformId)) {
                            bundleId = entryBundleId;
                        }
                    }
                    QbManagerHolder.initGdt(activity.getApplicationContext(), appConfig, bundleId);
                }
                if (AdScene.TYPE_splash == adScene) {
                    loader = new GdtSplashAdapter(AdResult.TYPE_GDT2 == adResult ? 6 : 2);
                } else if (AdScene.TYPE_interaction == adScene) {
                    loader = new GdtInterstitialAdapter(AdResult.TYPE_GDT2 == adResult ? 6 : 2);
                } else if (AdScene.TYPE_banner == adScene) {
                    loader = new GdtBannerAdapter(AdResult.TYPE_GDT2 == adResult ? 6 : 2);
                } else if (AdScene.TYPE_Feed == adScene) {
                    loader = new GdtFeedAdapter(AdResult.TYPE_GDT2 == adResult ? 6 : 2);
                } else if (AdScene.TYPE_rewardVideo == adScene) {
                    loader = new GdtRewardVideoAdapter(AdResult.TYPE_GDT2 == adResult ? 6 : 2);
                } else if (AdScene.TYPE_drawFeed == adScene) {
                    loader = new DrawFeedAd(AdResult.TYPE_GDT2 == adResult ? 6 : 2);
                } else if (AdScene.TYPE_native == adScene) {
                    loader = new GdtNativeLoader(AdResult.TYPE_GDT2 == adResult ? 6 : 2);
                }
            }
        }
        if ((AdResult.TYPE_KS == adResult || AdResult.TYPE_KS2 == adResult)
                && PermissionChecker.check(activity, PermissionChecker.KS)) {
            if (reInit == 1 && !TextUtils.isEmpty(position.getPlatformId())) {
                appConfig.setPlatformId(position.getPlatformId());
                QbManagerHolder.initKuaishou(activity.getApplicationContext(), appConfig, adResult.getAppId(), TbManager.config);
            }
            if (AdScene.TYPE_splash == adScene) {
                loader = new KsSplashAdapter();
            } else if (AdScene.TYPE_interaction == adScene) {
                loader = new KsInterstitialAdapter();
            } else if (AdScene.TYPE_Feed == adScene) {
                loader = new KsFeedAdapter();
            } else if (AdScene.TYPE_rewardVideo == adScene) {
                loader = new KsRewardVideoAdapter();
            } else if (AdScene.TYPE_drawFeed == adScene) {
                loader = new KsDrawFeedAdapter();
            }
        }
        if (AdResult.TYPE_BD == adResult && PermissionChecker.check(activity, PermissionChecker.BD)) {
            if (reInit == 1 && !TextUtils.isEmpty(position.getPlatformId())) {
                appConfig.setPlatformId(position.getPlatformId());
                QbManagerHolder.initBaidu(activity.getApplicationContext(), appConfig);
            }
            if (AdScene.TYPE_splash == adScene) {
                loader = new BdSplashAdapter();
            } else if (AdScene.TYPE_rewardVideo == adScene) {
                loader = new BdRewardVideoAdapter();
            } else if (AdScene.TYPE_interaction == adScene) {
                loader = new BdInterstitialAdapter();
            }
        }
        if (AdResult.TYPE_SigMob == adResult && PermissionChecker.check(activity, PermissionChecker.SIGMOB)) {
            if (reInit == 1 && !TextUtils.isEmpty(position.getPlatformId())) {
                appConfig.setPlatformId(position.getPlatformId());
                QbManagerHolder.initSigmob(activity.getApplicationContext(), appConfig);
            }
            if (AdScene.TYPE_splash == adScene) {
                loader = new SigMobSplashAdapter();
            } else if (AdScene.TYPE_rewardVideo == adScene) {
                loader = new SigMobRewardVideoAdapter();
            } else if (AdScene.TYPE_interaction == adScene) {
                loader = new SigMobInterstitialAdapter();
            }
        }
        if (AdResult.TYPE_Mintegral == adResult && PermissionChecker.check(activity, PermissionChecker.MINTEGRAL)) {
            if (reInit == 1 && !TextUtils.isEmpty(position.getPlatformId())) {
                appConfig.setPlatformId(position.getPlatformId());
                QbManagerHolder.initMintegral(activity.getApplicationContext(), appConfig);
            }
            if (AdScene.TYPE_splash == adScene) {
                loader = new MintegralSplashAdapter();
            } else if (AdScene.TYPE_interaction == adScene) {
                loader = new MintegralInterstitialAdapter();
            } else if (AdScene.TYPE_rewardVideo == adScene) {
                loader = new MintegralRewardVideoAdapter();
            } else if (AdScene.TYPE_banner == adScene) {
                loader = new MintegralBannerAdapter();
            }
        }
        if ((AdResult.TYPE_Ym == adResult || AdResult.TYPE_YmNovel == adResult)
                && PermissionChecker.check(activity, PermissionChecker.YM)) {
            if (AdScene.TYPE_splash == adScene) {
                loader = new YmSplashAdapter();
            } else if (AdScene.TYPE_interaction == adScene) {
                loader = new YmInterstitialAdapter();
            } else if (AdScene.TYPE_rewardVideo == adScene) {
                loader = new YmRewardVideoAdapter();
            }
        }
        if (AdResult.TYPE_BeiZi == adResult && PermissionChecker.check(activity, PermissionChecker.BEIZI)) {
            if (AdScene.TYPE_splash == adScene) {
                loader = new BeiZiSplashAdapter();
            } else if (AdScene.TYPE_Feed == adScene) {
                loader = new BeiZiFeedAdapter();
            }
        }
        if (AdResult.TYPE_InMobi == adResult && PermissionChecker.check(activity, PermissionChecker.INMOBI)) {
            if (AdScene.TYPE_splash == adScene) {
                loader = new InMobiSplashAdapter();
            } else if (AdScene.TYPE_interaction == adScene) {
                loader = new InMobiInterstitialAdapter();
            } else if (AdScene.TYPE_rewardVideo == adScene) {
                loader = new InMobiRewardVideoAdapter();
            }
        }
        if (AdResult.TYPE_Octopus == adResult && PermissionChecker.check(activity, PermissionChecker.OCTOPUS)) {
            if (AdScene.TYPE_splash == adScene) {
                loader = new OctopusSplashAdapter();
            } else if (AdScene.TYPE_interaction == adScene) {
                loader = new OctopusInterstitialAdapter();
            } else if (AdScene.TYPE_rewardVideo == adScene) {
                loader = new OctopusRewardVideoAdapter();
            }
        }
        if (AdResult.TYPE_OctopusGroup == adResult && PermissionChecker.check(activity, PermissionChecker.OCTOPUS_GROUP)) {
            if (AdScene.TYPE_splash == adScene) {
                loader = new OctopusSplash();
            } else if (AdScene.TYPE_interaction == adScene) {
                loader = new OctopusGroupInterstitialAdapter();
            } else if (AdScene.TYPE_rewardVideo == adScene) {
                loader = new OctopusRewardVideo();
            }
        }
        if (AdResult.TYPE_YouT == adResult && PermissionChecker.check(activity, PermissionChecker.YOUTUBE)) {
            if (AdScene.TYPE_splash == adScene) {
                loader = new YouTubeSplashAdapter();
            } else if (AdScene.TYPE_interaction == adScene) {
                loader = new YouTubeInterstitialAdapter();
            } else if (AdScene.TYPE_rewardVideo == adScene) {
                loader = new YouTubeRewardVideoAdapter();
            }
        }
        if (AdResult.TYPE_TopOnSDK == adResult && PermissionChecker.check(activity, PermissionChecker.TOPON)) {
            if (reInit == 1 && !TextUtils.isEmpty(position.getPlatformId())) {
                appConfig.setPlatformId(position.getPlatformId());
                QbManagerHolder.initTopOnSdk(activity.getApplicationContext(), appConfig, TbManager.config);
            }
            if (AdScene.TYPE_splash == adScene) {
                loader = new TopOnSplashAdapter();
            } else if (AdScene.TYPE_interaction == adScene) {
                loader = new TopOnInterstitialAdapter();
            } else if (AdScene.TYPE_banner == adScene) {
                loader = new TopOnBannerAdapter();
            } else if (AdScene.TYPE_rewardVideo == adScene) {
                loader = new TopOnRewardVideoAdapter();
            }
        }
        if (AdResult.TYPE_QB == adResult && PermissionChecker.check(activity, PermissionChecker.QB)) {
            if (AdScene.TYPE_splash == adScene) {
                loader = new QbSplashAdapter();
            } else if (AdScene.TYPE_interaction == adScene) {
                loader = new QbInterstitialAdapter();
            } else if (AdScene.TYPE_rewardVideo == adScene) {
                loader = new QbRewardVideoAdapter();
            }
        }
        // As in generate, this result is built without a permission check.
        if (AdResult.TYPE_SigMobBid == adResult) {
            if (AdScene.TYPE_splash == adScene) {
                loader = new SigMobBidSplashAdapter();
            } else if (AdScene.TYPE_interaction == adScene) {
                loader = new SigMobBidInterstitialAdapter();
            } else if (AdScene.TYPE_rewardVideo == adScene) {
                loader = new SigMobBidRewardVideoAdapter();
            }
        }
        // A null loader covers a denied permission, an unknown platform type and an unsupported
        // scene alike; nothing here reports it to the request.
        if (loader != null) {
            loader.load(request, position);
        }
    }
}
