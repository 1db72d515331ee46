package io.evrebex.inst.config.core;

import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 回放配置覆写的生命周期管理。
 *
 * <p>状态保存在当前 {@code SpContext} 的 attachment 中,生命周期绑定到该 SpContext。
 * 无当前 SpContext 时,各方法均不做任何操作。</p>
 *
 * <p><b>HOW:</b>
 * <ol>
 *   <li>调用 {@code activate(Map)} — 将覆写值的只读快照存入当前 SpContext</li>
 *   <li>拦截器检查 {@code isActive()} — 如果返回 true，通过 {@code lookup(key)} 或
 *       {@code lookupOverride(key)} 取得被 mock 的值</li>
 *   <li>调用 {@code deactivate()} — 移除 attachment</li>
 * </ol>
 *
 * <p><b>Attachment key:</b> {@code "sp-replay-config-override"}</p>
 */
public final class ReplayConfigOverride {

    private static final String ATTACHMENT_KEY = "sp-replay-config-override";

    private ReplayConfigOverride() {
        // 禁止实例化
    }

    /**
     * 激活配置覆写。null 或空 Map 时不做任何操作。
     *
     * @param overrides key-value 映射，供拦截器返回
     */
    public static void activate(Map<String, ?> overrides) {
        // An empty map is ignored, so it never clears an earlier activation; use deactivate for
        // that.
        if (overrides == null || overrides.isEmpty()) {
            return;
        }
        SpContext ctx = ContextManager.currentContext();
        if (ctx == null) {
            return; // 无 SpContext,silently skip
        }
        // The copy keeps later changes to the caller's map out of the snapshot. HashMap keeps null
        // values, which lookupOverride reports as PRESENT_NULL.
        Map<String, Object> snapshot = new HashMap<>(overrides);
        ctx.setAttachment(ATTACHMENT_KEY, Collections.<String, Object>unmodifiableMap(snapshot));
    }

    /**
     * 从当前生命周期中查找配置值。
     *
     * @param key 配置键（例如 "spring.datasource.url"）
     * @return mock 值，如果 key 不匹配或未激活则返回 null
     */
    public static Object lookup(String key) {
        SpContext ctx = ContextManager.currentContext();
        if (ctx == null) {
            return null;
        }
        Object stored = ctx.getAttachment(ATTACHMENT_KEY);
        if (!(stored instanceof Map)) {
            return null;
        }
        // A key mapped to null and a missing key both return null here; lookupOverride tells them
        // apart.
        return ((Map<?, ?>) stored).get(key);
    }

    /**
     * 三态查询 — 区分 key 不存在(ABSENT)、key 存在但值为 null(PRESENT_NULL)、
     * key 存在且有非 null 值(PRESENT)。
     *
     * @param key 配置键
     * @return 三种状态之一:{@link OverrideValue#isPresent()} 为 false 表示 key 不在 Map 中
     */
    public static OverrideValue lookupOverride(String key) {
        SpContext ctx = ContextManager.currentContext();
        if (ctx == null) {
            return OverrideValue.ABSENT;
        }
        Object stored = ctx.getAttachment(ATTACHMENT_KEY);
        if (!(stored instanceof Map)) {
            return OverrideValue.ABSENT;
        }
        Map<?, ?> map = (Map<?, ?>) stored;
        if (!map.containsKey(key)) {
            return OverrideValue.ABSENT;
        }
        return OverrideValue.present(map.get(key));
    }

    /**
     * 检查覆写机制是否已激活且尚未释放。
     */
    public static boolean isActive() {
        SpContext ctx = ContextManager.currentContext();
        if (ctx == null) {
            return false;
        }
        Object stored = ctx.getAttachment(ATTACHMENT_KEY);
        // True only while a non-empty map is attached under the key. activate never stores an
        // empty map.
        return (stored instanceof Map) && !((Map<?, ?>) stored).isEmpty();
    }

    /**
     * 释放配置覆写，从当前 SpContext 中移除 attachment。
     */
    public static void deactivate() {
        SpContext ctx = ContextManager.currentContext();
        if (ctx == null) {
            return;
        }
        // Without a current SpContext there is nothing to remove, so this does nothing.
        ctx.removeAttachment(ATTACHMENT_KEY);
    }
}
