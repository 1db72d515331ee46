/*
 * Reads and writes IBM MQ queue names and message bodies through reflection, taking the MQ objects
 * only as Object. Each Method is looked up on the class of the first object passed in and kept in
 * a static volatile field for later calls. getMessageBody and writeMessageBody share the cached
 * seek method and both use the platform default charset. Every public method catches exceptions,
 * logs a warning and returns a fallback value instead of throwing.
 */
package io.evrebex.inst.mq.ibm;

import io.evrebex.inst.runtime.log.LogManager;

import java.lang.reflect.Method;

/**
 * Reflection-based utility for reading and writing IBM MQ queue and message objects.
 * Caches the reflected methods.
 */
public class IbmMqReflectUtil {
    
    /**
     * These fields are filled lazily and never reset. If two threads race, both perform the same
     * lookup and either result is stored.
     */
    private static volatile Method getNameMethod;
    private static volatile Method getMessageLengthMethod;
    private static volatile Method readFullyMethod;
    private static volatile Method writeMethod;
    private static volatile Method clearMessageMethod;
    private static volatile Method getDataOffsetMethod;
    private static volatile Method seekMethod;

    /**
     * A null name or any reflection failure gives "unknown"; names are trimmed, so "ORDERS   "
     * becomes "ORDERS".
     */
    public static String getQueueName(Object mqQueue) {
        try {
            if (getNameMethod == null) {
                getNameMethod = mqQueue.getClass().getMethod("getName");
                getNameMethod.setAccessible(true);
            }
            Object name = getNameMethod.invoke(mqQueue);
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
            // This reads exactly getMessageLength() bytes from the start of the message and puts
            // the cursor back where the caller left it. A zero or negative length returns ""
            // without reading. Bytes are decoded with the platform default charset.
            int len = (int) getMessageLengthMethod.invoke(mqMessage);
            if (len <= 0) {
                return "";
            }
            byte[] data = new byte[len];
            // Example: for a 50-byte message already read to position 10, offset is 10. seek(0)
            // lets readFully take all 50 bytes, and seek(10) then restores the position.
            int offset = (int) getDataOffsetMethod(mqMessage).invoke(mqMessage);
            seekMethod(mqMessage).invoke(mqMessage, 0);
            readFullyMethod.invoke(mqMessage, data);
            seekMethod(mqMessage).invoke(mqMessage, offset);
            return new String(data);
        } catch (Exception e) {
            LogManager.warn("[sp]ibmMq getMessageBody error", e.getMessage());
            return "";
        }
    }

    /**
     * Resolved lazily on the first message's class; a NoSuchMethodException propagates into
     * getMessageBody's catch block, which returns "".
     */
    private static Method getDataOffsetMethod(Object mqMessage) throws NoSuchMethodException {
        if (getDataOffsetMethod == null) {
            getDataOffsetMethod = mqMessage.getClass().getMethod("getDataOffset");
        }
        return getDataOffsetMethod;
    }

    /**
     * Shared by getMessageBody and writeMessageBody; a failed lookup propagates to the caller's
     * catch block and is logged there.
     */
    private static Method seekMethod(Object mqMessage) throws NoSuchMethodException {
        if (seekMethod == null) {
            seekMethod = mqMessage.getClass().getMethod("seek", int.class);
        }
        return seekMethod;
    }

    /**
     * The message is cleared before the write so the new bytes replace the old content rather than
     * follow it. The String is encoded with the platform default charset, the same one
     * getMessageBody decodes with.
     */
    public static void writeMessageBody(Object mqMessage, String body) {
        try {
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
            // The caller reads the message from its start, as after a real get.
            seekMethod(mqMessage).invoke(mqMessage, 0);
        } catch (Exception e) {
            LogManager.warn("[sp]ibmMq writeMessageBody error", e.getMessage());
        }
    }
}
