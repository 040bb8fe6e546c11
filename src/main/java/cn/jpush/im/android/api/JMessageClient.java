package cn.jpush.im.android.api;

import cn.zensaro.biz.manager.ConversationManager;

/**
 * Only the shown static entry points; it holds no state of its own.
 */
public final class JMessageClient {

    /**
     * Never instantiated.
     */
    private JMessageClient() {
    }

    /** Removes the group's conversation; false when there was none. */
    public static boolean deleteGroupConversation(long groupId) {
        return ConversationManager.getInstance().deleteGroupConversation(groupId);
    }
}
