// Stand-in for the Baidu ad SDK: init only remembers the app id; not the real SDK.
package com.baidu.mobads.sdk.api;

import android.content.Context;

public class BaiduAdSdk {

    public static String appId;

    public static boolean init(Context context, String appId) {
        if (appId == null || appId.isEmpty()) {
            return false;
        }
        BaiduAdSdk.appId = appId;
        return true;
    }
}
