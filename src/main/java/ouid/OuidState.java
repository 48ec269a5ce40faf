package ouid;

/**
 * What OuidSdk.init found out.
 */
public class OuidState {
    public static boolean initialized = false;
    public static boolean enabled = false;
}
