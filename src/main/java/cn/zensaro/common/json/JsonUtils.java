package cn.zensaro.common.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public final class JsonUtils {

    private static final Gson gson = new Gson();

    private JsonUtils() {
    }

    /** The object that the JSON text describes, or null when the text is no such JSON. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            // Only JsonParseException is caught. Gson itself returns null for null or empty text.
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
