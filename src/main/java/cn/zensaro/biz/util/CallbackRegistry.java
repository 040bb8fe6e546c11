/*
 * Holds the progress callbacks of each message download under a key built from target id, app key
 * and message id. Add, get and clear must be given the same three values to reach the same entry.
 */
package cn.zensaro.biz.util;

import cn.jpush.im.android.api.callback.ProgressUpdateCallback;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The progress callbacks that the app has set on a message's media download. */
public final class CallbackRegistry {

    private static final Map<String, Collection<ProgressUpdateCallback>> progressCallbacks = new ConcurrentHashMap<>();

    private CallbackRegistry() {
    }

    public static void addProgressCallback(String targetId, String appKey, int msgId, ProgressUpdateCallback callback) {
        // Makes one list per key, at most once even under concurrent adds. The copy-on-write list
        // lets callers iterate while others add, and adding the same callback twice keeps it
        // twice.
        progressCallbacks.computeIfAbsent(key(targetId, appKey, msgId), k -> new CopyOnWriteArrayList<>())
                .add(callback);
    }

    public static Collection<ProgressUpdateCallback> getProgressCallbacks(String targetId, String appKey, int msgId) {
        // Null, not an empty collection, when none were added or they were cleared; otherwise the
        // stored list itself.
        return progressCallbacks.get(key(targetId, appKey, msgId));
    }

    public static void clearProgressCallbacks(String targetId, String appKey, int msgId) {
        progressCallbacks.remove(key(targetId, appKey, msgId));
    }

    private static String key(String targetId, String appKey, int msgId) {
        // For example, target "42", app key "k" and message id 3 give the key "42/k/3".
        return targetId + "/" + appKey + "/" + msgId;
    }
}
