package cn.zensaro.biz.im.group.notify.parser;

import cn.jpush.im.android.api.event.GroupBlackListChangedEvent;
import cn.zensaro.biz.protocol.proto.MessageProto;

public final class BlackListParser {

    private BlackListParser() {
    }

    /** The change that a blacklist event tells (op type 1 adds its users, 2 removes them), or null. */
    public static GroupBlackListChangedEvent.ChangeEntity parse(MessageProto.Event event) {
        // Any other op type is no blacklist change. The caller gets null and must skip it.
        if (event.getOpType() != 1 && event.getOpType() != 2) {
            return null;
        }
        // Op type 1 sets added. The event's target id becomes fromUid.
        return new GroupBlackListChangedEvent.ChangeEntity(event.getTargetId(), event.getOpType() == 1,
                event.getUserIds(), event.getTimestamp());
    }
}
