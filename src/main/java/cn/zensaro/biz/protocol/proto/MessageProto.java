/*
 * Plain holders for the messages this code reads: a sync batch's chat message with its header and
 * payload, and a group event. Payloads and event texts are kept as ByteString, and callers such as
 * MessageLoader turn them back into UTF-8 strings.
 */
package cn.zensaro.biz.protocol.proto;

import com.google.protobuf.ByteString;

import java.util.List;

public final class MessageProto {

    private MessageProto() {
    }

    /** A message of a sync batch: its header, and its JSON payload as content. */
    public static final class ChatMsg {

        private final Header header;
        private final MsgContent msgContent;

        public ChatMsg(Header header, MsgContent msgContent) {
            this.header = header;
            this.msgContent = msgContent;
        }

        public Header getHeader() {
            return header;
        }

        public MsgContent getMsgContent() {
            return msgContent;
        }
    }

    public static final class Header {

        /**
         * The sender's uid as the header carries it; MessageLoader takes the sender from the
         * payload's fromUid instead.
         */
        private final long fromUid;
        /**
         * The id that MessageLoader.parseBatch matches against excludeIds.
         */
        private final long msgId;
        private final long targetUid;

        public Header(long fromUid, long msgId, long targetUid) {
            this.fromUid = fromUid;
            this.msgId = msgId;
            this.targetUid = targetUid;
        }

        public long getFromUid() {
            return fromUid;
        }

        public long getMsgId() {
            return msgId;
        }

        public long getTargetUid() {
            return targetUid;
        }
    }

    public static final class MsgContent {

        /**
         * The message's JSON payload as UTF-8 bytes.
         */
        private final ByteString data;

        public MsgContent(ByteString data) {
            this.data = data;
        }

        public ByteString getData() {
            return data;
        }
    }

    /** A change of a group: its kind (eventType), the users it concerns and its JSON content. */
    public static final class Event {

        private final long eventId;
        private final int eventType;
        private final long groupId;
        private final long targetId;
        /**
         * The caller's list itself, not a copy, so later changes to that list show here.
         */
        private final List<Long> userIds;
        private final int opType;
        private final ByteString content;
        private final ByteString description;
        private final long timestamp;

        public Event(long eventId, int eventType, long groupId, long targetId, List<Long> userIds, int opType,
                     String content, String description, long timestamp) {
            this.eventId = eventId;
            this.eventType = eventType;
            this.groupId = groupId;
            this.targetId = targetId;
            this.userIds = userIds;
            this.opType = opType;
            // Both strings are stored as UTF-8 bytes; toStringUtf8 on the getter's result gives
            // the text back.
            this.content = ByteString.copyFromUtf8(content);
            this.description = ByteString.copyFromUtf8(description);
            this.timestamp = timestamp;
        }

        public long getEventId() {
            return eventId;
        }

        public int getEventType() {
            return eventType;
        }

        public long getGroupId() {
            return groupId;
        }

        /** The user who made the change, or the announcement's id for an announcement event. */
        public long getTargetId() {
            return targetId;
        }

        public List<Long> getUserIds() {
            return userIds;
        }

        /** 1 adds, 2 removes (keepers, silence, blacklist). */
        public int getOpType() {
            return opType;
        }

        public ByteString getContent() {
            return content;
        }

        public ByteString getDescription() {
            return description;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
