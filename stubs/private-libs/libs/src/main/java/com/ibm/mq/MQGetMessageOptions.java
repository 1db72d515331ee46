package com.ibm.mq;

/**
 * Stand-in for the IBM MQ get options (com.ibm.mq.MQGetMessageOptions).
 */
public class MQGetMessageOptions {
    public int options;
}
