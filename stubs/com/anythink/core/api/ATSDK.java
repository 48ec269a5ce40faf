// Stand-in for the TopOn ad SDK: only its init, which starts when given an app id; not the real SDK.
package com.anythink.core.api;

import android.content.Context;

public class ATSDK {
    public static boolean init(Context context, String appId) {
        return appId != null && !appId.isEmpty();
    }
}
