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

import model.InteractionConfig;
import support.Calls;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class InteractionTest {

    @After
    public void endThrottleWindows() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    @Test
    public void unavailablePlatformsEndInTheCallbacksFailure() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        List<String> calls = new ArrayList<>();
        TbManager.loadInteraction(new InteractionConfig.InterstitialAdRequestBuilder().codeId("interaction_direct").width(300).build(), activity, Calls.interaction(calls));
        TestSupport.waitFor(() -> !calls.isEmpty());
        assertEquals(List.of("fail:暂无可用广告"), calls);
    }

    @Test
    public void adLoaderThrottlesForThreeSecondsThroughOnFail() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        List<String> third = new ArrayList<>();
        AdLoader.loadInteraction("interaction_direct", activity, Calls.interaction(first));
        AdLoader.loadInteraction("interaction_direct", activity, Calls.interaction(second));
        assertEquals(List.of("fail:请求频率过快"), second);
        TestSupport.waitFor(() -> !first.isEmpty());
        assertEquals(List.of("fail:暂无可用广告"), first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        AdLoader.loadInteraction("interaction_direct", activity, Calls.interaction(third));
        TestSupport.waitFor(() -> !third.isEmpty());
        assertEquals(List.of("fail:暂无可用广告"), third);
    }
}
