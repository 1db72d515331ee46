package io.evrebex.foundation.serializer.jackson;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.evrebex.inst.runtime.serializer.StringSerializable;

import com.google.auto.service.AutoService;

/**
 * "jackson-request": the {@link JacksonSerializer} form with bean properties and map entries
 * sorted by name, so the same request arguments always give the same text. Request bodies are
 * matched against the recorded ones on replay.
 * <p>
 * Registered with {@code @AutoService(StringSerializable.class)} so it can be discovered via
 * {@link java.util.ServiceLoader}.
 */
@AutoService(StringSerializable.class)
public final class JacksonRequestSerializer extends JacksonSerializer {

    @SuppressWarnings("deprecation")
    public JacksonRequestSerializer() {
        mapper().configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
        mapper().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    }

    @Override
    public String name() {
        return "jackson-request";
    }

    @Override
    public StringSerializable reCreateSerializer() {
        return new JacksonRequestSerializer();
    }
}
