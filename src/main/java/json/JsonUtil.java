package json;

import com.google.gson.Gson;

/**
 * JSON through Gson. Numbers read into a Map come back as Double, so readers go through ValueUtil.
 */
public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
