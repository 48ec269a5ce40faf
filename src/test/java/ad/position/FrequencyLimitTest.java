/*
 * Exercises PositionFactory's request and show frequency limits against a fixed clock and the
 * limit strings AdCacheUtil stores. A stored limit reads
 * maxCount_intervalMillis_windowStart_remaining and starts as -1_0_0_-1. A check returns -1 to
 * allow the request, otherwise the seconds left in the window. checkFrequencyLimitWithMap puts the
 * show limit into an extras map, and the alternate store is written only once an ad shows.
 */
package ad.position;

import static ad.position.Fixtures.*;
import static support.Calls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adtype.AdScene;
import app.ad.OctopusSplash;
import model.AdPosition;
import model.AdRequest;
import support.TestSupport;
import util.AdCacheUtil;

@RunWith(RobolectricTestRunner.class)
public class FrequencyLimitTest {
    private static final long SECOND = 1000L, DAY = 86400000L;
    private final Activity activity = TestSupport.activity();
    /**
     * A fixed local noon gives repeatable window times, and adding DAY lands on the next calendar
     * day.
     */
    private final long t0 = noon();

    private static long noon() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MAY, 10, 12, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private AdPosition limited(String codeId, int maxCount, int intervalSeconds, int limitDays) {
        AdPosition position = position("o-splash", OCTOPUS_GROUP, codeId, AdScene.TYPE_splash, 0);
        position.setMaxCount(maxCount);
        position.setIntervalSeconds(intervalSeconds);
        position.setLimitDays(limitDays);
        return position;
    }

    private int check(AdPosition position, long time) {
        return PositionFactory.checkFrequencyLimit(activity, position, new Date(time));
    }

    private String stored(String codeId) {
        return AdCacheUtil.readSaveLimit(activity, codeId);
    }

    @Test
    public void requestLimitCountsDownWithinTheWindowThenWaitsThenOpensANewWindow() {
        AdPosition position = limited("lim-1", 2, 600, 0);
        assertEquals("-1_0_0_-1", stored("lim-1"));
        assertEquals(-1, check(position, t0));
        assertEquals("2_600000_" + t0 + "_1", stored("lim-1"));
        assertEquals(-1, check(position, t0 + 10 * SECOND));
        assertEquals("2_600000_" + t0 + "_0", stored("lim-1"));
        // After two allowed requests none remain, so at 150 seconds the check refuses with 600 -
        // 150 = 450 seconds left and leaves the store unchanged.
        assertEquals(450, check(position, t0 + 150 * SECOND));
        assertEquals("2_600000_" + t0 + "_0", stored("lim-1"));
        // At exactly 600 seconds, a new window opens at that time with one of its two requests
        // already used.
        assertEquals(-1, check(position, t0 + 600 * SECOND));
        assertEquals("2_600000_" + (t0 + 600 * SECOND) + "_1", stored("lim-1"));
    }

    @Test
    public void noLimitOrAnUnsetIntervalAllowsAndStoresNothingWhileZeroCountRefuses() {
        // A maxCount of -1 or an interval of 0 allows without storing anything. A maxCount of 0
        // refuses at once, returning 0.
        assertEquals(-1, check(limited("lim-none", -1, 600, 0), t0));
        assertEquals(-1, check(limited("lim-none", 3, 0, 0), t0));
        assertEquals("-1_0_0_-1", stored("lim-none"));
        assertEquals(0, check(limited("lim-zero", 0, 600, 0), t0));
    }

    @Test
    public void usedUpCountResetsOnceLimitDaysCalendarDaysHavePassed() {
        AdPosition position = limited("lim-day", 1, 3 * 86400, 1);
        assertEquals(-1, check(position, t0));
        // One hour in, the single request is used, so 259200 - 3600 = 255600 seconds remain.
        assertEquals(3 * 86400 - 3600, check(position, t0 + 3600 * SECOND));
        // A calendar day later the count resets although the three-day window has not run out. The
        // new window starts there with its request used.
        assertEquals(-1, check(position, t0 + DAY));
        assertEquals("1_259200000_" + (t0 + DAY) + "_0", stored("lim-day"));
        assertEquals(3 * 86400 - 60, check(position, t0 + DAY + 60 * SECOND));
    }

    @Test
    public void showLimitIsUsedOnlyWhenTheAdShows() {
        AdPosition position = limited("oct-shown", -1, 0, 0);
        position.setMapMaxCount(1);
        position.setMapIntervalSeconds(600);
        AdRequest request = request(activity, "show_limit");
        request.setFinished(true);
        request.setSplashCallback(splash(new ArrayList<>()));
        OctopusSplash neverShown = new OctopusSplash();
        neverShown.load(request, position);
        Map<String, Object> extras = new HashMap<>();
        // The check puts the show limit into extras as saveLimit, with its one show already
        // counted, but writes nothing to the alternate store.
        assertEquals(-1, PositionFactory.checkFrequencyLimitWithMap(activity, position, new Date(t0), extras));
        assertEquals("1_600000_" + t0 + "_0", extras.get("saveLimit"));
        assertEquals("-1_0_0_-1", AdCacheUtil.readSaveLimitAlt(activity, "oct-shown"));
        OctopusSplash shown = new OctopusSplash();
        shown.load(request, position);
        TestSupport.waitFor(() -> neverShown.getStatus() == 1 && shown.getStatus() == 1);
        shown.show(activity);
        String[] parts = AdCacheUtil.readSaveLimitAlt(activity, "oct-shown").split("_");
        // After showing, the alternate store holds maxCount 1, 600000 ms and 0 shows left. The
        // window start comes from the clock, so it is skipped.
        assertEquals(List.of("1", "600000", "0"), List.of(parts[0], parts[1], parts[3]));
        OctopusSplash refused = new OctopusSplash();
        refused.load(request, position);
        // A third load is refused outright with the show-limit message.
        assertEquals(-1, refused.getStatus());
        assertTrue(refused.getErrorMessage(), refused.getErrorMessage().matches("超过展现次数，请(59\\d|600)秒后再试"));
    }
}
