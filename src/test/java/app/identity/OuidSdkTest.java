/*
 * Checks that OuidSdk answers only after initialization. Before init, both isEnabled and getOuid
 * throw. After init, getOuid returns the id that the OuidClient holder instance gives for the key
 * OUID.
 */
package app.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ouid.OuidClient;
import ouid.OuidState;

@RunWith(RobolectricTestRunner.class)
public class OuidSdkTest {

    @Test
    public void answersFromTheDeviceIdServiceOnlyAfterInit() {
        Context context = RuntimeEnvironment.getApplication();
        // the state outlives a test method in this JVM; start from a fresh process's state
        OuidState.initialized = false;
        OuidState.enabled = false;
        assertThrows(RuntimeException.class, OuidSdk::isEnabled);
        assertThrows(RuntimeException.class, () -> OuidSdk.getOuid(context));

        OuidSdk.init(context);
        assertTrue(OuidSdk.isEnabled());
        // Read straight from the client so the comparison does not depend on a fixed id; the id
        // must also be non-empty.
        String expected = OuidClient.Holder.INSTANCE.getId(context, "OUID");
        assertTrue(!expected.isEmpty());
        assertEquals(expected, OuidSdk.getOuid(context));
    }
}
