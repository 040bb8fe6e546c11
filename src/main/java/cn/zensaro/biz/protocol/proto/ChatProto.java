package cn.zensaro.biz.protocol.proto;

import com.google.protobuf.ByteString;

public final class ChatProto {

    private ChatProto() {
    }

    /** A live message as it arrives: its JSON payload. */
    public static final class MsgPacket {

        /**
         * UTF-8 JSON, which MessageLoader.parsePacket decodes.
         */
        private final ByteString content;

        public MsgPacket(ByteString content) {
            this.content = content;
        }

        public ByteString getContent() {
            return content;
        }
    }
}
