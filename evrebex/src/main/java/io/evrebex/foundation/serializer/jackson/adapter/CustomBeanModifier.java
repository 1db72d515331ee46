package io.evrebex.foundation.serializer.jackson.adapter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.module.SimpleDeserializers;
import com.fasterxml.jackson.databind.module.SimpleSerializers;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.type.MapType;

import io.evrebex.foundation.serializer.gson.adapter.ThrowableAdapter;

import java.io.IOException;
import java.util.Map;

import shaded.com.google.gson.JsonElement;
import shaded.com.google.gson.JsonObject;

/**
 * Serializer and deserializer lookups the Jackson serializers install in their module.
 *
 * <ul>
 *   <li>{@link BasicSerializers} / {@link BasicDeserializers}: every {@link Throwable} is written
 *       in the form of {@link ThrowableAdapter} ({@code "@throwableClass"}, {@code "message"},
 *       {@code "cause"}) and rebuilt from it, instead of through its fields or getters.</li>
 *   <li>{@link Serializers} / {@link Deserializers}: the basic ones, plus {@link MapAdapter} for
 *       every map, which writes the map's class beside its entries; for a mapper whose default
 *       typing gives maps no type id.</li>
 * </ul>
 */
public final class CustomBeanModifier {

    private CustomBeanModifier() {
    }

    public static class BasicSerializers extends SimpleSerializers {

        private static final long serialVersionUID = 1L;

        public BasicSerializers() {
            addSerializer(Throwable.class, new ThrowableSerializer());
        }
    }

    public static class Serializers extends BasicSerializers {

        private static final long serialVersionUID = 1L;

        @SuppressWarnings({"unchecked", "rawtypes"})
        public Serializers() {
            addSerializer((Class) Map.class, (com.fasterxml.jackson.databind.JsonSerializer) new MapAdapter.Serializer());
        }
    }

    public static class BasicDeserializers extends SimpleDeserializers {

        private static final long serialVersionUID = 1L;

        @Override
        public JsonDeserializer<?> findBeanDeserializer(JavaType type, DeserializationConfig config,
                                                        BeanDescription beanDesc) throws JsonMappingException {
            if (Throwable.class.isAssignableFrom(type.getRawClass())) {
                return new ThrowableDeserializer(type.getRawClass());
            }
            return super.findBeanDeserializer(type, config, beanDesc);
        }
    }

    public static class Deserializers extends BasicDeserializers {

        private static final long serialVersionUID = 1L;

        @Override
        public JsonDeserializer<?> findMapDeserializer(MapType type, DeserializationConfig config,
                                                       BeanDescription beanDesc, KeyDeserializer keyDeserializer,
                                                       TypeDeserializer elementTypeDeserializer,
                                                       JsonDeserializer<?> elementDeserializer) {
            // The key and value types are taken from the declaring property in createContextual.
            return new MapAdapter.Deserializer();
        }
    }

    /**
     * Writes the fields {@link ThrowableAdapter.Serializer} builds. With default typing the type id
     * comes first, inside the same object.
     */
    static final class ThrowableSerializer extends StdSerializer<Throwable> {

        private static final long serialVersionUID = 1L;

        private static final ThrowableAdapter.Serializer ADAPTER = new ThrowableAdapter.Serializer();

        ThrowableSerializer() {
            super(Throwable.class);
        }

        @Override
        public void serialize(Throwable value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartObject();
            writeFields(value, gen);
            gen.writeEndObject();
        }

        @Override
        public void serializeWithType(Throwable value, JsonGenerator gen, SerializerProvider provider,
                                      TypeSerializer typeSer) throws IOException {
            WritableTypeId typeId = typeSer.writeTypePrefix(gen, typeSer.typeId(value, JsonToken.START_OBJECT));
            writeFields(value, gen);
            typeSer.writeTypeSuffix(gen, typeId);
        }

        private static void writeFields(Throwable value, JsonGenerator gen) throws IOException {
            JsonObject json = ADAPTER.serialize(value, value.getClass(), null).getAsJsonObject();
            for (Map.Entry<String, JsonElement> field : json.entrySet()) {
                gen.writeFieldName(field.getKey());
                gen.writeRawValue(field.getValue().toString());
            }
        }
    }

    /**
     * Rebuilds a throwable with {@link ThrowableAdapter.Deserializer}: the recorded class when it
     * can be loaded and constructed, otherwise a placeholder keeping its name and message.
     */
    static final class ThrowableDeserializer extends StdDeserializer<Throwable> {

        private static final long serialVersionUID = 1L;

        private static final ThrowableAdapter.Deserializer ADAPTER = new ThrowableAdapter.Deserializer();

        ThrowableDeserializer(Class<?> type) {
            super(type);
        }

        @Override
        public Throwable deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = ctxt.readTree(p);
            if (node == null || node.isNull()) {
                return null;
            }
            JsonElement json = shaded.com.google.gson.JsonParser.parseString(node.toString());
            return ADAPTER.deserialize(json, handledType(), null);
        }

        @Override
        public Object deserializeWithType(JsonParser p, DeserializationContext ctxt,
                                          TypeDeserializer typeDeserializer) throws IOException {
            return typeDeserializer.deserializeTypedFromObject(p, ctxt);
        }
    }
}
