package com.ibm.mq;

/**
 * Stand-in for the IBM MQ queue (com.ibm.mq.MQQueue): put and get on an in-memory queue of its
 * queue manager. Unlike the real client, put and get are declared here, as the agent matches them.
 */
public class MQQueue {

    /** The reason code of an empty queue. */
    public static final int MQRC_NO_MSG_AVAILABLE = 2033;

    private final MQQueueManager queueManager;
    private final String name;

    MQQueue(MQQueueManager queueManager, String name) {
        this.queueManager = queueManager;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void put(MQMessage message, MQPutMessageOptions options) throws MQException {
        queueManager.addPending(name, message.toByteArray());
    }

    public void get(MQMessage message, MQGetMessageOptions options) throws MQException {
        byte[] data = queueManager.queue(name).pollFirst();
        if (data == null) {
            throw new MQException(2, MQRC_NO_MSG_AVAILABLE, this);
        }
        message.clearMessage();
        message.write(data);
        message.seek(0);
    }

    public void close() {
    }
}
