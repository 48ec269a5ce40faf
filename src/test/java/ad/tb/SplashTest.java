/*
 * Exercises splash loads through TbManager.loadSplash: the direct waterfall, shows on single
 * platforms, and bidding with and without a winner. It also covers the request-interval toast and
 * whether refused position data keeps or clears the cache. Shown ads are found through Calls.shown
 * as TextViews whose text is the winning code id, and Calls.splash records the callbacks as
 * strings. Loads finish later, so each test waits on the view, the callback list or the event log
 * before asserting.
 */
package ad.tb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.log.NetworkConstants;
import model.SplashConfig;
import support.Calls;
import support.TestSupport;
import util.AdCacheUtil;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * One-entry position list seeded into the cache. Its exact text is compared after a load to
     * prove the cache was kept.
     */
    private static final String KS_ONLY = "{\"positionList\":[{\"posId\":\"k-splash\",\"platformType\":3,\"platformId\":\"ks-app-1\",\"codeId\":\"ks-splash-1\"}]}";

    private static SplashConfig config(String codeId) {
        return new SplashConfig.SplashConfigBuilder().codeId(codeId).build();
    }

    @Test
    public void directWaterfallEndsInTheBeiZiSplash() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        List<String> calls = new ArrayList<>();
        TbManager.loadSplash(config("splash_direct"), activity, Calls.splash(calls));
        // Waits for any ad view, then requires that exactly one, bz-splash-1, is shown.
        TestSupport.waitFor(() -> !Calls.shown(activity).isEmpty());
        assertEquals(List.of("bz-splash-1"), Calls.shown(activity));
        // The wait needs both a callback and the not-initialized failure event for splash_direct,
        // so that platform failure has been reported before the assertion.
        TestSupport.waitFor(() -> !calls.isEmpty() && TestSupport.events("splash_direct").contains("[7.0]请求失败，未初始化"));
        assertEquals(List.of("dismiss"), calls);
    }

    @Test
    public void baiduSplashLoadedOnTheDirectPathShows() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        TbManager.loadSplash(config("splash_baidu"), activity, Calls.splash(new ArrayList<>()));
        TestSupport.waitFor(() -> !Calls.shown(activity).isEmpty());
        assertEquals(List.of("bd-splash-1"), Calls.shown(activity));
    }

    @Test
    public void octopusSplashShowsClicksAndCloses() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        List<String> calls = new ArrayList<>();
        TbManager.loadSplash(config("splash_octopus"), activity, Calls.splash(calls));
        TestSupport.waitFor(() -> !Calls.shown(activity).isEmpty());
        // Clicking the shown view is what leads to dismiss; exposure is reported first, with code
        // 0.
        Calls.view(activity, "oct-splash-1").performClick();
        TestSupport.waitFor(() -> calls.contains("dismiss"));
        assertEquals(List.of("exposure:0", "click", "dismiss"), calls);
        TestSupport.waitFor(() -> TestSupport.events("splash_octopus").containsAll(List.of("[9.0]", "[3.0]", "[5.0]")));
    }

    @Test
    public void biddingShowsTheBestPriceOfThePriceWaterfall() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        List<String> calls = new ArrayList<>();
        TbManager.loadSplash(config("splash_bidding"), activity, Calls.splash(calls));
        TestSupport.waitFor(() -> !Calls.shown(activity).isEmpty());
        // Of the candidates, bz-splash-2 is the one shown.
        assertEquals(List.of("bz-splash-2"), Calls.shown(activity));
        TestSupport.waitFor(() -> !calls.isEmpty());
        assertEquals(List.of("dismiss"), calls);
    }

    @Test
    public void biddingWithoutWinnerFailsWithTheReasons() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        List<String> calls = new ArrayList<>();
        TbManager.loadSplash(config("splash_none"), activity, Calls.splash(calls));
        TestSupport.waitFor(() -> !calls.isEmpty());
        assertEquals(1, calls.size());
        // With no winner, the single failure starts with the no-ad text and (0): and goes on with
        // the reasons the platforms gave. The first argument makes the actual message the
        // assertion's text.
        assertTrue(calls.get(0), calls.get(0).startsWith("fail:暂无可用广告(0):"));
        assertTrue(calls.get(0), calls.get(0).contains("3:onAdFailedToLoad") && calls.get(0).contains("该广告平台不可用"));
    }

    @Test
    public void secondCallWithinTheIntervalIsOnlyToasted() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        // requestInterval 3000 matches the 3000 ms the looper is advanced later, after which the
        // third call is allowed.
        SplashConfig config = new SplashConfig.SplashConfigBuilder().codeId("splash_none").requestInterval(3000).build();
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        List<String> third = new ArrayList<>();
        TbManager.loadSplash(config, activity, Calls.splash(first));
        TbManager.loadSplash(config, activity, Calls.splash(second));
        // The second call inside the interval only shows a toast, checked at once. It never
        // reaches its callback list, which is still empty at the end.
        assertEquals("请求频率过快", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> !first.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        TbManager.loadSplash(config, activity, Calls.splash(third));
        TestSupport.waitFor(() -> !third.isEmpty());
        assertTrue(second.isEmpty());
    }

    @Test
    public void refusedPositionDataClearsOrKeepsTheCache() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        List<String> unknown = new ArrayList<>();
        AdCacheUtil.savePositionCache(activity, KS_ONLY, "no_such_position");
        // For an unknown position, the failure carries the server's reason behind FAIL_PREFIX, and
        // the cached list is cleared to an empty string.
        TbManager.loadSplash(config("no_such_position"), activity, Calls.splash(unknown));
        TestSupport.waitFor(() -> !unknown.isEmpty());
        assertEquals(List.of("fail:" + NetworkConstants.FAIL_PREFIX + "广告位不存在"), unknown);
        assertEquals("", AdCacheUtil.getPositionCache(activity, "no_such_position"));

        List<String> refused = new ArrayList<>();
        AdCacheUtil.savePositionCache(activity, KS_ONLY, "refused_demo");
        // For a refused position with a cached list, the load falls back to the cache and ends in
        // the plain no-ad failure, leaving the cached text unchanged.
        TbManager.loadSplash(config("refused_demo"), activity, Calls.splash(refused));
        TestSupport.waitFor(() -> !refused.isEmpty());
        assertEquals(List.of("fail:暂无可用广告"), refused);
        assertEquals(KS_ONLY, AdCacheUtil.getPositionCache(activity, "refused_demo"));

        List<String> nothingCached = new ArrayList<>();
        AdCacheUtil.savePositionCache(activity, "", "refused_demo");
        // With an empty cache there is nothing to fall back on, so the server's reason is passed
        // through behind FAIL_PREFIX.
        TbManager.loadSplash(config("refused_demo"), activity, Calls.splash(nothingCached));
        TestSupport.waitFor(() -> !nothingCached.isEmpty());
        assertEquals(List.of("fail:" + NetworkConstants.FAIL_PREFIX + "服务维护中"), nothingCached);
    }
}
