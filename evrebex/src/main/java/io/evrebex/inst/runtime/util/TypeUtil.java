package io.evrebex.inst.runtime.util;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Collection;
import java.util.Map;

/**
 * Type names recorded with a serialized value, so that replay can deserialize it into the same
 * class.
 */
public class TypeUtil {

    private TypeUtil() {
    }

    /**
     * The runtime class name of the value (Class.getName form, e.g. "[I" for int[]); null for null.
     * A collection whose elements share one class, or a map whose keys and values each share one
     * class, also names them, e.g. "java.util.ArrayList<com.example.User>", so that replay
     * rebuilds the elements and not generic maps.
     */
    public static String getName(Object value) {
        if (value == null) {
            return null;
        }
        Class<?> raw = value.getClass();
        if (value instanceof Collection && raw.getTypeParameters().length == 1) {
            String element = uniformName((Collection<?>) value);
            if (element != null) {
                return raw.getName() + "<" + element + ">";
            }
        } else if (value instanceof Map && raw.getTypeParameters().length == 2) {
            Map<?, ?> map = (Map<?, ?>) value;
            String key = uniformName(map.keySet());
            String val = key == null ? null : uniformName(map.values());
            if (val != null) {
                return raw.getName() + "<" + key + "," + val + ">";
            }
        }
        return raw.getName();
    }

    /**
     * The name of the one class all elements have; null when empty, mixed or holding null.
     */
    private static String uniformName(Collection<?> values) {
        Class<?> type = null;
        Object first = null;
        for (Object v : values) {
            if (v == null || (type != null && v.getClass() != type)) {
                return null;
            }
            if (type == null) {
                type = v.getClass();
                first = v;
            }
        }
        return first == null ? null : getName(first);
    }

    /**
     * The class a type erases to: a parameterized type's raw class, an array of the component's
     * class, a type variable's or wildcard's first upper bound; null when unknown.
     */
    public static Class<?> getRawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return getRawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            Class<?> component = getRawClass(((GenericArrayType) type).getGenericComponentType());
            return component == null ? null : Array.newInstance(component, 0).getClass();
        }
        if (type instanceof TypeVariable) {
            Type[] bounds = ((TypeVariable<?>) type).getBounds();
            return bounds.length > 0 ? getRawClass(bounds[0]) : Object.class;
        }
        if (type instanceof WildcardType) {
            Type[] bounds = ((WildcardType) type).getUpperBounds();
            return bounds.length > 0 ? getRawClass(bounds[0]) : Object.class;
        }
        return null;
    }
}
