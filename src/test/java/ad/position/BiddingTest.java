/*
 * Runs PositionFactory's bidding and waterfall flows end to end and checks which ad shows and how
 * each loader ends. startBidding loads every bidding position and shows the highest-priced one
 * that loaded, leaving it at status 2. Other loaded bids stay at 1 and failures end at -1. If none
 * loads, the splash callback gets one failure listing every reason. Waterfall positions are
 * requested only when priced above the best bid or the default price, highest first, and at most
 * maxConcurrent per handleValuationPrice call.
 */
package ad.position;

import static ad.position.Fixtures.*;
import static support.Calls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import adtype.AdScene;
import app.qb.manager.QbManagerHolder;
import model.AdPosition;
import model.AdRequest;
import model.SplashConfig;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BiddingTest {
    private final Activity activity = TestSupport.activity();
    private final List<String> calls = new ArrayList<>();

    private AdPosition octopus(String codeId, int price) {
        return position("o-splash", OCTOPUS_GROUP, codeId, AdScene.TYPE_splash, price);
    }

    /**
     * Lists each cached loader as ecpm:status in ascending price order, so assertions do not
     * depend on the caching order. For example, a shown 80 bid beside loaded 30 and 50 bids gives
     * 30:1, 50:1, 80:2.
     */
    private List<String> statusByPrice(AdRequest request) {
        List<AdLoader> loaders = new ArrayList<>(request.getCacheList());
        loaders.sort((a, b) -> a.getEcpm() - b.getEcpm());
        List<String> statuses = new ArrayList<>();
        for (AdLoader loader : loaders) {
            statuses.add(loader.getEcpm() + ":" + loader.getStatus());
        }
        return statuses;
    }

    @Test
    public void biddingShowsTheBestPrice() {
        AdRequest request = request(activity, "bid");
        // The highest price is listed last and on a different platform from the 30 bid, so the
        // winner is picked by price alone.
        request.setBiddingPositions(List.of(octopus("oct-50", 50), position("z-splash", BEIZI, "bz-30", AdScene.TYPE_splash, 30), octopus("oct-80", 80)));
        request.setSplashCallback(splash(calls));
        PositionFactory.startBidding(request);
        TestSupport.waitFor(() -> calls.contains("dismiss"));
        assertEquals(List.of("exposure:80", "dismiss"), calls);
        assertEquals(List.of("30:1", "50:1", "80:2"), statusByPrice(request));
    }

    @Test
    public void interstitialBiddingShowsTheLoadedBid() {
        AdRequest request = request(activity, "bid_inter");
        // The 90 bid fails to load, so the lower 70 bid wins. The failed loader reads -1:-1
        // because its ecpm is -1 as well.
        request.setBiddingPositions(List.of(position("o-inter", OCTOPUS_GROUP, "oct-inter-70", AdScene.TYPE_interaction, 70), position("o-inter", OCTOPUS_GROUP, "fail-oct-inter", AdScene.TYPE_interaction, 90)));
        request.setInteractionCallback(interaction(calls));
        PositionFactory.startBidding(request);
        TestSupport.waitFor(() -> calls.contains("dismiss"));
        assertEquals(List.of("exposure:70", "dismiss"), calls);
        assertEquals(List.of("-1:-1", "70:2"), statusByPrice(request));
    }

    @Test
    public void finishBiddingTellsTheCallbackWhyNoneWon() {
        AdRequest request = request(activity, "bid_none");
        request.setBiddingPositions(List.of(octopus("fail-oct", 50), position("z-splash", BEIZI, "fail-bz", AdScene.TYPE_splash, 60)));
        request.setSplashCallback(splash(calls));
        PositionFactory.startBidding(request);
        TestSupport.waitFor(() -> !calls.isEmpty());
        // With no bid loaded, the failure carries the count 0 and both load errors joined by a
        // semicolon.
        assertEquals(List.of("fail:暂无可用广告(0):3:onAdFailedToLoad;3:onAdFailedToLoad"), calls);
    }

    @Test
    public void waterfallTriesOnlyPricesAboveTheBestBidHighestFirst() {
        AdPosition p50 = octopus("oct-50", 50), p70 = octopus("oct-70", 70), p90 = octopus("oct-90", 90);
        // Waterfall positions are given out of price order, yet they are still tried highest
        // first.
        AdRequest request = request(activity, "bid_waterfall", p50, p90, p70);
        request.setBiddingPositions(List.of(octopus("oct-60", 60)));
        request.setSplashCallback(splash(calls));
        PositionFactory.startBidding(request);
        TestSupport.waitFor(() -> calls.contains("dismiss"));
        assertEquals(List.of("exposure:90", "dismiss"), calls);
        assertEquals(List.of("60:1", "90:2"), statusByPrice(request));
        // The 90 position loaded and won, so 70 was never requested. 50 was never eligible, being
        // below the 60 bid.
        assertFalse(p70.isRequested() || p50.isRequested());
    }

    @Test
    public void waterfallStartsMaxConcurrentPerCallAboveTheDefaultPrice() {
        AdPosition p50 = octopus("oct-50", 50), p70 = octopus("oct-70", 70), p90 = octopus("oct-90", 90), p120 = octopus("oct-120", 120);
        AdRequest request = request(activity, "waterfall", p70, p120, p50, p90);
        request.setDefaultPrice(60);
        request.setMaxConcurrent(2);
        request.setSplashCallback(splash(calls));
        // The first call requests the two highest positions above 60, which are 120 and 90,
        // because maxConcurrent is 2.
        PositionFactory.handleValuationPrice(request);
        assertEquals(List.of(false, true, false, true), List.of(p70.isRequested(), p120.isRequested(), p50.isRequested(), p90.isRequested()));
        // The second call takes the next eligible position, 70. 50 stays untouched because it is
        // below the default price of 60.
        PositionFactory.handleValuationPrice(request);
        assertTrue(p70.isRequested());
        assertFalse(p50.isRequested());
        TestSupport.waitFor(() -> calls.contains("dismiss"));
        assertEquals(List.of("exposure:120", "dismiss"), calls);
        assertEquals(List.of("70:1", "90:1", "120:2"), statusByPrice(request));
    }

    @Test
    public void waterfallGoesOnPastAFailedHigherPosition() {
        AdPosition failed = octopus("fail-oct-120", 120), p90 = octopus("oct-90", 90);
        // The 120 position fails, so the waterfall carries on to 90, which shows and finishes the
        // request.
        AdRequest request = request(activity, "waterfall_failed", failed, p90);
        request.setDefaultPrice(60);
        request.setSplashCallback(splash(calls));
        PositionFactory.handleValuationPrice(request);
        TestSupport.waitFor(() -> calls.contains("dismiss"));
        assertEquals(List.of("exposure:90", "dismiss"), calls);
        assertTrue(request.isFinished());
    }

    @Test
    public void biddingPollsALoaderThatOnlyChangesItsStatus() {
        AdRequest request = request(activity, "bid_poll");
        // The raw configuration QbManagerHolder.loadSplash parses: bidding on, with one entry on
        // platformType 4 (BD) priced 10.
        String data = "{\"bidding\":1,\"biddingList\":[{\"posId\":\"b-bid\",\"platformType\":4,\"codeId\":\"bd-bid\",\"price\":10}]}";
        QbManagerHolder.loadSplash(data, new SplashConfig.SplashConfigBuilder().codeId("bid_poll").build(), "req-poll", activity,
                request.getContainer(), 0, false, splash(calls));
        // The bid's view reaches the container although no splash callback has fired.
        TestSupport.waitFor(() -> request.getContainer().getChildCount() > 0);
        assertEquals("bd-bid", ((TextView) request.getContainer().getChildAt(0)).getText().toString());
        assertTrue(calls.isEmpty());
    }
}
