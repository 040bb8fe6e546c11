/*
 * Carries one message's fields, most of them read from its JSON payload, plus local state set
 * after reading: MessageLoader.load sets content, direction and status, and
 * Conversation.addMessage sets the id. Target and sender info are not stored but looked up on each
 * call through GroupManager or UserManager.
 */
package cn.zensaro.biz.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.zensaro.biz.manager.UserManager;

/** A message of a conversation. Its other fields are read from the message's JSON payload. */
public class InternalMessage extends Message {

    /**
     * These four are set after the message is built: id by Conversation.addMessage, and content,
     * direct and status by MessageLoader.load or the public constructor.
     */
    private transient int id;
    private transient MessageContent content;
    private transient MessageDirect direct;
    private transient MessageStatus status;
    private ConversationType targetType;
    private String targetID;
    private String targetAppKey;
    private String fromID;
    private String fromAppKey;
    private String fromName;
    private Integer fromNameType = 0;
    /**
     * Boxed, so it can hold null; the initializer and the public constructor give it a number.
     */
    private Long serverMessageId = 0L;
    private long createTime;
    private long senderUserInfoMTime;
    private boolean atMe;
    private boolean atAll;
    private MessageSendingOptions sendingOptions = new MessageSendingOptions();

    /**
     * Sets nothing itself; the field initializers still run, and content, direct and status stay
     * null until their setters are called.
     */
    private InternalMessage() {
    }

    public InternalMessage(ConversationType targetType, String targetID, String targetAppKey, MessageContent content,
                    String fromID, String fromAppKey, String fromName, long serverMessageId, long createTime) {
        this.targetType = targetType;
        this.targetID = targetID;
        this.targetAppKey = targetAppKey;
        this.content = content;
        this.fromID = fromID;
        this.fromAppKey = fromAppKey;
        this.fromName = fromName;
        this.serverMessageId = serverMessageId;
        this.createTime = createTime;
        // A message built this way counts as received, so Conversation.addMessage raises the
        // unread count for it. Conversation.buildMessage builds group notices this way.
        this.direct = MessageDirect.receive;
        this.status = MessageStatus.receive_success;
    }

    /** The conversation's local number of the message. */
    public int getId() {
        // The conversation's message count right after the message was added, so numbering starts
        // at 1 and a conversation's third message gets 3. It stays 0 until the message is added.
        return id;
    }

    /**
     * Package-private, so only classes of this package, such as Conversation, number messages.
     */
    void setId(int id) {
        this.id = id;
    }

    @Override
    public ConversationType getTargetType() {
        return targetType;
    }

    public String getTargetID() {
        return targetID;
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }

    /** The conversation's other side, for a single message the sender or receiver that isn't this user. */
    public void setTarget(String targetID, String targetAppKey) {
        this.targetID = targetID;
        this.targetAppKey = targetAppKey;
    }

    /** The target's UserInfo for a single message, GroupInfo for a group one; null while unknown. */
    public Object getTargetInfo() {
        // A group target's id is parsed as a long group id. Every other type is looked up as a
        // username with the app key, through a linear scan of UserManager.
        return Conversation.targetInfo(targetType, targetID, targetAppKey);
    }

    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public ContentType getContentType() {
        // Reads through content, so content must be set first.
        return content.getContentType();
    }

    public MessageDirect getDirect() {
        return direct;
    }

    public void setDirect(MessageDirect direct) {
        this.direct = direct;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public MessageSendingOptions getSendingOptions() {
        return sendingOptions;
    }

    public UserInfo getFromUser() {
        // Looks up fromID as a username together with fromAppKey; null when no such user is
        // stored.
        return UserManager.getInstance().getUserInfo(fromID, fromAppKey);
    }

    public String getFromID() {
        return fromID;
    }

    public String getFromAppKey() {
        return fromAppKey;
    }

    public String getFromName() {
        return fromName;
    }

    /** 1 when the sender's given name is shown as it is. */
    public Integer getFromNameType() {
        return fromNameType;
    }

    public boolean isAtMe() {
        return atMe;
    }

    public boolean isAtAll() {
        return atAll;
    }

    public Long getServerMessageId() {
        return serverMessageId;
    }

    /** When the sender's info last changed, as the message tells it. */
    public long getSenderUserInfoMTime() {
        return senderUserInfoMTime;
    }

    public long getCreateTime() {
        return createTime;
    }
}
