package cn.zensaro.biz.group.notify;

import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.protocol.proto.MessageProto;

import java.util.List;

/** Handles one batch of one group's events; a handler serves one batch. */
public abstract class BaseEventHandler {

    /** Whether this user is a member of the group after the batch. */
    protected boolean active = false;

    /**
     * Runs first, so handleEvents sees the state after the batch, such as active.
     */
    protected abstract void applyEvents(String appKey, List<MessageProto.Event> events, int lastVersion);

    /**
     * Must tell the callback when the batch is done.
     */
    protected abstract void handleEvents(List<MessageProto.Event> events, BasicCallback callback);

    /** What the sync side calls with a batch: its changes are applied, then handled; the callback is told the end. */
    public final void onEvents(String appKey, List<MessageProto.Event> events, int lastVersion, BasicCallback callback) {
        // The order matters: handling reads what applying wrote.
        applyEvents(appKey, events, lastVersion);
        handleEvents(events, callback);
    }
}
