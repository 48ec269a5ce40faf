/*
 * Plays rewarded video loads through TbManager.loadRewardVideo and AdLoader.loadRewardVideo and
 * checks the order of the callbacks that Calls.reward records. A finished play ends with verify,
 * reward and close. The direct path also posts a reward to the server, and its arrival is awaited
 * by comparing the server's reward count. Other tests cover the position cache that AdLoader shows
 * while fetching fresh data, a refused position with nothing cached, and the user id rules, which
 * fail before any load starts.
 */
package ad.tb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.log.NetworkConstants;
import model.RewardAdRequest;
import support.Calls;
import support.TestSupport;
import util.AdCacheUtil;

@RunWith(RobolectricTestRunner.class)
public class RewardTest {

    /**
     * 33 characters, one past the 32-character limit on user ids.
     */
    private static final String LONG_ID = "123456789012345678901234567890123";

    @After
    public void endThrottleWindows() {
        // Runs out the three-second throttle window so this test's loads cannot refuse the next
        // test's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    private static RewardAdRequest config(String codeId, String userId) {
        return new RewardAdRequest.RewardAdRequestBuilder().codeId(codeId).userId(userId).build();
    }

    @Test
    public void directWaterfallPlaysTheVideoAndRewards() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        // Counted before the load, so the wait below sees the reward this play posts even when
        // earlier tests left rewards on the server.
        int rewards = TestSupport.server().rewards.size();
        List<String> calls = new ArrayList<>();
        TbManager.loadRewardVideo(config("reward_direct", "user-1"), activity, Calls.reward(calls));
        TestSupport.waitFor(() -> calls.contains("close") && TestSupport.server().rewards.size() > rewards);
        // Unlike the bidding path below, the direct path also delivers onAdEvent.
        assertEquals(List.of("status", "event", "verify", "reward", "close"), calls);
    }

    @Test
    public void biddingPlaysTheWinner() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        List<String> calls = new ArrayList<>();
        TbManager.loadRewardVideo(config("reward_bidding", "user-1"), activity, Calls.reward(calls));
        TestSupport.waitFor(() -> calls.contains("close"));
        assertEquals(List.of("status", "verify", "reward", "close"), calls);
    }

    @Test
    public void adLoaderShowsCachedDataAndStoresTheFreshData() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        // Seeds a cached list naming code oct-cached, which differs from the server's fresh code
        // oct-reward-1. This lets the test tell which source was shown and which was stored.
        AdCacheUtil.savePositionCache(activity, "{\"positionList\":[{\"posId\":\"o-reward\",\"platformType\":14,\"platformId\":\"oct-app-1\",\"codeId\":\"oct-cached\"}]}", "reward_direct");
        List<String> calls = new ArrayList<>();
        AdLoader.loadRewardVideo("reward_direct", "user-1", activity, Calls.reward(calls));
        // The cached code is the one shown, and afterwards the cache holds the server's fresh
        // list.
        TestSupport.waitFor(() -> Calls.shown(activity).contains("oct-cached"));
        TestSupport.waitFor(() -> AdCacheUtil.getPositionCache(activity, "reward_direct").contains("oct-reward-1"));
        TestSupport.waitFor(() -> calls.contains("close"));
        assertEquals(List.of("status", "event", "verify", "reward", "close"), calls);
    }

    @Test
    public void refusedPositionDataWithNothingCachedEndsInTheCallbacksFailure() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        List<String> calls = new ArrayList<>();
        TbManager.loadRewardVideo(config("refused_demo", "user-1"), activity, Calls.reward(calls));
        TestSupport.waitFor(() -> !calls.isEmpty());
        assertEquals(List.of("fail:" + NetworkConstants.FAIL_PREFIX + "服务维护中"), calls);
    }

    @Test
    public void userIdMustBeSetAndAtMost32Long() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        List<String> calls = new ArrayList<>();
        // The empty id is refused. The looper is then advanced so the second AdLoader call for the
        // same code id meets the length check rather than the throttle.
        AdLoader.loadRewardVideo("reward_user_loader", "", activity, Calls.reward(calls));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        AdLoader.loadRewardVideo("reward_user_loader", LONG_ID, activity, Calls.reward(calls));
        TbManager.loadRewardVideo(config("reward_user", ""), activity, Calls.reward(calls));
        TbManager.loadRewardVideo(config("reward_user", LONG_ID), activity, Calls.reward(calls));
        // All four failures are in the list without waiting, so each is delivered before its load
        // call returns.
        assertEquals(List.of("fail:userID不能为空", "fail:userID长度不能大于32位", "fail:userID不能为空", "fail:userID长度不能大于32位"), calls);
        // Only the TbManager path reports the refusals as events; the AdLoader code id gets none.
        TestSupport.waitFor(() -> TestSupport.events("reward_user").size() == 2);
        assertTrue(TestSupport.events("reward_user").containsAll(List.of("[7.0]userID不能为空", "[7.0]userID长度不能大于32位")));
        assertTrue(TestSupport.events("reward_user_loader").isEmpty());
    }
}
