package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's cache, kept in its own SharedPreferences. Each value is read under the key it is saved
 * under; a value never saved reads as its default.
 */
public class AdCacheUtil {
    private static final String NAME = "tb_ad_cache";

    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    private static String get(Context context, String key, String def) {
        return sp(context).getString(key, def);
    }

    private static void putInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    private static int getInt(Context context, String key, int def) {
        return sp(context).getInt(key, def);
    }

    // The "-N" of the app id: the URL group used when no option is set.
    public static void saveAppNumber(Context context, int number) {
        putInt(context, "appNumber", number);
    }

    public static int getDefaultServerType(Context context) {
        return getInt(context, "appNumber", 0);
    }

    public static void saveAppId(Context context, String appId) {
        put(context, "appId", appId);
    }

    public static String getAppId(Context context) {
        return get(context, "appId", "");
    }

    // AdConfig.option: a URL group that overrides the app number; 0 for none.
    public static void saveOption(Context context, int option) {
        putInt(context, "option", option);
    }

    public static int getServerType(Context context) {
        return getInt(context, "option", 0);
    }

    // AdConfig.setting: 0 uses the live URLs, anything else the test URLs.
    public static void saveSetting(Context context, int setting) {
        putInt(context, "setting", setting);
    }

    public static int getTestMode(Context context) {
        return getInt(context, "setting", 0);
    }

    public static void saveAdRequestUrl(Context context, String url) {
        put(context, "adRequestUrl", url);
    }

    public static String getApiBaseUrl(Context context) {
        return get(context, "adRequestUrl", "");
    }

    public static void saveDataUploadUrl(Context context, String url) {
        put(context, "dataUploadUrl", url);
    }

    public static String getUploadBaseUrl(Context context) {
        return get(context, "dataUploadUrl", "");
    }

    public static void saveRiskLevel(Context context, int riskLevel) {
        putInt(context, "riskLevel", riskLevel);
    }

    public static void saveRequestTime(Context context, long time, String id) {
        sp(context).edit().putLong("requestTime_" + id, time).apply();
    }

    public static long getRequestTime(Context context, String id) {
        return sp(context).getLong("requestTime_" + id, 0L);
    }

    public static void savePositionCache(Context context, String data, String id) {
        put(context, "position_" + id, data);
    }

    public static String getPositionCache(Context context, String id) {
        return get(context, "position_" + id, "");
    }

    // The init data as the server sent it, still encrypted.
    public static void saveInitCache(Context context, String data) {
        put(context, "initCache", data);
    }

    public static String getInitCache(Context context) {
        return get(context, "initCache", "");
    }

    // The decrypted init data, appThirdMap included.
    public static void saveConfig(Context context, String json) {
        put(context, "config", json);
    }

    public static String getConfig(Context context) {
        return get(context, "config", "{}");
    }

    public static void saveCacheExpireMinutes(Context context, int minutes) {
        putInt(context, "cacheExpire", minutes);
    }

    public static int getCacheExpireMinutes(Context context) {
        return getInt(context, "cacheExpire", 0);
    }

    public static void saveEncryptKey(Context context, String key) {
        put(context, "encryptKey", key);
    }

    public static String getEncryptKey(Context context) {
        return get(context, "encryptKey", "");
    }

    // 1 until the platform's init has succeeded, so the platform is started again before a load.
    public static void saveReInitFlag(Context context, String platformId, int reInit) {
        putInt(context, "reInit_" + platformId, reInit);
    }

    public static int readReInitFlag(Context context, String platformId) {
        return getInt(context, "reInit_" + platformId, 1);
    }

    // Set while a GDT request or dialog is open.
    public static void setFlag(Context context, boolean flag) {
        sp(context).edit().putBoolean("flag", flag).apply();
    }

    // Limits are kept as maxCount_intervalMs_windowStart_remaining.
    public static String readSaveLimit(Context context, String codeId) {
        return get(context, "saveLimit_" + codeId, "-1_0_0_-1");
    }

    public static void writeSaveLimit(Context context, String codeId, String value) {
        put(context, "saveLimit_" + codeId, value);
    }

    public static String readSaveLimitAlt(Context context, String codeId) {
        return get(context, "saveLimitAlt_" + codeId, "-1_0_0_-1");
    }

    public static void writeSaveLimitAlt(Context context, String codeId, String value) {
        put(context, "saveLimitAlt_" + codeId, value);
    }

    public static int readBackFlowCount(Context context, String id) {
        return getInt(context, "backFlow_" + id, 0);
    }

    public static void writeBackFlowCount(Context context, int count, String id) {
        putInt(context, "backFlow_" + id, count);
    }
}
