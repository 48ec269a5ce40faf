/*
 * Covers the close dialog built by PositionFactory.showCloseDialog and the back-flow ads loaded by
 * PositionFactory.handleBackFlow. Closing the dialog, through its close view or a feed failure,
 * sets the static PositionFactory.userClosed and hides the dialog. Only the close view counts a
 * back flow. handleBackFlow counts closes per back-flow id in AdCacheUtil, and on every
 * (backflowInterval + 1)-th close it loads the listed position, whose request limit then appears
 * in AdCacheUtil.
 */
package ad.position;

import static ad.position.Fixtures.*;
import static support.Calls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tb.mob.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.AdRequest;
import support.TestSupport;
import util.AdCacheUtil;

@RunWith(RobolectricTestRunner.class)
public class CloseDialogTest {
    private final Activity activity = TestSupport.activity();
    private final List<String> calls = new ArrayList<>();

    /**
     * Builds back-flow extras whose single position allows 10 requests per 600 seconds under
     * codeId oct-bf-<id>. A null id leaves the id key out, while the codeId still becomes
     * oct-bf-null.
     */
    private static Map<String, Object> backFlow(String id, int type, int interval) {
        Map<String, Object> position = new HashMap<>(Map.of("posId", "bf-reward", "platformType", 14, "codeId", "oct-bf-" + id,
                "maxCount", 10, "intervalSeconds", 600));
        Map<String, Object> extras = new HashMap<>(Map.of("type", type, "backflowInterval", interval, "positionList", List.of(position)));
        if (id != null) {
            extras.put("id", id);
        }
        return extras;
    }

    /**
     * Reads a codeId's stored limit and drops the window-start time. For example,
     * 10_600000_<start>_9 becomes 10_600000_9, and the unset -1_0_0_-1 becomes -1_0_-1.
     */
    private String loads(String id) {
        return AdCacheUtil.readSaveLimit(activity, "oct-bf-" + id).replaceAll("_\\d+_(-?\\d+)$", "_$1");
    }

    private AdRequest dialogRequest(int orientation) {
        // userClosed is static, so it is reset before each dialog to keep tests independent.
        PositionFactory.userClosed = false;
        AdRequest request = request(activity, "close_pos");
        request.setInteractionCallback(interaction(calls));
        request.setBackFlow(backFlow("bf-close", 0, 0));
        PositionFactory.showCloseDialog(orientation, activity, request);
        request.getDialog().show();
        return request;
    }

    @Test
    public void closeViewTellsTheAppDismissesAndCountsTheBackFlow() {
        AdRequest request = dialogRequest(1);
        assertSame(request.getContainer(), request.getDialog().findViewById(R.id.P));
        assertTrue(request.getCloseView().performClick());
        assertEquals(List.of("dismiss"), calls);
        assertTrue(PositionFactory.userClosed);
        assertFalse(request.getDialog().isShowing());
        assertEquals(1, AdCacheUtil.readBackFlowCount(activity, "bf-close"));
    }

    @Test
    public void feedCallbackForwardsToTheAppAndItsFailureDismissesWithoutBackFlow() {
        AdRequest request = dialogRequest(2);
        request.getFeedCallback().onExposure(7);
        request.getFeedCallback().onClick();
        assertFalse(PositionFactory.userClosed);
        assertTrue(request.getDialog().isShowing());
        request.getFeedCallback().onFail("no ad");
        assertEquals(List.of("exposure:7", "click", "fail:no ad"), calls);
        assertTrue(PositionFactory.userClosed);
        assertFalse(request.getDialog().isShowing());
        assertEquals(0, AdCacheUtil.readBackFlowCount(activity, "bf-close"));
    }

    @Test
    public void everyIntervalPlusOneThCloseLoadsTheBackFlowAdWithCountsPerId() {
        Map<String, Object> a = backFlow("bf-a", 6, 1), b = backFlow("bf-b", 6, 0);
        List<String> seen = new ArrayList<>();
        for (int close = 1; close <= 4; close++) {
            PositionFactory.handleBackFlow(a, activity);
            seen.add(loads("bf-a"));
        }
        PositionFactory.handleBackFlow(b, activity);
        // With interval 1, closes 2 and 4 load the ad, each using one of its 10 requests, while
        // closes 1 and 3 only count. With interval 0, id bf-b loads on its first close.
        assertEquals(List.of("-1_0_-1", "10_600000_9", "10_600000_9", "10_600000_8"), seen);
        assertEquals(4, AdCacheUtil.readBackFlowCount(activity, "bf-a"));
        assertEquals(1, AdCacheUtil.readBackFlowCount(activity, "bf-b"));
        assertEquals("10_600000_9", loads("bf-b"));
    }

    @Test
    public void backFlowWithoutExtrasOrIdDoesNothing() {
        PositionFactory.handleBackFlow(null, activity);
        PositionFactory.handleBackFlow(new HashMap<>(), activity);
        Map<String, Object> noId = backFlow(null, 6, 0);
        PositionFactory.handleBackFlow(noId, activity);
        PositionFactory.handleBackFlow(noId, activity);
        // An empty map and extras without an id neither count a close nor load the position, even
        // with interval 0.
        assertEquals(0, AdCacheUtil.readBackFlowCount(activity, ""));
        assertEquals("-1_0_-1", loads("null"));
    }
}
