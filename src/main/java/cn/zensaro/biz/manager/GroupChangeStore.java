package cn.zensaro.biz.manager;

import cn.zensaro.biz.protocol.proto.MessageProto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The events that each group has gone through, in the order they were handled. */
public final class GroupChangeStore {

    private static final GroupChangeStore instance = new GroupChangeStore();

    private final Map<Long, List<MessageProto.Event>> changes = new ConcurrentHashMap<>();

    public static GroupChangeStore getInstance() {
        return instance;
    }

    /**
     * The lists are plain ArrayLists, so appends are serialized on this lock. computeIfAbsent
     * alone makes each list once but would not guard addAll. Events are appended in call order,
     * and a null list throws.
     */
    public synchronized void record(long groupId, List<MessageProto.Event> events) {
        changes.computeIfAbsent(groupId, k -> new ArrayList<>()).addAll(events);
    }
}
