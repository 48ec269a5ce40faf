/*
 * Exposes an OUID client through static calls that record support and readiness in shared
 * OuidState flags. Call init first, because isEnabled and getOuid throw a RuntimeException until
 * it has run.
 */
package app.identity;

import android.content.Context;

import ouid.OuidClient;
import ouid.OuidState;

public class OuidSdk {
    /**
     * 初始化OUID SDK
     * 要获取OUID，必须先初始化
     */
    public static void init(Context context) {
        // Support is checked only here, against the application context, and calling init again
        // rechecks it.
        OuidState.enabled = OuidClient.Holder.INSTANCE.isSupported(context.getApplicationContext());
        OuidState.initialized = true;
    }

    /**
     * 判断OUID SDK是否被开启
     */
    public static boolean isEnabled() {
        if (!OuidState.initialized) {
            throw new RuntimeException("SDK Need Init First!");
        }
        return OuidState.enabled;
    }

    /**
     * 获取OUID
     */
    public static String getOuid(Context context) {
        if (!OuidState.initialized) {
            throw new RuntimeException("SDK Need Init First!");
        }
        return OuidClient.Holder.INSTANCE.getId(context.getApplicationContext(), "OUID");
    }
}
