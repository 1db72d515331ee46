package io.evrebex.foundation.serializer;

import io.evrebex.inst.runtime.log.LogManager;

import java.lang.reflect.Method;

/**
 * Converts protobuf messages to and from proto-json with protobuf-java-util's
 * {@code com.google.protobuf.util.JsonFormat}.
 *
 * <p>The application brings protobuf, often in a class loader the agent's classes cannot see, so
 * {@code JsonFormat} is used by reflection, loaded from the message class's own loader. Without
 * protobuf-java-util in that loader nothing can be converted: both directions then log a warn and
 * return {@code null}.
 */
public final class ProtoJsonSerializer {

    private static final String JSON_FORMAT = "com.google.protobuf.util.JsonFormat";
    private static final String MESSAGE_OR_BUILDER = "com.google.protobuf.MessageOrBuilder";
    private static final String MESSAGE_BUILDER = "com.google.protobuf.Message$Builder";
    private static final String LOG_TITLE = "proto-json";

    private static final ProtoJsonSerializer INSTANCE = new ProtoJsonSerializer();

    private ProtoJsonSerializer() {
    }

    public static ProtoJsonSerializer getInstance() {
        return INSTANCE;
    }

    /**
     * Prints a message or builder as compact proto-json.
     */
    public String serialize(Object message) {
        if (message == null) {
            return null;
        }
        try {
            ClassLoader loader = loaderOf(message.getClass());
            Class<?> jsonFormat = Class.forName(JSON_FORMAT, true, loader);
            Object printer = jsonFormat.getMethod("printer").invoke(null);
            printer = printer.getClass().getMethod("omittingInsignificantWhitespace").invoke(printer);
            Class<?> messageOrBuilder = Class.forName(MESSAGE_OR_BUILDER, false, loader);
            return (String) printer.getClass().getMethod("print", messageOrBuilder).invoke(printer, message);
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "serialize failed for " + message.getClass().getName(), unwrap(t));
            return null;
        }
    }

    /**
     * Parses proto-json into {@code clazz}, a generated message class (a built message comes back)
     * or its nested Builder class (the filled builder comes back). Unknown fields are ignored.
     */
    public Object deserialize(String json, Class<?> clazz) {
        if (json == null || clazz == null) {
            return null;
        }
        try {
            ClassLoader loader = loaderOf(clazz);
            Class<?> builderType = Class.forName(MESSAGE_BUILDER, false, loader);
            boolean wantBuilder = builderType.isAssignableFrom(clazz);
            Class<?> messageClass = wantBuilder ? clazz.getDeclaringClass() : clazz;
            Object builder = messageClass.getMethod("newBuilder").invoke(null);

            Class<?> jsonFormat = Class.forName(JSON_FORMAT, true, loader);
            Object parser = jsonFormat.getMethod("parser").invoke(null);
            parser = parser.getClass().getMethod("ignoringUnknownFields").invoke(parser);
            parser.getClass().getMethod("merge", String.class, builderType).invoke(parser, json, builder);
            if (wantBuilder) {
                return builder;
            }
            Method build = builderType.getMethod("build");
            return build.invoke(builder);
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "deserialize failed for " + clazz.getName(), unwrap(t));
            return null;
        }
    }

    private static ClassLoader loaderOf(Class<?> clazz) {
        ClassLoader loader = clazz.getClassLoader();
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        return loader != null ? loader : ProtoJsonSerializer.class.getClassLoader();
    }

    private static Throwable unwrap(Throwable t) {
        return t instanceof java.lang.reflect.InvocationTargetException && t.getCause() != null ? t.getCause() : t;
    }
}
