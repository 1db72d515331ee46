package io.evrebex.inst.mq.ibm;

import io.evrebex.inst.runtime.log.LogManager;

import java.lang.reflect.Method;

/**
 * Reflection-based utility for reading and writing IBM MQ queue and message objects.
 * Caches the reflected methods.
 */
public class IbmMqReflectUtil {
    
    /**
     * Each method is resolved from the class of the first object seen and then reused for all
     * later calls. Concurrent first calls may each resolve and store it.
     */
    private static volatile Method getNameMethod;
    private static volatile Method getMessageLengthMethod;
    private static volatile Method readFullyMethod;
    private static volatile Method writeMethod;
    private static volatile Method clearMessageMethod;

    public static String getQueueName(Object mqQueue) {
        try {
            if (getNameMethod == null) {
                getNameMethod = mqQueue.getClass().getMethod("getName");
                getNameMethod.setAccessible(true);
            }
            Object name = getNameMethod.invoke(mqQueue);
            // Surrounding whitespace is trimmed. A null name or any failure yields "unknown",
            // giving operations such as "put:unknown".
            return name != null ? name.toString().trim() : "unknown";
        } catch (Exception e) {
            LogManager.warn("[sp]ibmMq getQueueName error", e.getMessage());
            return "unknown";
        }
    }

    public static String getMessageBody(Object mqMessage) {
        try {
            if (getMessageLengthMethod == null) {
                getMessageLengthMethod = mqMessage.getClass().getMethod("getMessageLength");
                getMessageLengthMethod.setAccessible(true);
            }
            if (readFullyMethod == null) {
                readFullyMethod = mqMessage.getClass().getMethod("readFully", byte[].class);
                readFullyMethod.setAccessible(true);
            }
            // This reads exactly getMessageLength() bytes. A zero or negative length returns ""
            // without reading. Bytes are decoded with the platform default charset.
            int len = (int) getMessageLengthMethod.invoke(mqMessage);
            if (len <= 0) {
                return "";
            }
            byte[] data = new byte[len];
            readFullyMethod.invoke(mqMessage, data);
            return new String(data);
        } catch (Exception e) {
            LogManager.warn("[sp]ibmMq getMessageBody error", e.getMessage());
            return "";
        }
    }

    public static void writeMessageBody(Object mqMessage, String body) {
        try {
            // Clearing first keeps the new body from being added to the existing content. getBytes
            // uses the same default charset that getMessageBody decodes with. Failures are only
            // logged.
            if (clearMessageMethod == null) {
                clearMessageMethod = mqMessage.getClass().getMethod("clearMessage");
                clearMessageMethod.setAccessible(true);
            }
            if (writeMethod == null) {
                writeMethod = mqMessage.getClass().getMethod("write", byte[].class);
                writeMethod.setAccessible(true);
            }
            clearMessageMethod.invoke(mqMessage);
            writeMethod.invoke(mqMessage, body.getBytes());
        } catch (Exception e) {
            LogManager.warn("[sp]ibmMq writeMessageBody error", e.getMessage());
        }
    }
}
