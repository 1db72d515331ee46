package io.evrebex.inst.config.core;

import io.evrebex.inst.runtime.log.LogManager;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Directly write String property values to bean fields, converting types via reflection.
 *
 * <p>This is the core engine for @ConfigurationProperties field-direct binding — it bypasses
 * any getter/setter chain and writes values directly into private fields.</p>
 *
 * <p><strong>Supported type conversions:</strong></p>
 * <ul>
 *   <li>Primitives: {@code int, long, boolean, double, float, short, byte} — all via parseXxx()</li>
 *   <li>String — passthrough (no conversion)</li>
 *   <li>Enum — {@code Enum.valueOf(field.getType(), value.toUpperCase())} with kebab-to-SNAKE fallback</li>
 *   <li>List&lt;T&gt;, Set&lt;T&gt; — comma-split the value, convert each element using generic type parameter</li>
 *   <li>Arrays — comma-split the value, convert each element using the component type</li>
 *   <li>Map&lt;K,V&gt; — comma-split key:value pairs, convert each using generic type parameters</li>
 *   <li>Duration, DataSize — via reflective static parse() call</li>
 * </ul>
 */
public class FieldWriter {

    private static final String LOG_TITLE = "sp.config.core.fieldwriter";

    /**
     * Write a String property value directly into the target bean's private field via reflection.
     * Handles complex type conversions (List, Map, Duration, DataSize, Enum, primitives,
     * String passthrough) using the field's generic type parameters.
     *
     * @param bean  the @ConfigurationProperties bean instance
     * @param field the private field to write (setAccessible will be enabled)
     * @param value the String property value to convert and write
     */
    public static void writeField(Object bean, Field field, String value) {
        // Null bean, field or value makes this a no-op.
        if (bean == null || field == null || value == null) {
            return;
        }
        try {
            field.setAccessible(true);
            // Unlike the binder, this writes even when the new value equals the current one. A
            // null conversion leaves the field unchanged.
            Object converted = convert(value, field);
            if (converted != null) {
                field.set(bean, converted);
            }
        } catch (Throwable t) {
            // Conversion errors such as NumberFormatException or an unmatched enum constant end up
            // here and are logged, not rethrown.
            LogManager.warn(LOG_TITLE, "Failed to write field " + field.getName()
                    + " on " + bean.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Convert a String value to the field's declared type. Public helper for cross-class use
     * (e.g., {@link ConfigurationPropertiesBinder}).
     *
     * @param value the String property value
     * @param field the target field (used for type information)
     * @return the converted object, or null if the value is null or the type is unsupported
     */
    public static Object convert(String value, Field field) {
        if (value == null) {
            return null;
        }
        // Checks run in a fixed order and the first match wins. Primitive and boxed types share
        // one parser, so empty or non-numeric text throws to the caller.
        Class<?> type = field.getType();
        // String — passthrough
        if (type == String.class) {
            return value;
        }
        // Primitive numerics
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(value.trim());
        }
        if (type == long.class || type == Long.class) {
            return Long.parseLong(value.trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            // parseBoolean never throws. Anything other than "true" in any case, such as "yes" or
            // "1", becomes false.
            return Boolean.parseBoolean(value.trim());
        }
        if (type == double.class || type == Double.class) {
            return Double.parseDouble(value.trim());
        }
        if (type == float.class || type == Float.class) {
            return Float.parseFloat(value.trim());
        }
        if (type == short.class || type == Short.class) {
            return Short.parseShort(value.trim());
        }
        if (type == byte.class || type == Byte.class) {
            return Byte.parseByte(value.trim());
        }
        // Enum
        if (type.isEnum()) {
            return convertEnum(value.trim(), type);
        }
        // Collections
        if (List.class.isAssignableFrom(type)) {
            // Collection text is split before trimming, and each part is trimmed on its own.
            return convertCollection(value, field, false);
        }
        if (Set.class.isAssignableFrom(type)) {
            return convertCollection(value, field, true);
        }
        // Array
        if (type.isArray()) {
            return convertArray(value, type.getComponentType());
        }
        // Map
        if (Map.class.isAssignableFrom(type)) {
            return convertMap(value, field);
        }
        // Duration / DataSize — reflective parse
        return tryDurationOrDataSize(value.trim(), type);
    }

    // ---- Enum ----

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convertEnum(String value, Class<?> type) {
        // First try uppercase match
        try {
            // For "debug" the attempts are DEBUG, then debug, then DEBUG again. For "read-only"
            // they are READ-ONLY, then read-only, then READ_ONLY. If all three fail, the
            // IllegalArgumentException propagates.
            return Enum.valueOf((Class) type, value.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Fall through to as-is match
        }
        // Try as-is (maybe already in correct case)
        try {
            return Enum.valueOf((Class) type, value);
        } catch (IllegalArgumentException e) {
            // Try kebab-case -> SNAKE_CASE
            String kebab = value.replace("-", "_").toUpperCase();
            return Enum.valueOf((Class) type, kebab);
        }
    }

    // ---- Collections ----

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convertCollection(String value, Field field, boolean asSet) {
        // Only truly empty text yields the immutable empty collection. " " splits into one part
        // that trims to empty and is dropped, which gives an empty mutable collection instead.
        if (value.isEmpty()) {
            return asSet ? Collections.emptySet() : Collections.emptyList();
        }
        // The element type comes from the declared generic argument. Raw or wildcard declarations
        // fall back to String.
        Class<?> elementType = getGenericType(field, 0);
        // Limit -1 keeps trailing empty parts, so "a,,b," gives four parts. For List<String> the
        // result is [a, "", b, ""]. For typed elements the empty parts become null and are
        // dropped.
        String[] parts = value.split(",", -1);
        Collection<Object> result = asSet
                ? new LinkedHashSet<>(parts.length)
                : new ArrayList<>(parts.length);
        for (String part : parts) {
            Object converted = convertScalar(part.trim(), elementType);
            if (converted != null) {
                result.add(converted);
            }
        }
        return asSet ? result : new ArrayList<>(result);
    }

    // ---- Array ----

    private static Object convertArray(String value, Class<?> componentType) {
        if (value.isEmpty()) {
            return Array.newInstance(componentType, 0);
        }
        String[] parts = value.split(",", -1);
        // The array length counts empty parts too. An empty part leaves its slot at the component
        // default: null for objects, zero or false for primitives.
        Object array = Array.newInstance(componentType, parts.length);
        for (int i = 0; i < parts.length; i++) {
            Object converted = convertScalar(parts[i].trim(), componentType);
            if (converted != null) {
                Array.set(array, i, converted);
            }
        }
        return array;
    }

    // ---- Map ----

    private static Object convertMap(String value, Field field) {
        if (value.isEmpty()) {
            return Collections.emptyMap();
        }
        String s = value.trim();
        // Strip optional braces {key: value, ...}
        if (s.startsWith("{") && s.endsWith("}")) {
            // Braces are stripped only when both the opening and the closing brace are present.
            s = s.substring(1, s.length() - 1).trim();
        }
        if (s.isEmpty()) {
            return Collections.emptyMap();
        }
        Class<?> keyType = getGenericType(field, 0);
        Class<?> valType = getGenericType(field, 1);
        Map<Object, Object> map = new LinkedHashMap<>();
        // Entries split on every comma with no quote handling, so a comma inside a quoted key or
        // value splits that entry.
        for (String entry : s.split(",", -1)) {
            // Find first colon or equals
            int sep = entry.indexOf(':');
            if (sep < 0) sep = entry.indexOf('=');
            // sep > 0 drops entries with no separator and entries with an empty key before it.
            if (sep > 0) {
                String k = stripQuotes(entry.substring(0, sep).trim());
                String v = stripQuotes(entry.substring(sep + 1).trim());
                // A null value, from an empty value with a non-String type, is still stored. Only
                // a null key drops the entry.
                Object ck = convertScalar(k, keyType);
                Object cv = convertScalar(v, valType);
                if (ck != null) {
                    map.put(ck, cv);
                }
            }
        }
        return map;
    }

    // ---- Duration / DataSize ----

    private static Object tryDurationOrDataSize(String value, Class<?> type) {
        // Duration.parse(CharSequence)  — java.time
        // DataSize.parse(CharSequence)  — spring.util.unit
        String typeName = type.getName();
        // Only these two type names are handled; every other type falls through to null.
        try {
            if ("java.time.Duration".equals(typeName)) {
                // Duration.parse accepts ISO-8601 text such as "PT30S". Forms like "30s" throw,
                // and the result here is null.
                return type.getMethod("parse", CharSequence.class).invoke(null, value);
            }
            if ("org.springframework.util.unit.DataSize".equals(typeName)) {
                return type.getMethod("parse", CharSequence.class).invoke(null, value);
            }
        } catch (Throwable ignored) {
            // Unparseable value — do not crash the binding process
        }
        return null;
    }

    // ---- Shared scalar conversion ----

    static Object convertScalar(String value, Class<?> type) {
        // Callers trim before calling. Empty text maps to "" for String and to null otherwise,
        // which lets callers drop empty typed slots. Types not listed below pass through as the
        // raw String.
        if (value == null || value.isEmpty()) {
            return type == String.class ? value : null;
        }
        if (type == String.class) return value;
        if (type == int.class || type == Integer.class) return Integer.parseInt(value);
        if (type == long.class || type == Long.class) return Long.parseLong(value);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value);
        if (type == double.class || type == Double.class) return Double.parseDouble(value);
        if (type == float.class || type == Float.class) return Float.parseFloat(value);
        if (type == short.class || type == Short.class) return Short.parseShort(value);
        if (type == byte.class || type == Byte.class) return Byte.parseByte(value);
        if (type.isEnum()) return convertEnum(value, type);
        String typeName = type.getName();
        if ("java.time.Duration".equals(typeName)
                || "org.springframework.util.unit.DataSize".equals(typeName)) {
            return tryDurationOrDataSize(value, type);
        }
        return value;
    }

    private static Class<?> getGenericType(Field field, int index) {
        Type genericType = field.getGenericType();
        if (genericType instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) genericType).getActualTypeArguments();
            // Only plain Class arguments count. A nested generic such as List<List<String>>, or a
            // wildcard, falls back to String.
            if (args.length > index && args[index] instanceof Class) {
                return (Class<?>) args[index];
            }
        }
        return String.class;
    }

    private static String stripQuotes(String s) {
        // Only a matching pair of quotes is stripped, and length must be at least 2. A lone quote,
        // or mismatched ends like 'a", stays as is.
        if (s.length() >= 2
                && ((s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')
                || (s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"'))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
