/*
 * Tag strings passed as the first argument of the SDK's Log.d calls.
 */
package app.log;

/**
 * Log tags.
 */
public interface TagConstants {
    String TAG = "TbMob";
    String network = "TbMobNetwork";
    String tbManagerHolderPosition = "TbMobPosition";
}
