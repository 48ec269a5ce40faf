/*
 * Runs SDK initialization through TestSupport.init and checks what it leaves in TbManager's static
 * config and loadingFlags. It also checks the cache-expiry rule that reads times stored by
 * AdCacheUtil. App ids take the form name-group. TbManager state is static, so most tests first
 * init with tbdemo-1 to start from a known state. One test removes the app from the server to
 * prove that a second init within expiry runs from cached data.
 */
package ad.tb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import model.AdConfig;
import support.TestSupport;
import util.AdCacheUtil;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initStartsThePlatformsOfTheInitData() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        // Flags are keyed by platform entries of the init data: b-splash ends true and b-noinit
        // ends false.
        assertEquals(Boolean.TRUE, TbManager.loadingFlags.get("b-splash"));
        assertEquals(Boolean.FALSE, TbManager.loadingFlags.get("b-noinit"));
    }

    @Test
    public void appIdWithoutGroupFailsAfterReplacingConfigAndFlags() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        // This app id has no -group suffix. The failure arrives before init returns, since result
        // is read right after the call, yet TbManager.config already holds this config and the
        // flags have been cleared.
        AdConfig config = new AdConfig.AdConfigBuilder().appId("tbdemo").build();
        List<String> result = new ArrayList<>();
        TbManager.init(activity, config, new TbManager.InitCallback() {
            public void onSuccess() { result.add("ok"); }
            public void onFail(String errorMsg) { result.add(errorMsg); }
            public void onStart() { }
        });
        assertEquals(List.of("app配置信息不完整，请联系商务!"), result);
        assertSame(config, TbManager.config);
        assertTrue(TbManager.loadingFlags.isEmpty());
    }

    @Test
    public void baseUrlFailsOverToTheNextUrlOfTheGroup() {
        Activity activity = TestSupport.activity();
        // The unknown app fails with the getBaseUrl failure message, while the known app on the
        // same group suffix 7 still reaches ok.
        assertEquals("初始化失败：getBaseUrl请求失败", TestSupport.init(activity, "nosuch-7"));
        assertEquals("ok", TestSupport.init(activity, "tbdemo-7"));
    }

    @Test
    public void noTimeLeftCountsAsExpired() {
        Activity activity = TestSupport.activity();
        // Expiry is 30 minutes, or 1,800,000 ms. A request time of now leaves all of it, so the
        // cache is not expired.
        AdCacheUtil.saveCacheExpireMinutes(activity, 30);
        AdCacheUtil.saveRequestTime(activity, new Date().getTime(), "p");
        assertFalse(TbManager.isCacheExpired(activity, "p"));
        long now;
        boolean expired;
        // Retries until the clock did not move between reading now and the check. The saved time
        // is then exactly 30 * 60 * 1000 ms before the check, so zero time is left, which must
        // count as expired.
        do {
            now = new Date().getTime();
            AdCacheUtil.saveRequestTime(activity, now - 30 * 60 * 1000L, "p");
            expired = TbManager.isCacheExpired(activity, "p");
        } while (new Date().getTime() != now);
        assertTrue(expired);
    }

    @Test
    public void initWithinExpiryUsesTheCachedUrlsAndInitData() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        // With the app gone from the server, the second init can only succeed from the URLs and
        // init data cached by the first; finally puts the app back for later tests.
        Object app = TestSupport.server().apps.remove("tbdemo");
        try {
            assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
            assertEquals(Boolean.FALSE, TbManager.loadingFlags.get("b-noinit"));
        } finally {
            TestSupport.server().apps.put("tbdemo", app);
        }
    }
}
