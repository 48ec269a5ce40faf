/*
 * Drives interstitial loads through TbManager.loadInteraction and AdLoader.loadInteraction and
 * records callbacks as strings via Calls. Ad views appear as TextViews whose text is the code id,
 * so tests find and click them by that text. Loads finish later, so results are awaited with
 * TestSupport.waitFor, except throttle refusals, which arrive before the load call returns. The
 * main looper clock governs the three-second throttle window, and @After runs it out.
 */
package ad.tb;

import static org.junit.Assert.assertEquals;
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
import model.InteractionConfig;
import support.Calls;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class InteractionTest {

    @After
    public void endThrottleWindows() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    private static InteractionConfig config(String codeId) {
        return new InteractionConfig.InterstitialAdRequestBuilder().codeId(codeId).width(300).build();
    }

    @Test
    public void directWaterfallShowsTheOctopusInterstitialUntilItCloses() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        List<String> calls = new ArrayList<>();
        TbManager.loadInteraction(config("interaction_direct"), activity, Calls.interaction(calls));
        // The interstitial is shown as a view whose text is its code id. Clicking it is what leads
        // to dismiss, and afterwards the view is gone from the content tree.
        TestSupport.waitFor(() -> Calls.shown(activity).contains("oct-inter-1"));
        Calls.view(activity, "oct-inter-1").performClick();
        TestSupport.waitFor(() -> calls.contains("dismiss"));
        assertEquals(List.of("exposure:0", "click", "dismiss"), calls);
        assertEquals(List.of(), Calls.shown(activity));
        // Event reports reach the server after the callbacks, so they are awaited separately; only
        // their presence is checked, not their order.
        TestSupport.waitFor(() -> TestSupport.events("interaction_direct").containsAll(List.of("[9.0]", "[3.0]", "[5.0]", "[4.0]")));
    }

    @Test
    public void failingPlatformsEndInTheCallbacksFailure() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        List<String> calls = new ArrayList<>();
        TbManager.loadInteraction(config("interaction_none"), activity, Calls.interaction(calls));
        TestSupport.waitFor(() -> !calls.isEmpty());
        assertEquals(List.of("fail:暂无可用广告"), calls);
        // The failure also leaves an event whose text names the failing platform callback.
        TestSupport.waitFor(() -> TestSupport.events("interaction_none").contains("[7.0]3:onAdFailedToLoad"));
    }

    @Test
    public void refusedPositionDataWithNothingCachedEndsInTheCallbacksFailure() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        List<String> calls = new ArrayList<>();
        TbManager.loadInteraction(config("refused_demo"), activity, Calls.interaction(calls));
        TestSupport.waitFor(() -> !calls.isEmpty());
        // The server refuses the position data and nothing is cached, so the server's reason comes
        // back behind NetworkConstants.FAIL_PREFIX.
        assertEquals(List.of("fail:" + NetworkConstants.FAIL_PREFIX + "服务维护中"), calls);
    }

    @Test
    public void adLoaderThrottlesForThreeSecondsThroughOnFail() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        List<String> third = new ArrayList<>();
        AdLoader.loadInteraction("interaction_none", activity, Calls.interaction(first));
        AdLoader.loadInteraction("interaction_none", activity, Calls.interaction(second));
        // The second request for the same code id inside the window is refused at once, before the
        // first has finished, so this is asserted without waiting.
        assertEquals(List.of("fail:请求频率过快"), second);
        TestSupport.waitFor(() -> !first.isEmpty());
        assertEquals(List.of("fail:暂无可用广告"), first);
        // After 3000 ms of looper time the window is over, and the third request runs through to
        // the normal no-ad failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        AdLoader.loadInteraction("interaction_none", activity, Calls.interaction(third));
        TestSupport.waitFor(() -> !third.isEmpty());
        assertEquals(List.of("fail:暂无可用广告"), third);
    }
}
