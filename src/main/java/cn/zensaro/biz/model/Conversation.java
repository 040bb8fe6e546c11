package cn.zensaro.biz.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.zensaro.biz.manager.GroupManager;
import cn.zensaro.biz.manager.UserManager;

import java.util.ArrayList;
import java.util.List;

/** A conversation with a user, a group or a chatroom, and its messages. */
public class Conversation {

    private final ConversationType type;
    private final String targetId;
    private final String targetAppKey;
    private final String title;
    private int unReadMsgCnt;
    private long latestServerMessageId;
    private long latestMessageTime;
    /**
     * Guarded by this object's lock through the synchronized methods. Nothing here removes
     * messages, so ids stay unique.
     */
    private final List<InternalMessage> messages = new ArrayList<>();

    public Conversation(ConversationType type, String targetId, String targetAppKey, String title, int unReadMsgCnt) {
        this.type = type;
        this.targetId = targetId;
        this.targetAppKey = targetAppKey;
        this.title = title;
        this.unReadMsgCnt = unReadMsgCnt;
    }

    /** The target's UserInfo for a single conversation, GroupInfo for a group one; null while unknown. */
    static Object targetInfo(ConversationType type, String targetId, String appKey) {
        if (type == ConversationType.group) {
            // A group's target id must parse as a long, or this throws NumberFormatException.
            return GroupManager.getInstance().getGroupInfo(Long.parseLong(targetId));
        }
        return UserManager.getInstance().getUserInfo(targetId, appKey);
    }

    public ConversationType getType() {
        return type;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }

    public Object getTargetInfo() {
        return targetInfo(type, targetId, targetAppKey);
    }

    public String getTitle() {
        return title;
    }

    public synchronized int getUnReadMsgCnt() {
        return unReadMsgCnt;
    }

    /** Adds the message, numbered after the ones before it; a received one counts as unread. */
    public synchronized void addMessage(InternalMessage message) {
        messages.add(message);
        // Numbered after the add, so ids start at 1: the third message added gets 3.
        message.setId(messages.size());
        if (message.getDirect() == MessageDirect.receive) {
            // Sent messages never raise the unread count.
            unReadMsgCnt++;
        }
    }

    public synchronized void updateLatestMessage(long serverMessageId, long createTime) {
        // The last call wins, whatever its times.
        latestServerMessageId = serverMessageId;
        latestMessageTime = createTime;
    }

    public void updateMessageContent(InternalMessage message, MessageContent content) {
        // Not synchronized: the change is made on the message itself and does not touch the list.
        message.setContent(content);
    }

    public void updateMessageStatus(InternalMessage message, MessageStatus status) {
        message.setStatus(status);
    }

    /**
     * Adds a group notice as a received message of this conversation. fromType is accepted as the
     * callers give it; nothing here reads it.
     */
    public Message buildMessage(GroupNotice notice, String fromId, String fromType, String fromName,
                                long createTimeInSeconds, long serverMessageId, String fromAppKey) {
        // The message takes this conversation's type, target and app key. The time turns from
        // seconds to milliseconds: 12 becomes 12000.
        InternalMessage message = new InternalMessage(type, targetId, targetAppKey, notice, fromId, fromAppKey, fromName,
                serverMessageId, createTimeInSeconds * 1000);
        // Numbers the message and, as it is received, adds one to the unread count.
        addMessage(message);
        return message;
    }
}
