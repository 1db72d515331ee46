/*
 * Moves bytes into and out of DsrMessage objects by reflection: getMessageContent reads getContent
 * when recording, and createDsrMessage builds a message with the no-arg constructor and fills its
 * content for replay. The reflective handles are resolved on first use and cached in static
 * volatile fields that all threads share. Both methods log any exception and return null.
 */
package io.evrebex.inst.dsr.icbc;

import io.evrebex.inst.runtime.log.LogManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * DSR 反射工具类
 * <p>
 * 处理 DsrMessage 的序列化/反序列化。
 */
public class DsrReflectUtil {

    private static volatile Method getContentMethod;
    private static volatile Method setContentMethod;
    private static volatile Constructor<?> dsrMessageConstructor;

    /**
     * 从 DsrMessage 对象提取 content 字节数组
     * <p>
     * 使用 getContent() 方法获取内容。
     *
     * @param message DsrMessage 对象
     * @return content 字节数组，如果获取失败返回 null
     */
    public static byte[] getMessageContent(Object message) {
        if (message == null) {
            return null;
        }

        try {
            // Resolved from the first message's class and reused for every later message; two
            // threads may both resolve it on first use, and the later write wins.
            if (getContentMethod == null) {
                getContentMethod = message.getClass().getMethod("getContent");
                getContentMethod.setAccessible(true);
            }

            Object content = getContentMethod.invoke(message);
            // A null or non-byte-array return gives null, which DsrExtractor turns into a null
            // body.
            if (!(content instanceof byte[])) {
                return null;
            }
            return (byte[]) content;

        } catch (Exception e) {
            LogManager.warn("[sp]dsr getMessageContent error", e.getMessage());
            return null;
        }
    }

    /**
     * 从 byte[] 创建 DsrMessage 对象（用于回放）
     * <p>
     * 优先通过 ThreadLocal 获取消息 Class，
     * 兜底方案使用 forName 加载类。
     *
     * @param content 消息内容
     * @return DsrMessage 对象，如果创建失败返回 null
     */
    public static Object createDsrMessage(byte[] content) {
        try {
            if (dsrMessageConstructor == null) {
                // The thread's message class is used only for the first build; once the
                // constructor is cached, later calls ignore it.
                Class<?> clazz = DsrContextHolder.getMessageClass();
                if (clazz == null) {
                    clazz = Class.forName("com.icbc.cte.services.dsr.base.DsrMessage");
                }
                Constructor<?> ctor = clazz.getDeclaredConstructor();
                ctor.setAccessible(true);
                dsrMessageConstructor = ctor;
            }

            Object msg = dsrMessageConstructor.newInstance();

            // 设置 content：优先用方法，否则直接设置字段
            if (setContentMethod == null) {
                try {
                    setContentMethod = msg.getClass().getMethod("setContent", byte[].class);
                } catch (NoSuchMethodException e) {
                    // No public setter: the field is set below.
                }
                // With no public setter the field is written directly; the cache stays null, so
                // this lookup is repeated on each call.
                if (setContentMethod == null) {
                    Field f = msg.getClass().getDeclaredField("content");
                    f.setAccessible(true);
                    f.set(msg, content);
                    return msg;
                }
                setContentMethod.setAccessible(true);
            }
            setContentMethod.invoke(msg, content);
            return msg;

        } catch (Exception e) {
            LogManager.warn("[sp]dsr createDsrMessage error", e.getMessage());
            return null;
        }
    }
}
