package com.ibm.mq;

/**
 * Stand-in for the IBM MQ exception (com.ibm.mq.MQException): completion and reason codes.
 */
public class MQException extends Exception {

    public final int completionCode;
    public final int reasonCode;

    public MQException(int completionCode, int reasonCode, Object source) {
        super("MQJE001: Completion Code '" + completionCode + "', Reason '" + reasonCode + "'.");
        this.completionCode = completionCode;
        this.reasonCode = reasonCode;
    }

    public int getReason() {
        return reasonCode;
    }
}
