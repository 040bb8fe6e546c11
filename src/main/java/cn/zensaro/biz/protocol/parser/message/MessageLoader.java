/*
 * Turns a message's JSON payload into an InternalMessage and files it in its conversation, for
 * live packets and sync batches alike. Each payload is read twice: once as the message, and once
 * as Payload for the sender uid and the content. The content is then built recursively by its
 * type. Every load also adds the message to its conversation, so loading the same payload twice
 * adds it twice.
 */
package cn.zensaro.biz.protocol.parser.message;

import com.google.gson.JsonObject;

import cn.jpush.im.android.api.content.CompoundContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.zensaro.biz.Settings;
import cn.zensaro.biz.manager.ConversationManager;
import cn.zensaro.biz.model.InternalMessage;
import cn.zensaro.biz.protocol.proto.ChatProto;
import cn.zensaro.biz.protocol.proto.MessageProto;
import cn.zensaro.biz.protocol.proto.SyncProto;
import cn.zensaro.common.json.JsonUtils;
import cn.zensaro.common.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import bolts.Task;

/**
 * Reads messages from their JSON payload (the README gives its shape) and puts each into its
 * conversation. The mode that the callers give is accepted: it has no evident meaning here.
 */
public final class MessageLoader {

    private static final String TAG = "MessageLoader";

    private MessageLoader() {
    }

    /** The payload's fields that are not the message's own. */
    private static final class Payload {
        /**
         * Compared with the current user's id to decide whether the message was sent or received.
         */
        long fromUid;
        ContentType contentType;
        JsonObject content;
        /**
         * Read only for content types outside the switch's named cases; each part has its own type
         * and content.
         */
        List<Payload> parts;
    }

    public static InternalMessage parsePacket(ChatProto.MsgPacket packet, int mode) {
        // The payload is read as UTF-8 text.
        return load(packet.getContent().toStringUtf8());
    }

    public static InternalMessage parseChatMsg(MessageProto.ChatMsg chatMsg, int mode) {
        return load(chatMsg.getMsgContent().getData().toStringUtf8());
    }

    /** The batch's messages, less those whose message id is in excludeIds. */
    public static Task<List<InternalMessage>> parseBatch(long syncId, List<MessageProto.ChatMsg> chatMsgs,
                                                  Map<Long, SyncProto.SyncEvent> events,
                                                  Collection<Long> excludeIds, Collection<Long> otherIds) {
        List<InternalMessage> messages = new ArrayList<>();
        for (MessageProto.ChatMsg chatMsg : chatMsgs) {
            // A message whose header msgId is in excludeIds is skipped before parsing, so it never
            // reaches a conversation. syncId, events and otherIds are not read.
            if (!excludeIds.contains(chatMsg.getHeader().getMsgId())) {
                InternalMessage message = parseChatMsg(chatMsg, 0);
                // A payload that fails to load is dropped, so the result can hold fewer messages
                // than the batch minus the excluded ones.
                if (message != null) {
                    messages.add(message);
                }
            }
        }
        // The task is already complete: all parsing happens on the caller's thread before this
        // returns.
        return Task.forResult(messages);
    }

    private static InternalMessage load(String json) {
        InternalMessage message = JsonUtils.fromJson(json, InternalMessage.class);
        Payload payload = JsonUtils.fromJson(json, Payload.class);
        // Without a content type or a target type the message can get neither content nor a
        // conversation key, so the payload is logged and null returned.
        if (message == null || payload == null || payload.contentType == null || message.getTargetType() == null) {
            Logger.warn(TAG, "not a message: " + json);
            return null;
        }
        message.setContent(content(payload.contentType, payload.content));
        // A message counts as received unless its sender uid equals the current user's id. One
        // from this user is marked as sent, with send_success.
        boolean received = payload.fromUid != Settings.getMyUserId();
        message.setDirect(received ? MessageDirect.receive : MessageDirect.send);
        message.setStatus(received ? MessageStatus.receive_success : MessageStatus.send_success);
        // For a received single message the target becomes the sender, so the conversation is
        // keyed by the sending user.
        if (received && message.getTargetType() == ConversationType.single) {
            message.setTarget(message.getFromID(), message.getFromAppKey());
        }
        // Fetches the conversation or makes it, with a null title and no unread messages when new.
        // addMessage then numbers the message and, for a received one, raises the unread count.
        ConversationManager.getInstance().createGroupConversation(message.getTargetType(), message.getTargetID(),
                message.getTargetAppKey(), null, 0).addMessage(message);
        return message;
    }

    private static MessageContent content(ContentType type, JsonObject json) {
        // A missing content object is read as an empty one, which gives content with default
        // fields.
        String text = json == null ? "{}" : json.toString();
        switch (type) {
            case text:
                return JsonUtils.fromJson(text, TextContent.class);
            case image:
                return JsonUtils.fromJson(text, ImageContent.class);
            case voice:
                return JsonUtils.fromJson(text, VoiceContent.class);
            case prompt:
                return JsonUtils.fromJson(text, PromptContent.class);
            // Any other type is read as a list of parts, each converted by this same method. With
            // no parts the result is a CompoundContent with an empty list.
            default:
                List<MessageContent> parts = new ArrayList<>();
                Payload compound = JsonUtils.fromJson(text, Payload.class);
                for (Payload part : compound.parts == null ? new ArrayList<Payload>() : compound.parts) {
                    parts.add(content(part.contentType, part.content));
                }
                return new CompoundContent(type, parts);
        }
    }
}
