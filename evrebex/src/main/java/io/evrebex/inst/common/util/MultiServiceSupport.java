/*
 * Helpers for multi-service mocking. One copies the current context's sp-ms-config-id attachment,
 * and optionally an operation key, onto a mock target as attributes. The other decides whether a
 * replayed body means the mock should be skipped.
 */
package io.evrebex.inst.common.util;

import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * @Description 多服务-配置支持类
 */
public class MultiServiceSupport {

    public static boolean tryInitMultiServiceQueryAttribute(Mocker.Target t, String operationKey) {

        if (t == null) {
            return false;
        }
        SpContext ctx = ContextManager.currentContext();
        Object configId;
        // Returns false and leaves t untouched when there is no context or no config id;
        // operationKey is set only alongside a config id.
        if (ctx != null && (configId = ctx.getAttachment("sp-ms-config-id")) != null) {
            t.setAttribute("sp-ms-config-id", configId);
            if (operationKey != null) {
                t.setAttribute("operation.key", operationKey);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 如果结果是 Map，就把其中的 X-SP-Exclusion-Operations 交给 consumer，并返回 true
     * @param resultBody
     * @param consumer
     * @return
     */
    public static boolean shouldSkipMock(Object resultBody, BiConsumer<String, String> consumer) {
        if (resultBody instanceof Map) {
            Map map = (Map) resultBody;
            Object operations = map.getOrDefault("X-SP-Exclusion-Operations", null);

            if (operations != null) {
                consumer.accept("X-SP-Exclusion-Operations", operations.toString());
            }
            // Any Map counts as a skip signal, even one without the exclusion key; the consumer is
            // called only when that key holds a non-null value.
            return true;
        }
        return false;
    }

}
