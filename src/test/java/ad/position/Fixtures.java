/*
 * Builds the positions, requests and load callbacks the test classes share. Every position has its
 * callback enabled. Every request gets the activity, a new FrameLayout container, a fixed user id
 * and a request id of req- plus its position id.
 */
package ad.position;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adtype.AdScene;
import app.qb.manager.QbManagerHolder;
import model.AdPosition;
import model.AdRequest;

/**
 * Requests and positions built the way QbManagerHolder builds them.
 */
final class Fixtures {
    static final int CSJ = 1, GDT = 2, BD = 4, BEIZI = 11, OCTOPUS_GROUP = 14;

    static AdPosition position(String posId, int platformType, String codeId, AdScene scene, int price) {
        AdPosition position = new AdPosition();
        position.setPosId(posId);
        position.setPlatformType(platformType);
        position.setCodeId(codeId);
        position.setAdScene(scene);
        position.setPrice(price);
        position.setCallbackEnabled(true);
        return position;
    }

    /**
     * The first position, if any, becomes the request's current position. Bidding tests pass none
     * and set bidding positions instead.
     */
    static AdRequest request(Activity activity, String positionId, AdPosition... positions) {
        AdRequest request = new AdRequest();
        request.setActivity(activity);
        request.setPositionId(positionId);
        request.setRequestId("req-" + positionId);
        request.setUserId("user-1");
        request.setContainer(new FrameLayout(activity));
        request.setAllPositions(new ArrayList<>(Arrays.asList(positions)));
        if (positions.length > 0) {
            request.setPosition(positions[0]);
        }
        return request;
    }

    /**
     * Records onDone as done and onSuccess as success, so a test can tell a hand-over from a
     * success.
     */
    static QbManagerHolder.LoadCallback load(final List<String> calls) {
        return new QbManagerHolder.LoadCallback() {
            public void onDone() { calls.add("done"); }
            public void onSuccess(List<Boolean> doneList) { calls.add("success"); }
        };
    }
}
