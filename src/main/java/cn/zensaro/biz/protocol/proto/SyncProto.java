package cn.zensaro.biz.protocol.proto;

public final class SyncProto {

    private SyncProto() {
    }

    /** An event of a sync batch, by message id. */
    public static final class SyncEvent {
    }
}
