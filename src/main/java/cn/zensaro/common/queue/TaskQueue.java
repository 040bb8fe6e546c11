/*
 * Each method holds the queue's lock; size is rewritten after every change so it can be read
 * without the lock.
 */
package cn.zensaro.common.queue;

import java.util.LinkedList;

/** A first-in, first-out queue that several threads share. */
public final class TaskQueue {

    public volatile int size = 0;

    private final LinkedList<Object> items = new LinkedList<>();

    public synchronized void add(Object item) {
        items.add(item);
        size = items.size();
    }

    public synchronized boolean hasNext() {
        return !items.isEmpty();
    }

    /**
     * Returns null when empty; hasNext followed by next takes the lock twice, so another consumer
     * may empty the queue in between.
     */
    public synchronized Object next() {
        Object item = items.poll();
        size = items.size();
        return item;
    }

    public synchronized void clear() {
        items.clear();
        size = 0;
    }
}
