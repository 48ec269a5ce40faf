/*
 * Sends ad events through RewardRequest.reportAction and reads back what the test server received.
 * The event helper derives message, request id and user id from the position id. The request id
 * becomes the upload's orderNo, so uploads can pick out a test's own upload among those of other
 * tests. Uploads arrive later and are awaited with awaitUpload.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import model.AdEventBuilder;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class EventReportTest {

    private static AdEventBuilder event(Activity activity, String positionId, String eventType, String codeId, String posId, Integer ecpm) {
        AdEventBuilder event = new AdEventBuilder();
        event.setActivity(activity);
        event.setPositionId(positionId);
        event.setSdkId(3);
        event.setEventType(eventType);
        event.setMessage("msg-" + positionId);
        event.setRequestId("req-" + positionId);
        event.setEventId("3_120");
        event.setUserId("user-" + positionId);
        event.setCodeId(codeId);
        event.setPosId(posId);
        event.setEcpm(ecpm);
        return event;
    }

    private static List<Map<String, Object>> uploads(String orderNo) {
        List<Map<String, Object>> found = new ArrayList<>();
        // Locks the server's upload list while scanning it, since uploads are added on other
        // threads.
        synchronized (TestSupport.server().uploads) {
            for (Map<String, Object> upload : TestSupport.server().uploads) {
                if (orderNo.equals(upload.get("orderNo"))) {
                    found.add(upload);
                }
            }
        }
        return found;
    }

    private static Map<String, Object> awaitUpload(String orderNo) {
        TestSupport.waitFor(() -> !uploads(orderNo).isEmpty());
        return uploads(orderNo).get(0);
    }

    @Test
    public void reportUploadsTheElevenValues() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        RewardRequest.reportAction(event(activity, "job9-all", "5", "code-9", "pos-9", 150));
        Map<String, Object> upload = awaitUpload("req-job9-all");
        assertEquals("job9-all", upload.get("positionId"));
        assertEquals(3, ((Number) upload.get("sdkId")).intValue());
        // The event type string becomes a numeric list, and JSON numbers come back as doubles,
        // hence 5.0.
        assertEquals(Arrays.asList(5.0), upload.get("actionList"));
        assertEquals("msg-job9-all", upload.get("errorNum"));
        assertEquals("user-job9-all", upload.get("appUserId"));
        assertEquals("code-9", upload.get("thirdPositionId"));
        assertEquals(150, ((Number) upload.get("cpm")).intValue());
        // remark joins the event id, the SDK version, appId= with posId, and url0, separated by
        // commas.
        assertEquals("3_120,v1.23.12.11,appId=pos-9,url0", upload.get("remark"));
    }

    @Test
    public void reportRulesForPositionActionListAndOptionalValues() {
        Activity activity = TestSupport.activity();
        assertEquals("ok", TestSupport.init(activity, "tbdemo-1"));
        // With an empty position id the orderNo would be req-, and nothing with that orderNo may
        // reach the server.
        RewardRequest.reportAction(event(activity, "", "9", "code-9", "pos-9", 1));
        // Comma-separated types give [9.0, 7.0]. A null ecpm, empty code id and null posId drop
        // cpm, thirdPositionId and the appId part of remark.
        RewardRequest.reportAction(event(activity, "job9-rules", "9,7", "", null, null));
        Map<String, Object> upload = awaitUpload("req-job9-rules");
        assertEquals(Arrays.asList(9.0, 7.0), upload.get("actionList"));
        assertFalse(upload.containsKey("cpm"));
        assertFalse(upload.containsKey("thirdPositionId"));
        assertEquals("3_120,v1.23.12.11,url0", upload.get("remark"));
        // Checked only once the later report has arrived.
        assertTrue(uploads("req-").isEmpty());
    }
}
