// Stand-in for the GDT ad SDK: init only remembers the app id; not the real SDK.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {

    public static String appId;

    public static boolean init(Context context, String appId) {
        if (appId == null || appId.isEmpty()) {
            return false;
        }
        GDTAdSdk.appId = appId;
        return true;
    }
}
