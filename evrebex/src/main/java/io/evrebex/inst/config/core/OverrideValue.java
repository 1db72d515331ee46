package io.evrebex.inst.config.core;

/**
 * 三态返回类型：区分 Map 中不存在(ABSENT)、存在且非null(PRESENT)、存在且为null(PRESENT_NULL)。
 *
 * <p>由 {@link ReplayConfigOverride#lookupOverride(String)} 返回。</p>
 */
public final class OverrideValue {

    /** 不存在 — Map 中没有该 key。 */
    public static final OverrideValue ABSENT = new OverrideValue(false, null);

    /** 存在但为 null — Map 中有该 key 且值为 null。 */
    public static final OverrideValue PRESENT_NULL = new OverrideValue(true, null);

    /**
     * ABSENT is the only instance with present false. Every present instance holds a non-null
     * value, except PRESENT_NULL.
     */
    private final boolean present;
    private final Object value;

    private OverrideValue(boolean present, Object value) {
        this.present = present;
        this.value = value;
    }

    /**
     * 创建存在 OverrideValue。
     *
     * @param value mock 的值
     * @return 如果 value 非 null 返回 present 实例；否则返回 PRESENT_NULL 单例
     */
    public static OverrideValue present(Object value) {
        // Null always maps to the shared PRESENT_NULL, so a present null can be checked by
        // identity.
        return (value == null) ? PRESENT_NULL : new OverrideValue(true, value);
    }

    /**
     * 该 key 在当前 Map 中是否存在。
     *
     * @return true=存在(包括 null 值), false=不存在
     */
    public boolean isPresent() {
        return present;
    }

    /**
     * 获取 mock 的值。仅当 {@link #isPresent()} 为 true 时有意义。
     *
     * @return mock 的值，如果是 PRESENT_NULL 则返回 null
     */
    public Object value() {
        return value;
    }
}
