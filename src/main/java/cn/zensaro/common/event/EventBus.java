/*
 * Keeps one shared list of receivers; post calls each one synchronously on the posting thread, in
 * the order they were registered.
 */
package cn.zensaro.common.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each posted event to the receivers that the app has registered. */
public final class EventBus {

    public interface Receiver {
        void onEvent(Object event);
    }

    private static final EventBus instance = new EventBus();

    /**
     * Copy-on-write: post loops over a snapshot, so registering or unregistering during a post
     * takes effect from the next post.
     */
    private final List<Receiver> receivers = new CopyOnWriteArrayList<>();

    public static EventBus getInstance() {
        return instance;
    }

    public void register(Receiver receiver) {
        receivers.add(receiver);
    }

    public void unregister(Receiver receiver) {
        receivers.remove(receiver);
    }

    public void post(Object event) {
        for (Receiver receiver : receivers) {
            receiver.onEvent(event);
        }
    }
}
