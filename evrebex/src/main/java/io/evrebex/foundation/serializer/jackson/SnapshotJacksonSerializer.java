package io.evrebex.foundation.serializer.jackson;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import io.evrebex.foundation.serializer.jackson.adapter.CustomBeanModifier;
import io.evrebex.inst.runtime.serializer.StringSerializable;

import com.google.auto.service.AutoService;

/**
 * Snapshot variant of {@link JacksonSerializer}.
 *
 * <p>
 * Uses the {@code JacksonSimpleModule} from {@link JacksonSerializer} with
 * {@link CustomBeanModifier.Serializers} / {@link CustomBeanModifier.Deserializers}, a type property
 * {@code "@CLASS"}, {@link JsonIgnoreBlindIntrospector} and {@link LenientDeserializationHandler}.
 * Falls back to the {@code "jackson"} serializer on failure.
 * <p>
 * Registered with {@code @AutoService(StringSerializable.class)} so it can be discovered via
 * {@link java.util.ServiceLoader}.
 */
@AutoService(StringSerializable.class)
public final class SnapshotJacksonSerializer extends AbstractSnapshotJacksonSerializer {

    private final ObjectMapper mapper = new SpObjectMapper();

    public SnapshotJacksonSerializer() {
        JacksonMapperDefaults.applyCommonFeatures(mapper);
        mapper.registerModule(new Jdk8Module());

        SimpleModule simpleModule = new JacksonSerializer.JacksonSimpleModule();
        simpleModule.setSerializers(new CustomBeanModifier.Serializers());
        simpleModule.setDeserializers(new CustomBeanModifier.Deserializers());
        JacksonMapperDefaults.registerTimeAdapters(simpleModule);
        customTypeResolver();
        mapper.registerModule(simpleModule);
        mapper.setAnnotationIntrospector(new JsonIgnoreBlindIntrospector());
        mapper.addHandler(new LenientDeserializationHandler());
    }

    private void customTypeResolver() {
        try {
            TypeResolverBuilder<?> typeResolverBuilder = new JacksonSerializer.CustomTypeResolverBuilder();
            typeResolverBuilder.init(JsonTypeInfo.Id.CLASS, null);
            typeResolverBuilder.inclusion(JsonTypeInfo.As.PROPERTY);
            typeResolverBuilder.typeProperty("@CLASS");
            mapper.setDefaultTyping(typeResolverBuilder);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public String name() {
        return "jackson-snapshot";
    }

    @Override
    protected ObjectMapper mapper() {
        return mapper;
    }

    @Override
    protected String legacyName() {
        return "jackson";
    }

    @Override
    public StringSerializable reCreateSerializer() {
        return new SnapshotJacksonSerializer();
    }
}
