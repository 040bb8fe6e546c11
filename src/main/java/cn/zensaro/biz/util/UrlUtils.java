package cn.zensaro.biz.util;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import cn.zensaro.biz.JMessageGlobals;
import cn.zensaro.biz.httptask.task.JsonModels;
import cn.zensaro.common.json.JsonUtils;

/** Media keys and addresses, and the values read from event contents. */
public final class UrlUtils {

    private UrlUtils() {
    }

    /** The last segment of the key's path. */
    public static String getFileName(String mediaKey) {
        return mediaKey.substring(mediaKey.lastIndexOf('/') + 1);
    }

    /** The part before "://", or null when there is none. */
    public static String getScheme(String mediaKey) {
        int end = mediaKey == null ? -1 : mediaKey.indexOf("://");
        return end > 0 ? mediaKey.substring(0, end) : null;
    }

    /** The address with the query's parts joined after a "?"; unchanged when there are none. */
    public static String appendQuery(String url, String[] queryParts) {
        // The parts are joined with no separator, so each must carry its own "&" or "=".
        return queryParts.length == 0 ? url : url + "?" + TextUtils.join("", queryParts);
    }

    /** The service's address of the key's media of that kind, with the suffix when there is one. */
    public static String buildMediaUrl(String mediaKey, String kind, String suffix) {
        return JMessageGlobals.serverUrl + "/" + kind + "/" + mediaKey.substring(mediaKey.indexOf("://") + 3)
                + (suffix == null ? "" : suffix);
    }

    /** A key that is an address already is downloaded as it is, the thumbnail too. */
    public static String buildUrl(String mediaKey, boolean thumbnail) {
        return mediaKey;
    }

    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }

    public static JsonModels.UpdateEntity parseUpdateEntity(String json) {
        return JsonUtils.fromJson(json, JsonModels.UpdateEntity.class);
    }

    /** The "nickname" of a nickname event's content. */
    public static String parseNickname(String json) {
        JsonElement value = field(json, "nickname");
        return value == null ? null : value.getAsString();
    }

    /** The "owner" of an exit event's content: the group's new owner, or 0. */
    public static long parseOwnerId(String json) {
        JsonElement value = field(json, "owner");
        // A missing field, a JSON null and unparsable content all give 0.
        return value == null ? 0 : value.getAsLong();
    }

    private static JsonElement field(String json, String name) {
        try {
            // Text that fails to parse or is not a JSON object gives null, the same as a missing
            // field. A JSON null also counts as missing.
            JsonElement value = JsonParser.parseString(json).getAsJsonObject().get(name);
            return value == null || value.isJsonNull() ? null : value;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
