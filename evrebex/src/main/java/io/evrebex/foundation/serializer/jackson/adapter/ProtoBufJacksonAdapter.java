package io.evrebex.foundation.serializer.jackson.adapter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.Deserializers;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.Serializers;

import io.evrebex.foundation.serializer.ProtoJsonSerializer;
import io.evrebex.inst.runtime.log.LogManager;

import java.io.IOException;

/**
 * Jackson integration for protobuf messages via the canonical proto-json wire format.
 *
 * <p>When a protobuf type or instance must appear inside arbitrary user object graphs
 * serialized with Jackson (e.g. nested fields, map values, collections), this class
 * provides {@link Serializers} and {@link Deserializers} so each {@code Message} is
 * written using {@link ProtoJsonSerializer} instead of reflective bean inspection.
 */
public final class ProtoBufJacksonAdapter {

    /**
     * Name of the protobuf interface implemented by messages and builders; it is
     * resolved by name at runtime.
     */
    private static final String PROTO_MARKER_INTERFACE = "com.google.protobuf.MessageOrBuilder";

    private ProtoBufJacksonAdapter() {
        // static utility class
    }

    /**
     * Returns {@code true} if {@code raw} implements the protobuf message marker interface
     * (messages and builders). Uses the class loader of {@code raw} when available so
     * generated types on the application's classpath are visible.
     */
    private static boolean isProtoMessage(Class<?> raw) {
        // isProtoMessage runs on every serializer and deserializer lookup. Any type it rejects
        // falls through to Jackson's normal handling.
        if (raw == null) {
            return false;
        }
        try {
            // Bootstrap classes report a null loader, so the context loader and then this class's
            // loader are tried. The marker is resolved from the candidate's own loader because
            // isAssignableFrom only matches if both classes come from the same loader.
            ClassLoader cl = raw.getClassLoader();
            if (cl == null) {
                cl = Thread.currentThread().getContextClassLoader();
            }
            if (cl == null) {
                cl = ProtoBufJacksonAdapter.class.getClassLoader();
            }
            Class<?> marker = Class.forName(PROTO_MARKER_INTERFACE, false, cl);
            return marker.isAssignableFrom(raw);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Jackson {@link Serializers} that attaches {@link ProtoSerializer} to any type whose
     * raw class is a protobuf message or builder.
     */
    public static final class ProtoSerializers extends Serializers.Base {
        @Override
        public JsonSerializer<?> findSerializer(SerializationConfig config, JavaType type,
                                                BeanDescription beanDesc) {
            if (isProtoMessage(type.getRawClass())) {
                return ProtoSerializer.INSTANCE;
            }
            // Returning null lets Jackson keep searching for a serializer for non-protobuf types.
            return null;
        }
    }

    /**
     * Jackson {@link Deserializers} that attaches {@link ProtoDeserializer} to any protobuf
     * message target type so the JSON from {@link ProtoJsonSerializer} round-trips correctly.
     */
    public static final class ProtoDeserializers extends Deserializers.Base {
        @Override
        public JsonDeserializer<?> findBeanDeserializer(JavaType type, DeserializationConfig config,
                                                        BeanDescription beanDesc) {
            Class<?> raw = type.getRawClass();
            if (isProtoMessage(raw)) {
                return new ProtoDeserializer(raw);
            }
            return null;
        }
    }

    /**
     * Writes any non-null message as raw proto-json produced by {@link ProtoJsonSerializer}.
     * If the JSON is null or empty, {@code null} is emitted.
     */
    public static final class ProtoSerializer extends JsonSerializer<Object> {
        /**
         * ProtoSerializer holds no state, so one shared instance serves all types.
         */
        static final ProtoSerializer INSTANCE = new ProtoSerializer();

        @Override
        public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            if (value == null) {
                gen.writeNull();
                return;
            }
            String json = ProtoJsonSerializer.getInstance().serialize(value);
            if (json == null || json.isEmpty()) {
                LogManager.warn("proto-jackson-serialize",
                        "ProtoJsonSerializer returned empty for " + value.getClass().getName()
                                + " \u2014 writing JSON null (typical cause: Any without TypeRegistry, or "
                                + "unsupported extension)");
                gen.writeNull();
                return;
            }
            // The proto-json text is inserted verbatim, without escaping or validation. It must
            // therefore be exactly one complete JSON value.
            gen.writeRawValue(json);
        }

        @Override
        public void serializeWithType(Object value, JsonGenerator gen, SerializerProvider serializers,
                                      TypeSerializer typeSer) throws IOException {
            // No type id is written, matching ProtoDeserializer, which ignores the
            // TypeDeserializer.
            serialize(value, gen, serializers);
        }
    }

    /**
     * Reads a JSON object tree from the parser and delegates to {@link ProtoJsonSerializer#deserialize}
     * using the declared target class.
     */
    public static final class ProtoDeserializer extends JsonDeserializer<Object> {
        private final Class<?> targetClass;

        public ProtoDeserializer(Class<?> targetClass) {
            this.targetClass = targetClass;
        }

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Reading the tree consumes the whole value from the stream. Re-rendering it with
            // toString() gives ProtoJsonSerializer a standalone JSON document.
            JsonNode node = p.getCodec().readTree(p);
            if (node == null || node.isNull()) {
                return null;
            }
            String json = node.toString();
            return ProtoJsonSerializer.getInstance().deserialize(json, targetClass);
        }

        @Override
        public Object deserializeWithType(JsonParser p, DeserializationContext ctxt,
                                          TypeDeserializer typeDeserializer) throws IOException {
            return deserialize(p, ctxt);
        }
    }
}
