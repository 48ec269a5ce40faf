/*
 * Reports network facts about the device: the first non-loopback IPv4 address, and a small code
 * for the SIM operator taken from the operator's numeric id. Neither method throws for a missing
 * value; each falls back to "" or 0.
 */
package util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceInfo {
    /**
     * The device's first non-loopback IPv4 address, "" when it has none.
     */
    public static String getIp(Context context) {
        try {
            // Interfaces are checked in the order the system lists them, and the first IPv4
            // address that is not loopback is returned. Any failure while listing them gives "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    /**
     * 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 unknown.
     */
    public static int getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager or a null operator string gives 0. The operator string is matched as a
        // whole, so "46001" gives 2.
        String op = tm == null ? null : tm.getSimOperator();
        if (op == null) {
            return 0;
        }
        // Any code not listed here, including "" when no SIM is present, falls to 0.
        switch (op) {
            case "46000":
            case "46002":
            case "46007":
                return 1;
            case "46001":
            case "46006":
                return 2;
            case "46003":
            case "46005":
            case "46011":
                return 3;
            default:
                return 0;
        }
    }
}
