package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;
import cn.zensaro.biz.model.Conversation;

import java.util.List;

/** Messages that a conversation got while the app was not told of them one by one. */
public class OfflineMessageEvent {

    /**
     * Every message in the list belongs to this conversation.
     */
    private final Conversation conversation;
    private final List<Message> offlineMessageList;

    /**
     * Not a MessageBaseEvent, so it carries no response code.
     */
    public OfflineMessageEvent(Conversation conversation, List<Message> offlineMessageList) {
        this.conversation = conversation;
        this.offlineMessageList = offlineMessageList;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public List<Message> getOfflineMessageList() {
        return offlineMessageList;
    }
}
