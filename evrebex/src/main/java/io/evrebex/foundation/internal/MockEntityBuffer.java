package io.evrebex.foundation.internal;

import io.evrebex.agent.bootstrap.model.BufferMonitor;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Bounded buffer between the threads that record mockers and the threads that send them. Neither
 * side blocks: {@link #put(DataEntity)} refuses an entry when the buffer is full and
 * {@link #get()} returns {@code null} when it is empty. Every accepted put, refused put and take
 * is reported to the registered {@link BufferMonitor}.
 */
public class MockEntityBuffer {

    private final ArrayBlockingQueue<DataEntity> queue;

    private final int capacity;

    private volatile BufferMonitor monitor = new BufferMonitor.EmptyMonitor();

    public MockEntityBuffer(int capacity) {
        this.capacity = capacity;
        this.queue = new ArrayBlockingQueue<>(capacity);
    }

    public void registerMonitor(BufferMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * @return false when the buffer is full and the entry was dropped
     */
    public boolean put(DataEntity entity) {
        if (queue.offer(entity)) {
            monitor.onPut();
            return true;
        }
        monitor.onFull();
        return false;
    }

    public DataEntity get() {
        DataEntity entity = queue.poll();
        if (entity != null) {
            monitor.onTake();
        }
        return entity;
    }

    /**
     * Number of entries held now.
     */
    public int length() {
        return queue.size();
    }

    /**
     * Capacity.
     */
    public int size() {
        return capacity;
    }
}
