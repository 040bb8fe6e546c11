/*
 * Carries a batch of chatroom messages with the response code and description from
 * MessageBaseEvent. The list is stored as passed in.
 */
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;

import java.util.List;

/** Messages received in a chatroom. */
public class ChatRoomMessageEvent extends MessageBaseEvent {

    private final List<Message> messages;

    public ChatRoomMessageEvent(int responseCode, String responseDesc, List<Message> messages) {
        super(responseCode, responseDesc);
        this.messages = messages;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
