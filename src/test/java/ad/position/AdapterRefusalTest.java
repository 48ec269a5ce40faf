/*
 * Checks how adapters and the bidding path handle a position refused before it loads: an empty
 * codeId, a posId set to false in TbManager.loadingFlags, or a request limit already used up. On
 * the direct path, a LoadCallback gets the refusal handed over through onDone and the scene
 * callback stays silent. With a null LoadCallback, the scene callback fails once instead. On the
 * bidding path, each refused loader ends with status -1 and its own message, and the splash
 * callback gets one failure joining them all.
 */
package ad.position;

import static ad.position.Fixtures.*;
import static support.Calls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ad.tb.TbManager;
import adtype.AdScene;
import app.ad.OctopusRewardVideo;
import baidu.BdSplashAdapter;
import beizi.feed.BeiZiSplashAdapter;
import model.AdPosition;
import model.AdRequest;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AdapterRefusalTest {
    /**
     * Matches the request-limit refusal message. The seconds left may read anywhere from 590 to
     * 600, because time passes between usedUp and the refused load.
     */
    private static final String LIMIT = "超过请求次数，请(59\\d|600)秒后再试";
    private final Activity activity = TestSupport.activity();
    private final List<String> calls = new ArrayList<>();
    /**
     * Receives the reports adapters make through loadWithCallback's third argument. A hand-over
     * adds 1.
     */
    private final List<Integer> heard = new ArrayList<>();

    /**
     * TbManager.loadingFlags is static, so the not-initialised flag set by two tests is removed
     * here, or it would reach later tests.
     */
    @After
    public void forgetFlags() {
        TbManager.loadingFlags.remove("z-uninit");
    }

    /**
     * Uses up the only request of a 600-second window at the current time, so the next frequency
     * check refuses with about 600 seconds left.
     */
    private AdPosition usedUp(AdPosition position) {
        position.setMaxCount(1);
        position.setIntervalSeconds(600);
        PositionFactory.checkFrequencyLimit(activity, position, new Date());
        return position;
    }

    /**
     * Both scene callbacks write to the same calls list, so a scene failure shows up whichever
     * scene the adapter serves.
     */
    private AdRequest direct(AdPosition position) {
        AdRequest request = request(activity, "refused", position);
        request.setSplashCallback(splash(calls));
        request.setRewardVideoCallback(reward(calls));
        return request;
    }

    @Test
    public void emptyCodeIdHandsOverOnTheDirectPath() {
        List<String> done = new ArrayList<>();
        // With a LoadCallback, the empty codeId is handed over: onDone fires once, heard gets 1,
        // and calls stays empty.
        new BdSplashAdapter().loadWithCallback(direct(position("b-splash", BD, "", AdScene.TYPE_splash, 0)), load(done), heard);
        assertEquals(List.of("done"), done);
        assertEquals(List.of(1), heard);
        assertEquals(List.of(), calls);
    }

    @Test
    public void withoutACallbackASplashShowsOrFailsTheSceneOnEachLoad() {
        AdRequest loaded = direct(position("b-splash", BD, "bd-splash-1", AdScene.TYPE_splash, 0));
        new BdSplashAdapter().loadWithCallback(loaded, null, heard);
        // Without a LoadCallback, the first load places its view in the container while this one
        // fails the splash callback directly.
        new BdSplashAdapter().loadWithCallback(direct(position("b-splash", BD, "fail-bd", AdScene.TYPE_splash, 0)), null, heard);
        TestSupport.waitFor(() -> loaded.getContainer().getChildCount() > 0 && !calls.isEmpty());
        BeiZiSplashAdapter beiZi = new BeiZiSplashAdapter();
        beiZi.loadWithCallback(direct(position("z-splash", BEIZI, "fail-bz", AdScene.TYPE_splash, 0)), null, heard);
        TestSupport.waitFor(() -> calls.size() == 2);
        // Reusing the same BeiZi adapter instance still reports a second, separate failure.
        beiZi.loadWithCallback(direct(position("z-splash", BEIZI, "fail-bz", AdScene.TYPE_splash, 0)), null, heard);
        TestSupport.waitFor(() -> calls.size() == 3);
        assertEquals(List.of("fail:没有广告", "fail:3:onAdFailedToLoad", "fail:3:onAdFailedToLoad"), calls);
    }

    @Test
    public void uninitialisedPositionHandsOverOrFailsTheSceneOnceOnTheDirectPath() {
        // A false flag under this posId makes the adapter treat the position as not initialised.
        TbManager.loadingFlags.put("z-uninit", false);
        AdRequest request = direct(position("z-uninit", BEIZI, "bz-splash-1", AdScene.TYPE_splash, 0));
        List<String> done = new ArrayList<>();
        new BeiZiSplashAdapter().loadWithCallback(request, load(done), heard);
        assertEquals(List.of("done"), done);
        assertEquals(List.of(), calls);
        new BeiZiSplashAdapter().loadWithCallback(request, null, heard);
        assertEquals(List.of("fail:请求失败，未初始化"), calls);
    }

    @Test
    public void reachedRequestLimitHandsOverOrFailsTheSceneOnceOnTheDirectPath() {
        AdRequest request = direct(usedUp(position("o-reward", OCTOPUS_GROUP, "oct-reward-limit", AdScene.TYPE_rewardVideo, 0)));
        List<String> done = new ArrayList<>();
        new OctopusRewardVideo().loadWithCallback(request, load(done), heard);
        assertEquals(List.of("done"), done);
        assertEquals(List.of(1), heard);
        assertEquals(List.of(), calls);
        // With no LoadCallback, the used-up limit fails the reward callback once with the limit
        // message.
        new OctopusRewardVideo().loadWithCallback(request, null, heard);
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).matches("fail:" + LIMIT));
    }

    @Test
    public void eachRefusalOnTheBiddingPathFailsTheLoaderAndSettlesTheBidding() {
        TbManager.loadingFlags.put("z-uninit", false);
        AdRequest request = request(activity, "refused_bidding");
        // Prices 50, 60 and 70 give one position per kind of refusal, so no bid can load or win.
        request.setBiddingPositions(List.of(
                position("b-splash", BD, "", AdScene.TYPE_splash, 50),
                position("z-uninit", BEIZI, "bz-splash-1", AdScene.TYPE_splash, 60),
                usedUp(position("o-splash", OCTOPUS_GROUP, "oct-splash-limit", AdScene.TYPE_splash, 70))));
        request.setSplashCallback(splash(calls));
        PositionFactory.startBidding(request);
        TestSupport.waitFor(() -> !calls.isEmpty());
        List<String> reasons = new ArrayList<>();
        for (AdLoader loader : request.getCacheList()) {
            assertEquals(-1, loader.getStatus());
            reasons.add(loader.getErrorMessage());
        }
        // The test does not rely on the order of the loaders or of the joined message, so both
        // lists are sorted before comparing.
        reasons.sort(null);
        assertEquals("该类型代码位ID没有申请，请联系管理员", reasons.get(0));
        assertEquals("请求失败，未初始化", reasons.get(1));
        assertTrue(reasons.get(2), reasons.get(2).matches(LIMIT));
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).startsWith("fail:暂无可用广告(0):"));
        // Removes the no-ad prefix, which carries the count 0, and splits the reasons on
        // semicolons.
        List<String> told = new ArrayList<>(List.of(calls.get(0).substring("fail:暂无可用广告(0):".length()).split(";")));
        told.sort(null);
        assertEquals(reasons, told);
    }
}
