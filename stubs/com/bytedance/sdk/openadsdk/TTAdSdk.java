// Stand-in for the CSJ ad SDK: init remembers the app id and the manager makes ad loaders; not the real SDK.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {

    public static String appId;

    private static final AdManager MANAGER = new AdManager();

    public static boolean init(Context context, String appId) {
        if (appId == null || appId.isEmpty()) {
            return false;
        }
        TTAdSdk.appId = appId;
        return true;
    }

    public static AdManager getAdManager() {
        return MANAGER;
    }

    public static class AdManager {
        public TTAdNative createAdNative(Context context) {
            return new TTAdNative(context);
        }
    }
}
