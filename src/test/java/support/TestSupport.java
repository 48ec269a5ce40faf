package support;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ad.tb.TbManager;
import model.AdConfig;
import server.AdServer;

/**
 * What the tests share: the server stand-in (one per test JVM, on its fixed ports), an activity
 * with the SDK's permissions, the main looper run until something has happened, and the
 * callbacks' results as text.
 */
public final class TestSupport {
    private static AdServer server;

    public static AdServer server() {
        if (server == null) {
            server = AdServer.start("stubs/server/data.json");
        }
        return server;
    }

    public static Activity activity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs the main looper (and its delayed tasks) until the condition holds; fails after 20 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * TbManager.init against the server stand-in; returns "ok" or the failure message.
     */
    public static String init(Activity activity, String appId) {
        server();
        final List<String> result = new ArrayList<>();
        TbManager.init(activity, new AdConfig.AdConfigBuilder().appId(appId).build(), new TbManager.InitCallback() {
            @Override
            public void onSuccess() {
                result.add("ok");
            }

            @Override
            public void onFail(String errorMsg) {
                result.add(errorMsg);
            }

            @Override
            public void onStart() {
            }
        });
        waitFor(() -> !result.isEmpty());
        return result.get(0);
    }

    /**
     * The events uploaded for one app-facing position, as "code:message" of each.
     */
    public static List<String> events(String positionId) {
        List<String> events = new ArrayList<>();
        synchronized (server().uploads) {
            for (Map<String, Object> upload : server().uploads) {
                if (positionId.equals(upload.get("positionId"))) {
                    events.add(String.valueOf(upload.get("actionList")) + upload.get("errorNum"));
                }
            }
        }
        return events;
    }
}
