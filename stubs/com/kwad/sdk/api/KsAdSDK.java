// Stand-in for the KS (Kuaishou) ad SDK: only its init, which starts when given an app id; not the real SDK.
package com.kwad.sdk.api;

import android.content.Context;

public class KsAdSDK {
    public static boolean init(Context context, String appId) {
        return appId != null && !appId.isEmpty();
    }
}
