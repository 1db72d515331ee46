package com.ibm.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Stand-in for the IBM MQ queue manager (com.ibm.mq.MQQueueManager): no queue manager can be had
 * here, so its queues live in memory. A put joins the unit of work and reaches the queue at
 * commit; backout drops it.
 */
public class MQQueueManager {

    private static final Map<String, ConcurrentLinkedDeque<byte[]>> QUEUES = new ConcurrentHashMap<>();

    private final String name;
    private final List<Object[]> pending = new ArrayList<>();

    public MQQueueManager(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public MQQueue accessQueue(String queueName, int openOptions) {
        return new MQQueue(this, queueName);
    }

    public synchronized void commit() {
        for (Object[] put : pending) {
            queue((String) put[0]).addLast((byte[]) put[1]);
        }
        pending.clear();
    }

    public synchronized void backout() {
        pending.clear();
    }

    public void disconnect() {
        backout();
    }

    synchronized void addPending(String queueName, byte[] data) {
        pending.add(new Object[]{queueName, data});
    }

    ConcurrentLinkedDeque<byte[]> queue(String queueName) {
        return QUEUES.computeIfAbsent(name + "/" + queueName, k -> new ConcurrentLinkedDeque<>());
    }
}
