/*
 * Lists the manifest permissions each platform's SDK needs and checks them in one pass. Callers
 * pass a platform's array to check, which fails on the first permission that is not granted.
 */
package util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The permissions each platform's SDK needs before it may load, and those X5 needs.
 */
public class PermissionChecker {
    /**
     * Most platform constants point to this same array object. Because arrays are mutable, writing
     * an element through one of them changes all of them.
     */
    private static final String[] NETWORK = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};

    public static final String[] CSJ = NETWORK;
    /**
     * GDT also needs ACCESS_WIFI_STATE, so it has its own array.
     */
    public static final String[] GDT = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE};
    public static final String[] KS = NETWORK;
    public static final String[] BD = NETWORK;
    public static final String[] SIGMOB = NETWORK;
    public static final String[] MINTEGRAL = NETWORK;
    public static final String[] YM = NETWORK;
    public static final String[] BEIZI = NETWORK;
    public static final String[] INMOBI = NETWORK;
    public static final String[] OCTOPUS = NETWORK;
    public static final String[] OCTOPUS_GROUP = NETWORK;
    public static final String[] YOUTUBE = NETWORK;
    public static final String[] TOPON = NETWORK;
    public static final String[] QB = NETWORK;
    /**
     * Adds READ_PHONE_STATE to the two network permissions.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE};

    /**
     * true when every permission is granted.
     */
    public static boolean check(Context context, String[] permissions) {
        // An empty array passes, and the first denied permission ends the loop with false.
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
