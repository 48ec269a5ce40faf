// Stand-in for the Sigmob ad SDK: only its init, which starts when given an app id; not the real SDK.
package com.sigmob.windad;

import android.content.Context;

public class WindAds {
    public static boolean init(Context context, String appId) {
        return appId != null && !appId.isEmpty();
    }
}
