package com.ibm.mq;

/**
 * Stand-in for the IBM MQ put options (com.ibm.mq.MQPutMessageOptions).
 */
public class MQPutMessageOptions {
    public int options;
}
