package io.evrebex.foundation.serializer.gson.adapter;

import io.evrebex.inst.runtime.util.TypeUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;

import shaded.com.google.gson.JsonDeserializationContext;
import shaded.com.google.gson.JsonDeserializer;
import shaded.com.google.gson.JsonElement;
import shaded.com.google.gson.JsonObject;
import shaded.com.google.gson.JsonParseException;
import shaded.com.google.gson.JsonSerializationContext;
import shaded.com.google.gson.JsonSerializer;

/**
 * 全局 {@link java.lang.Throwable} 序列化适配器，支持多层 cause 链。
 *
 * <p>输出格式（扁平字段风格）：
 * <pre>
 * {@code
 * {
 *   "@throwableClass": "org.hibernate.QueryException",
 *   "message": "could not resolve property: foo",
 *   "cause": {
 *     "@throwableClass": "org.hibernate.hql.internal.ast.QuerySyntaxException",
 *     "message": "..."
 *   }
 * }
 * }
 * </pre>
 *
 * <p>反序列化策略：
 * <ol>
 *   <li>{@code @throwableClass} 可加载且可构造 → 用反射恢复出原始类型（原始 message + cause）。
 *   <li>否则 → 构造 {@link SpSerializedThrowable} 占位，保留原始类名与 message。
 *   <li>无 {@code @throwableClass} → 按历史结构（{@code detailMessage} / {@code cause}）兼容恢复。
 * </ol>
 *
 * <p>cause 链递归深度上限 {@link #MAX_CAUSE_DEPTH}；{@code cause == t} 时直接短路。
 */
public final class ThrowableAdapter {

    private static final String FIELD_CLASS = "@throwableClass";
    private static final String FIELD_MESSAGE = "message";
    private static final String FIELD_CAUSE = "cause";
    /** 兼容历史 Throwable 直序列化结构：{"detailMessage":"..."}。 */
    private static final String FIELD_LEGACY_MESSAGE = "detailMessage";
    /**
     * 单向 cause 链深度上限。
     * <p>超过此深度后停止继续处理 cause，
     * 同时用于防止环状 cause 链导致的无限递归。
     */
    private static final int MAX_CAUSE_DEPTH = 20;

    private ThrowableAdapter() {
    }

    // -------------------- Serializer --------------------

    /**
     * 起始深度：{@code serialize} 入口总是 {@code toJson(top, 0)}。
     * 递归中对 {@code cause} 写入时才递增；达到 {@code depth == MAX_CAUSE_DEPTH} 时
     * 仍输出自身但不再写 {@code cause} 字段。
     */
    public static final class Serializer implements JsonSerializer<Throwable> {
        @Override
        public JsonElement serialize(Throwable src, Type typeOfSrc, JsonSerializationContext context) {
            // With depth starting at 0, the top plus at most 20 causes are written, 21 objects in
            // all. The cause at depth 20 is written without its own cause field.
            return toJson(src, 0);
        }

        private JsonElement toJson(Throwable t, int depth) {
            JsonObject obj = new JsonObject();
            // A null throwable becomes {} rather than JSON null. Reading {} back takes the legacy
            // branch and yields a placeholder, not null.
            if (t == null) {
                return obj;
            }
            obj.addProperty(FIELD_CLASS, t.getClass().getName());
            // message 允许为 null，JsonObject 会写入 {"message": null}
            obj.addProperty(FIELD_MESSAGE, t.getMessage());
            Throwable cause = t.getCause();
            // 快速短路：cause == this；
            // 深度上限：超过 MAX_CAUSE_DEPTH 时不再向下处理。
            if (cause != null && cause != t && depth < MAX_CAUSE_DEPTH) {
                obj.add(FIELD_CAUSE, toJson(cause, depth + 1));
            }
            // 不写 cause 字段：反序列化侧语义 = 无 cause
            return obj;
        }
    }

    // -------------------- Deserializer --------------------

    public static final class Deserializer implements JsonDeserializer<Throwable> {

        @Override
        public Throwable deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Only the top level gets the caller's target type. Nested causes are read with a null
            // type, so a legacy cause without @throwableClass always becomes a placeholder.
            return fromJson(json, typeOfT, 0);
        }

        private Throwable fromJson(JsonElement json, Type typeOfT, int depth) {
            if (json == null || !json.isJsonObject()) {
                return null;
            }
            JsonObject obj = json.getAsJsonObject();
            if (obj.has("@throwableClass")) {
                String originalClass = getString(obj, FIELD_CLASS);
                String message = getString(obj, FIELD_MESSAGE);
                Throwable cause = null;
                // Causes nested deeper than MAX_CAUSE_DEPTH are dropped, so an over-long chain
                // comes back shortened instead of failing.
                if (obj.has(FIELD_CAUSE) && depth < MAX_CAUSE_DEPTH) {
                    cause = fromJson(obj.get(FIELD_CAUSE), null, depth + 1);
                }
                return reconstruct(originalClass, message, cause);
            }
            // 兼容分支：历史 Throwable 直序列化结构（无 @throwableClass）
            return tryLegacyFormat(obj, typeOfT, depth);
        }

        /**
         * 兼容历史 Throwable 直序列化数据：读取 detailMessage 与 cause 进行恢复，
         * 类型取自目标类型 {@code typeOfT}。
         */
        private Throwable tryLegacyFormat(JsonObject obj, Type typeOfT, int depth) {
            String message = getString(obj, FIELD_LEGACY_MESSAGE);
            Throwable cause = null;
            if (obj.has(FIELD_CAUSE) && depth < MAX_CAUSE_DEPTH) {
                cause = fromJson(obj.get(FIELD_CAUSE), null, depth + 1);
            }
            Class<?> raw = TypeUtil.getRawClass(typeOfT);
            // Only a Throwable subtype other than Throwable itself is rebuilt by reflection.
            // Throwable itself or an unknown type falls to the placeholder, which prefixes the
            // type name, if any, to the message.
            if (raw != null && Throwable.class.isAssignableFrom(raw) && raw != Throwable.class) {
                return reconstruct(raw.getName(), message, cause);
            }
            // 类型不足：构造占位，尽可能保留 message/cause
            String legacyTypeName = raw != null ? raw.getName() : null;
            SpSerializedThrowable result = new SpSerializedThrowable(legacyTypeName, message);
            if (cause != null) {
                safeInitCause(result, cause);
            }
            return result;
        }

        private static String getString(JsonObject obj, String key) {
            JsonElement e = obj.get(key);
            // Only a missing key or JSON null yields null. A nested object or array under the key
            // makes getAsString throw.
            return (e == null || e.isJsonNull()) ? null : e.getAsString();
        }

        /**
         * 降级恢复：原始类型 → {@link SpSerializedThrowable} 占位。
         */
        private static Throwable reconstruct(String originalClass, String message, Throwable cause) {
            Throwable result = tryConstructOriginal(originalClass, message, cause);
            if (result == null) {
                result = new SpSerializedThrowable(originalClass, message);
                if (cause != null) {
                    safeInitCause(result, cause);
                }
            }
            return result;
        }

        /**
         * 尝试用反射恢复出原始类型。按以下顺序匹配：
         * <ol>
         *   <li>{@code (String, Throwable)} —— 完整构造</li>
         *   <li>{@code (String)} + {@code initCause(cause)} —— 次完整</li>
         *   <li>{@code (Throwable)} —— message 粗糙但至少类型正确</li>
         *   <li>{@code ()} + {@code initCause(cause)} —— 无参兜底</li>
         * </ol>
         * 任一种构造成功立即返回；全部失败返回 {@code null}，由调用方降级到 {@link SpSerializedThrowable}。
         */
        private static Throwable tryConstructOriginal(String originalClass, String message, Throwable cause) {
            if (originalClass == null) {
                return null;
            }
            Class<?> clazz;
            try {
                // initialize=false loads the named class without running its static initializer.
                // The context class loader is used so that application exception classes can be
                // found.
                clazz = Class.forName(originalClass, false, Thread.currentThread().getContextClassLoader());
            } catch (Throwable e) {
                // Throwable 兜底：防御 LinkageError / NoClassDefFoundError / ExceptionInInitializerError
                return null;
            }
            // A name that resolves to a non-Throwable class is rejected before any of its
            // constructors runs.
            if (!Throwable.class.isAssignableFrom(clazz)) {
                return null;
            }
            Throwable t;

            t = newInstance(clazz, new Class<?>[]{String.class, Throwable.class}, message, cause);
            if (t != null) {
                return t;
            }
            t = newInstance(clazz, new Class<?>[]{String.class}, message);
            if (t != null) {
                safeInitCause(t, cause);
                return t;
            }
            // For standard exceptions the (Throwable) constructor sets the message to
            // cause.toString(), so the recorded message is lost on this path. With a null cause it
            // is also null.
            t = newInstance(clazz, new Class<?>[]{Throwable.class}, cause);
            if (t != null) {
                return t;
            }
            t = newInstance(clazz, new Class<?>[0]);
            if (t != null) {
                safeInitCause(t, cause);
                return t;
            }
            return null;
        }

        /**
         * A single null message or cause reaches the constructor as one null argument, because the
         * variable is typed String or Throwable rather than Object[]. paramTypes alone selects the
         * constructor.
         */
        private static Throwable newInstance(Class<?> clazz, Class<?>[] paramTypes, Object... args) {
            try {
                // getDeclaredConstructor finds only constructors declared on clazz itself, of any
                // visibility, never inherited ones.
                Constructor<?> ctor = clazz.getDeclaredConstructor(paramTypes);
                ctor.setAccessible(true);
                return (Throwable) ctor.newInstance(args);
            } catch (Throwable ignored) {
                // Throwable 兜底：含 InaccessibleObjectException / LinkageError / 被包装成 RuntimeException
                return null;
            }
        }

        /**
         * 将 cause 关联到 target。以 {@code target.getCause()} 为快速短路（有即视为已关联，不覆盖）。
         * <p>对 {@code (String, Throwable)} 分支，这一步走不到（构造时已传 cause）；
         * 主要服务于 {@code (String)} / {@link SpSerializedThrowable} / {@code ()} 分支，让恢复链的 cause 真正生效。
         * 注意：{@code initCause} 只能调用一次，多次调用抛 IllegalStateException——正是该短路的意义。
         */
        private static void safeInitCause(Throwable target, Throwable cause) {
            if (cause == null || target == null) {
                return;
            }
            try {
                if (target.getCause() == null) {
                    target.initCause(cause);
                }
            } catch (Throwable ignored) {
                // Throwable 兜底：防止 initCause 抛错
            }
        }
    }

    // -------------------- Placeholder --------------------

    /**
     * 降级占位：原始类型无法恢复时使用。
     * 通过 {@link #getOriginalClassName()} 暴露原始类名。
     */
    public static final class SpSerializedThrowable extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final String originalClassName;

        public SpSerializedThrowable(String originalClassName, String message) {
            // For example, ("java.io.IOException", "disk full") gives "java.io.IOException: disk
            // full", and a null message gives "java.io.IOException: null". A null class name keeps
            // the message as is.
            super(originalClassName == null ? message : originalClassName + ": " + message);
            this.originalClassName = originalClassName;
        }

        public String getOriginalClassName() {
            return originalClassName;
        }
    }
}
