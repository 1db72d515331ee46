/*
 * Keeps per-thread DSR state in four ThreadLocals. The transaction name and area code are read by
 * DsrExtractor when it names and tags a mock, and the message class is read by DsrReflectUtil when
 * it rebuilds a message for replay. Each value stays on its thread until it is removed, so every
 * set needs a matching clear on the same thread.
 */
package io.evrebex.inst.dsr.icbc;

/**
 * DSR 上下文持有者
 * <p>
 * 使用 ThreadLocal 在拦截器方法间传递 DSR 上下文。
 */
public class DsrContextHolder {

    // 交易名 ThreadLocal
    private static final ThreadLocal<String> TRAN_NAME = new ThreadLocal<>();

    // 省份 ThreadLocal
    private static final ThreadLocal<String> AREA_CODE = new ThreadLocal<>();

    // 发送的消息内容
    private static final ThreadLocal<byte[]> SEND_MESSAGE = new ThreadLocal<>();

    // 消息对象 Class（用于回放时创建消息对象）
    private static final ThreadLocal<Class<?>> MESSAGE_CLASS = new ThreadLocal<>();

    /**
     * 设置交易名
     */
    public static void setTranName(String tranName) {
        TRAN_NAME.set(tranName);
    }

    /**
     * 获取交易名
     */
    public static String getTranName() {
        return TRAN_NAME.get();
    }

    /**
     * 清除交易名和省份（在 DSR 调用结束时清除）
     */
    public static void clearTranName() {
        // The area code is removed along with the name, so one call clears the pair that is set
        // when callDSR is entered; the message values stay.
        TRAN_NAME.remove();
        AREA_CODE.remove();
    }

    /**
     * 设置省份
     */
    public static void setAreaCode(String areaCode) {
        AREA_CODE.set(areaCode);
    }

    /**
     * 获取省份
     */
    public static String getAreaCode() {
        return AREA_CODE.get();
    }

    /**
     * 设置发送消息内容
     */
    public static void setSendMessage(byte[] content) {
        SEND_MESSAGE.set(content);
    }

    /**
     * 获取发送消息内容
     */
    public static byte[] getSendMessage() {
        return SEND_MESSAGE.get();
    }

    /**
     * 设置消息对象 Class
     */
    public static void setMessageClass(Class<?> clazz) {
        MESSAGE_CLASS.set(clazz);
    }

    /**
     * 获取消息对象 Class
     */
    public static Class<?> getMessageClass() {
        return MESSAGE_CLASS.get();
    }

    /**
     * 清除消息相关 ThreadLocal（不清除 tranName）
     */
    public static void clear() {
        // Leaves the transaction name and area code in place, so message state can be reset while
        // the callDSR context is still in effect.
        SEND_MESSAGE.remove();
        MESSAGE_CLASS.remove();
    }

    /**
     * 清除全部
     */
    public static void clearAll() {
        TRAN_NAME.remove();
        AREA_CODE.remove();
        SEND_MESSAGE.remove();
        MESSAGE_CLASS.remove();
    }
}
