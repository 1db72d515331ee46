package io.evrebex.foundation.serializer.jackson;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.function.Function;

/**
 * Settings shared by the Jackson serializers of this package.
 */
final class JacksonMapperDefaults {

    private JacksonMapperDefaults() {
    }

    /**
     * Unknown properties and unknown subtypes are skipped on read, and a bean without properties is
     * written as {@code {}}.
     */
    static void applyCommonFeatures(ObjectMapper mapper) {
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    /**
     * java.time values are written as their ISO text ({@code toString()}) and read back with the
     * type's {@code parse}; Jackson has no support for them without a module.
     */
    static void registerTimeAdapters(SimpleModule module) {
        addTimeAdapter(module, LocalDateTime.class, LocalDateTime::parse);
        addTimeAdapter(module, LocalDate.class, LocalDate::parse);
        addTimeAdapter(module, LocalTime.class, LocalTime::parse);
        addTimeAdapter(module, Instant.class, Instant::parse);
        addTimeAdapter(module, OffsetDateTime.class, OffsetDateTime::parse);
        addTimeAdapter(module, ZonedDateTime.class, ZonedDateTime::parse);
    }

    private static <T> void addTimeAdapter(SimpleModule module, Class<T> type, Function<String, T> parser) {
        module.addSerializer(type, ToStringSerializer.instance);
        module.addDeserializer(type, new FromStringDeserializer<T>(type) {
            private static final long serialVersionUID = 1L;

            @Override
            protected T _deserialize(String value, DeserializationContext ctxt) {
                return parser.apply(value);
            }
        });
    }
}
