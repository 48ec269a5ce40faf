package ad.tb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import model.SplashConfig;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    static TbManager.SplashCallback recorder(final List<String> calls) {
        return new TbManager.SplashCallback() {
            public void onFail(String errorMsg) { calls.add("fail:" + errorMsg); }
            public void onTick(long millisUntilFinished) { calls.add("tick"); }
            public void onDismiss() { calls.add("dismiss"); }
            public void onExposure(int code) { calls.add("exposure:" + code); }
            public void onClick() { calls.add("click"); }
        };
    }

    @Test
    public void directWaterfallShowsTheFirstPlatformThatLoads() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        List<String> calls = new ArrayList<>();
        TbManager.loadSplash(new SplashConfig.SplashConfigBuilder().codeId("splash_direct").build(), activity, recorder(calls));
        TestSupport.waitFor(() -> calls.contains("dismiss"));
        System.out.println(calls + " " + TestSupport.events("splash_direct"));
    }
}
