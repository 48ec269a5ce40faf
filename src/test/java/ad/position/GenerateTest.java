/*
 * Checks the loaders PositionFactory.generate creates for banner, feed, draw-feed and native
 * scenes, and how each passes results to the app's callbacks. generate reads the request's current
 * position. It returns null for a scene the platform does not serve here, or when a permission the
 * platform needs is denied. A loaded ad either goes into the request's container or is handed to
 * the app through its scene callback. A failing load with a LoadCallback hands over through onDone
 * and leaves the scene callbacks silent. An empty codeId without one fails the scene callback. The
 * local callbacks log events as strings into calls and gather handed objects into a list.
 */
package ad.position;

import static ad.position.Fixtures.*;
import static support.Calls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.tb.mob.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ad.splash.BannerAdLoader;
import ad.tb.TbManager;
import adtype.AdScene;
import app.log.AdRequestListener;
import app.log.AdResponseListener;
import app.log.RequestInfo;
import model.AdPosition;
import model.AdRequest;
import result.AdResult;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GenerateTest {
    private final Activity activity = TestSupport.activity();
    private final List<String> calls = new ArrayList<>();
    private final List<Integer> heard = new ArrayList<>();

    /**
     * generate works on the request's current position, so each request here is built with exactly
     * one position.
     */
    private AdLoader generate(AdResult platform, AdRequest request) {
        return PositionFactory.generate(activity, platform, request.getPosition());
    }

    /**
     * Logs express-ad events into calls. In these tests the exposure code equals the position's
     * price, for example 0 on the direct path and 40 after bidding.
     */
    private TbManager.ExpressCallback express() {
        return new TbManager.ExpressCallback() {
            public void onFail(String errorMsg) { calls.add("fail:" + errorMsg); }
            public void onClick() { calls.add("click"); }
            public void onExposure(int code) { calls.add("exposure:" + code); }
            public void onDismiss() { calls.add("dismiss"); }
        };
    }

    /**
     * Logs feed events like express() and collects the listener passed to onAdRequest, so the test
     * can check what the app receives.
     */
    private TbManager.InteractionAdCallback feed(final List<Object> handed) {
        return new TbManager.InteractionAdCallback() {
            public void onFail(String errorMsg) { calls.add("fail:" + errorMsg); }
            public void onClick() { calls.add("click"); }
            public void onExposure(int code) { calls.add("exposure:" + code); }
            public void onVideoComplete() { }
            public void onVideoReady() { }
            public void onAdRequest(AdRequestListener listener) { handed.add(listener); }
            public void onDismiss() { calls.add("dismiss"); }
        };
    }

    /**
     * Collects the view given to onLoad and logs click and render outcomes.
     */
    private TbManager.BannerCallback draw(final List<Object> handed) {
        return new TbManager.BannerCallback() {
            public void onFail(String errorMsg) { calls.add("fail:" + errorMsg); }
            public void onLoad(View bannerView) { handed.add(bannerView); }
            public void onVideoStart() { }
            public void onVideoPause() { }
            public void onVideoResume() { }
            public void onVideoCompleted() { }
            public void onClick() { calls.add("click"); }
            public void onRenderSuccess() { calls.add("render"); }
            public void onRenderFail() { calls.add("renderFail"); }
        };
    }

    /**
     * Collects, in this order, the listener, the ad list and the request info that onLoad
     * receives, which the native tests read back by index.
     */
    private TbManager.NativeAdCallback nativeAd(final List<Object> handed) {
        return new TbManager.NativeAdCallback() {
            public void onFail(String errorMsg) { calls.add("fail:" + errorMsg); }
            public void onLoad(AdResponseListener listener, List<NativeUnifiedADData> ads, RequestInfo info) {
                handed.add(listener);
                handed.add(ads);
                handed.add(info);
            }
        };
    }

    @Test
    public void bannerShowsItsViewInTheContainerAndReportsExposureAndClick() {
        AdRequest request = request(activity, "banner_pos", position("c-banner", CSJ, "csj-banner-1", AdScene.TYPE_banner, 0));
        request.setExpressCallback(express());
        AdLoader loader = generate(AdResult.TYPE_CSJ, request);
        // generate gives a BannerAdLoader for a CSJ banner.
        assertTrue(loader instanceof BannerAdLoader);
        loader.loadWithCallback(request, load(calls), heard);
        // Waits for the banner view in the container and for exposure code 0, the price of this
        // position.
        TestSupport.waitFor(() -> request.getContainer().getChildCount() == 1 && calls.contains("exposure:0"));
        TextView view = (TextView) request.getContainer().getChildAt(0);
        assertEquals("csj-banner-1", view.getText().toString());
        // The view's click reaches the express callback after the exposure.
        view.performClick();
        assertEquals(List.of("exposure:0", "click"), calls);
    }

    @Test
    public void bannerWonInBiddingShowsInTheContainer() {
        AdRequest request = request(activity, "banner_bid");
        request.setBiddingPositions(List.of(position("c-banner", CSJ, "csj-banner-bid", AdScene.TYPE_banner, 40)));
        request.setExpressCallback(express());
        PositionFactory.startBidding(request);
        // The bidding winner's exposure carries its price of 40, and its view fills the container.
        TestSupport.waitFor(() -> calls.contains("exposure:40"));
        assertEquals("csj-banner-bid", ((TextView) request.getContainer().getChildAt(0)).getText().toString());
    }

    @Test
    public void feedHandsTheLoaderToTheAppAndReportsExposure() {
        List<Object> handed = new ArrayList<>();
        AdRequest request = request(activity, "feed_pos", position("g-feed", GDT, "gdt-feed-1", AdScene.TYPE_Feed, 0));
        request.setInteractionAdCallback(feed(handed));
        AdLoader loader = generate(AdResult.TYPE_GDT, request);
        loader.loadWithCallback(request, load(calls), heard);
        TestSupport.waitFor(() -> calls.contains("exposure:0"));
        // The feed loader hands itself to the app as the AdRequestListener and reports exposure,
        // and onDone is not called.
        assertEquals(List.of(loader), handed);
        assertEquals(List.of("exposure:0"), calls);
        assertSame(AdResult.TYPE_GDT, ((AdRequestListener) handed.get(0)).getAdResult());
        // The test expects attaching the listener's ad view to a content view to make its codeId
        // show up in shown(activity).
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        container.addView(((AdRequestListener) handed.get(0)).getAdView());
        assertEquals(List.of("gdt-feed-1"), shown(activity));
    }

    @Test
    public void drawFeedHandsItsInflatedViewOverAndReportsExposureAndClick() {
        List<Object> handed = new ArrayList<>();
        AdRequest request = request(activity, "draw_pos", position("g-draw", GDT, "gdt-draw-1", AdScene.TYPE_drawFeed, 0));
        request.setBannerCallback(draw(handed));
        AdLoader loader = generate(AdResult.TYPE_GDT, request);
        loader.loadWithCallback(request, load(calls), heard);
        // Waits for both the render success and the view being added to the container.
        TestSupport.waitFor(() -> calls.contains("render") && request.getContainer().getChildCount() == 1);
        View view = (View) handed.get(0);
        // The view handed to onLoad is the same one placed in the container, and its title reads
        // title plus the codeId.
        assertSame(view, request.getContainer().getChildAt(0));
        assertEquals("title gdt-draw-1", ((TextView) view.findViewById(R.id.text_title)).getText().toString());
        view.findViewById(R.id.btn_download).performClick();
        assertEquals(List.of("render", "click"), calls);
    }

    @Test
    public void nativeHandsTheAdsAndRequestInfoOver() {
        List<Object> handed = new ArrayList<>();
        AdRequest request = request(activity, "native_pos", position("g-native", GDT, "gdt-native-1", AdScene.TYPE_native, 0));
        request.setNativeAdCallback(nativeAd(handed));
        AdLoader loader = generate(AdResult.TYPE_GDT, request);
        loader.loadWithCallback(request, load(calls), heard);
        TestSupport.waitFor(() -> !handed.isEmpty());
        // The native loader itself is the AdResponseListener handed over, along with one ad and
        // request info titled by the position id.
        assertSame(loader, handed.get(0));
        assertEquals(1, ((List<?>) handed.get(1)).size());
        assertEquals("native_pos", ((RequestInfo) handed.get(2)).title);
        assertSame(AdResult.TYPE_GDT, ((AdResponseListener) handed.get(0)).getAdResult());
        // A successful native load logs nothing into calls.
        assertEquals(List.of(), calls);
    }

    @Test
    public void nativeLoadersFailingTogetherEachHandOver() {
        AdRequest request = request(activity, "native_fail", position("g-native", GDT, "fail-native", AdScene.TYPE_native, 0));
        request.setNativeAdCallback(nativeAd(new ArrayList<>()));
        List<String> first = new ArrayList<>(), second = new ArrayList<>();
        // Two loaders fail for the same request together. Each calls its own LoadCallback, and two
        // reports reach heard.
        generate(AdResult.TYPE_GDT, request).loadWithCallback(request, load(first), heard);
        generate(AdResult.TYPE_GDT, request).loadWithCallback(request, load(second), heard);
        TestSupport.waitFor(() -> heard.size() == 2);
        assertEquals(List.of("done"), first);
        assertEquals(List.of("done"), second);
    }

    @Test
    public void feedWithoutACallbackFailsAnEmptyCodeId() {
        AdRequest request = request(activity, "feed_empty", position("g-feed", GDT, "", AdScene.TYPE_Feed, 0));
        request.setInteractionAdCallback(feed(new ArrayList<>()));
        // Without a LoadCallback, the empty codeId fails the feed callback at once with the
        // empty-codeId message.
        generate(AdResult.TYPE_GDT, request).loadWithCallback(request, null, heard);
        assertEquals(List.of("fail:该类型代码位ID没有申请，请联系管理员"), calls);
    }

    @Test
    public void failingCodeIdsHandOverThroughOnDone() {
        List<Object> handed = new ArrayList<>();
        AdRequest[] requests = {
                request(activity, "banner_fail", position("c-banner", CSJ, "fail-banner", AdScene.TYPE_banner, 0)),
                request(activity, "feed_fail", position("g-feed", GDT, "fail-feed", AdScene.TYPE_Feed, 0)),
                request(activity, "draw_fail", position("g-draw", GDT, "fail-draw", AdScene.TYPE_drawFeed, 0)),
                request(activity, "native_fail", position("g-native", GDT, "fail-native", AdScene.TYPE_native, 0))};
        AdResult[] platforms = {AdResult.TYPE_CSJ, AdResult.TYPE_GDT, AdResult.TYPE_GDT, AdResult.TYPE_GDT};
        for (int i = 0; i < requests.length; i++) {
            AdRequest request = requests[i];
            // Every scene callback is set, so a stray call from any loader would show up in calls
            // or handed.
            request.setExpressCallback(express());
            request.setInteractionAdCallback(feed(handed));
            request.setBannerCallback(draw(handed));
            request.setNativeAdCallback(nativeAd(handed));
            List<String> done = new ArrayList<>();
            generate(platforms[i], request).loadWithCallback(request, load(done), heard);
            TestSupport.waitFor(() -> !done.isEmpty());
            assertEquals(request.getPositionId(), List.of("done"), done);
        }
        // Handing over through onDone left both lists empty for all four scenes.
        assertEquals(List.of(), calls);
        assertEquals(List.of(), handed);
    }

    @Test
    public void generateGivesNullWithoutThePlatformsPermissionsOrForAnUnservedScene() {
        AdPosition feed = position("g-feed", GDT, "gdt-feed-1", AdScene.TYPE_Feed, 0);
        AdPosition banner = position("c-banner", CSJ, "csj-banner-1", AdScene.TYPE_banner, 0);
        // CSJ native and BD banner give null here even with every permission granted.
        assertNull(PositionFactory.generate(activity, AdResult.TYPE_CSJ, position("c-native", CSJ, "csj-1", AdScene.TYPE_native, 0)));
        assertNull(PositionFactory.generate(activity, AdResult.TYPE_BD, position("b-banner", BD, "bd-1", AdScene.TYPE_banner, 0)));
        assertNotNull(PositionFactory.generate(activity, AdResult.TYPE_GDT, feed));
        // Denying ACCESS_WIFI_STATE stops the GDT feed but not the CSJ banner, which gives null
        // only once INTERNET is denied too.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        assertNull(PositionFactory.generate(activity, AdResult.TYPE_GDT, feed));
        assertNotNull(PositionFactory.generate(activity, AdResult.TYPE_CSJ, banner));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        assertNull(PositionFactory.generate(activity, AdResult.TYPE_CSJ, banner));
    }
}
