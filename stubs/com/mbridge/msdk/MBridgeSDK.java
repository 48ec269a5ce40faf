// Stand-in for the Mintegral ad SDK: only its init, which starts when given an app id; not the real SDK.
package com.mbridge.msdk;

import android.content.Context;

public class MBridgeSDK {
    public static boolean init(Context context, String appId) {
        return appId != null && !appId.isEmpty();
    }
}
