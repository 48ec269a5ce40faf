/*
 * Reads two device identifiers, the IMEI through TelephonyManager and the ANDROID_ID from
 * Settings.Secure, and returns "" in place of null.
 */
package util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceId {
    /**
     * "" where the device gives no IMEI to this app.
     */
    public static String getImei(Context context) {
        // Any exception, including a missing telephony service or a SecurityException when the
        // permission is denied, ends up as "".
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceId(Context context) {
        // The value may be null, which becomes "" before AdImageUtils hashes it.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
