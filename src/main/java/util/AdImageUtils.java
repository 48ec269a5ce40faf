package util;

import android.content.Context;

public class AdImageUtils {
    /**
     * A new id for one request of a position on this device.
     */
    public static String getRequestId(Context context, String id) {
        return Md5Util.md5(DeviceId.getDeviceId(context) + id + System.nanoTime());
    }
}
