/*
 * Keeps each conversation once, in a process-wide map keyed by type and target, so a lookup and a
 * later create for the same target reach the same object. MessageLoader makes conversations of
 * every type through createGroupConversation, not only group ones.
 */
package cn.zensaro.biz.manager;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.zensaro.biz.model.Conversation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The conversations, in memory. A group's or chatroom's is found by its id alone. */
public final class ConversationManager {

    private static final ConversationManager instance = new ConversationManager();

    private final Map<String, Conversation> conversations = new ConcurrentHashMap<>();

    public static ConversationManager getInstance() {
        return instance;
    }

    /**
     * Null when no conversation has that key. For group and chatroom types the appKey does not
     * change the key.
     */
    public Conversation getConversation(ConversationType type, String targetId, String appKey) {
        return conversations.get(key(type, targetId, appKey));
    }

    public Conversation getConversation(long groupId) {
        return getConversation(ConversationType.group, String.valueOf(groupId), "");
    }

    /** The conversation with that target, made when there is none yet. */
    public Conversation createGroupConversation(ConversationType type, String targetId, String appKey,
                                                String title, int unReadMsgCnt) {
        // computeIfAbsent makes the conversation at most once per key, even under concurrent
        // calls. An existing one is returned as it is, keeping its own title and unread count, and
        // the title and count given here are dropped.
        return conversations.computeIfAbsent(key(type, targetId, appKey),
                k -> new Conversation(type, targetId, appKey, title, unReadMsgCnt));
    }

    public boolean deleteGroupConversation(long groupId) {
        return conversations.remove(key(ConversationType.group, String.valueOf(groupId), "")) != null;
    }

    private static String key(ConversationType type, String targetId, String appKey) {
        // Single conversations keep the appKey in the key. Other types key on type and id alone,
        // so group 42 has the same key whatever appKey is passed.
        return type == ConversationType.single ? type + "/" + targetId + "/" + appKey : type + "/" + targetId;
    }
}
