package io.evrebex.inst.runtime.serializer;

import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.inst.runtime.log.LogManager;

import com.fasterxml.jackson.databind.type.TypeFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Static entry point for turning values into strings and back. It keeps the
 * {@link StringSerializable} implementations found by {@link ServiceLoader}, keyed by their
 * {@link StringSerializable#name()}: "jackson" (the default, used when no name or an unknown name
 * is given), "jackson-request", "jackson-with-type", "jackson-snapshot" and
 * "jackson-snapshot-with-type".
 *
 * <p>Nothing here throws: a failure is logged and the call returns {@code null}.
 *
 * <p>Type names given to {@link #deserialize(String, String)} are class names as
 * {@link Class#getName()} gives them ({@code "[I"} for an int array), a component name followed by
 * {@code "[]"} (such as {@code "byte[]"}), or a generic name such as
 * {@code "java.util.List<java.lang.String>"}. {@code "null"} and an empty name give {@code null}.
 */
public final class Serializer {

    private static final String DEFAULT_SERIALIZER = "jackson";
    private static final String WITH_TYPE_SERIALIZER = "jackson-with-type";
    private static final String LOG_TITLE = "serializer";

    /**
     * Built on first use, so loading this class does not load the implementations.
     */
    private static volatile Serializer INSTANCE;

    private final Map<String, StringSerializable> serializers;

    private Serializer(Map<String, StringSerializable> serializers) {
        this.serializers = serializers;
    }

    public static Serializer getINSTANCE() {
        Serializer instance = INSTANCE;
        if (instance == null) {
            synchronized (Serializer.class) {
                instance = INSTANCE;
                if (instance == null) {
                    instance = new Serializer(load());
                    INSTANCE = instance;
                }
            }
        }
        return instance;
    }

    private static Map<String, StringSerializable> load() {
        Map<String, StringSerializable> map = new HashMap<>();
        for (StringSerializable serializable : ServiceLoader.load(StringSerializable.class,
                Serializer.class.getClassLoader())) {
            map.put(serializable.name(), serializable);
        }
        LogManager.info(LOG_TITLE, "serializers loaded: " + map.keySet());
        return map;
    }

    /**
     * The serializer registered under {@code name}, or {@code null}.
     */
    public StringSerializable getSerializer(String name) {
        return name == null ? null : serializers.get(name);
    }

    private StringSerializable serializerOrDefault(String name) {
        StringSerializable serializable = getSerializer(name);
        return serializable != null ? serializable : serializers.get(DEFAULT_SERIALIZER);
    }

    public static String serialize(Object object) {
        return serialize(object, null);
    }

    public static String serialize(Object object, String serializerName) {
        if (object == null) {
            return null;
        }
        try {
            return getINSTANCE().serializerOrDefault(serializerName).serialize(object);
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "serialize failed for " + object.getClass().getName(), t);
            return null;
        }
    }

    /**
     * Writes the value with its runtime type, so {@link #deserializeWithType(String)} gives back
     * the same class.
     */
    public static String serializeWithType(Object object) {
        return serialize(object, WITH_TYPE_SERIALIZER);
    }

    public static Object deserializeWithType(String json) {
        if (StringUtil.isEmpty(json)) {
            return null;
        }
        try {
            return getINSTANCE().serializerOrDefault(WITH_TYPE_SERIALIZER).deserialize(json, Object.class);
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "deserializeWithType failed", t);
            return null;
        }
    }

    public static <T> T deserialize(String json, Class<T> clazz) {
        if (StringUtil.isEmpty(json) || clazz == null) {
            return null;
        }
        try {
            return getINSTANCE().serializerOrDefault(null).deserialize(json, clazz);
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "deserialize failed for " + clazz.getName(), t);
            return null;
        }
    }

    public static <T> T deserialize(String json, String typeName) {
        return deserialize(json, typeName, null);
    }

    public static <T> T deserialize(String json, String typeName, String serializerName) {
        if (StringUtil.isEmpty(json) || StringUtil.isEmpty(typeName) || "null".equals(typeName)) {
            return null;
        }
        try {
            Type type = resolveType(typeName);
            return getINSTANCE().serializerOrDefault(serializerName).deserialize(json, type);
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "deserialize failed for type " + typeName, t);
            return null;
        }
    }

    /**
     * Class names load through the context class loader first (application classes), then through
     * this class's loader.
     */
    static Type resolveType(String typeName) throws ClassNotFoundException {
        String name = typeName.trim();
        if (name.endsWith("[]")) {
            Type component = resolveType(name.substring(0, name.length() - 2));
            Class<?> componentClass = TypeFactory.rawClass(component);
            return Array.newInstance(componentClass, 0).getClass();
        }
        Class<?> primitive = primitiveClass(name);
        if (primitive != null) {
            return primitive;
        }
        if (name.indexOf('<') >= 0) {
            return TypeFactory.defaultInstance().constructFromCanonical(name);
        }
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (contextLoader != null) {
            try {
                return Class.forName(name, false, contextLoader);
            } catch (ClassNotFoundException ignored) {
                // falls back to the agent's loader
            }
        }
        return Class.forName(name, false, Serializer.class.getClassLoader());
    }

    private static Class<?> primitiveClass(String name) {
        switch (name) {
            case "boolean":
                return boolean.class;
            case "byte":
                return byte.class;
            case "char":
                return char.class;
            case "short":
                return short.class;
            case "int":
                return int.class;
            case "long":
                return long.class;
            case "float":
                return float.class;
            case "double":
                return double.class;
            default:
                return null;
        }
    }
}
