/*
 * Configures a snapshot mapper that reads and writes object state through fields only and tags
 * polymorphic values with an "@class" property, while AbstractSnapshotJacksonSerializer runs
 * serialize and deserialize through it with "jackson-with-type" as the fallback. The constructor
 * registers features and modules first, then default typing and visibility, then the introspector
 * that ignores @JsonIgnore and the lenient problem handler.
 */
package io.evrebex.foundation.serializer.jackson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import io.evrebex.foundation.serializer.jackson.adapter.CustomBeanModifier;
import io.evrebex.inst.runtime.serializer.StringSerializable;

import com.google.auto.service.AutoService;

/**
 * Snapshot variant of {@link JacksonSerializerWithType} (with {@code @class} type inclusion).
 *
 * <p>
 * Uses the {@code JacksonSimpleModule} from {@link JacksonSerializer} like its sibling
 * {@link SnapshotJacksonSerializer}; the {@link CustomBeanModifier} registration differs
 * ({@link CustomBeanModifier.BasicSerializers} / {@link CustomBeanModifier.BasicDeserializers}),
 * and only fields are auto-detected. Falls back to the {@code "jackson-with-type"} serializer on failure.
 * <p>
 * Registered with {@code @AutoService(StringSerializable.class)} so it can be discovered via
 * {@link java.util.ServiceLoader}.
 */
@AutoService(StringSerializable.class)
public final class SnapshotJacksonSerializerWithType extends AbstractSnapshotJacksonSerializer {

    /**
     * Built by the field initializer before the constructor body runs, so the constructor only
     * configures it; each instance owns its own mapper.
     */
    private final ObjectMapper mapper = new SpObjectMapper();

    public SnapshotJacksonSerializerWithType() {
        JacksonMapperDefaults.applyCommonFeatures(mapper);
        mapper.registerModule(new Jdk8Module());

        SimpleModule simpleModule = new JacksonSerializer.JacksonSimpleModule();
        simpleModule.setSerializers(new CustomBeanModifier.BasicSerializers());
        simpleModule.setDeserializers(new CustomBeanModifier.BasicDeserializers());
        JacksonMapperDefaults.registerTimeAdapters(simpleModule);
        mapper.registerModule(simpleModule);
        // Any Throwable inside is swallowed, so a failure leaves the later settings in that method
        // unapplied while construction still completes.
        configureTypingAndVisibility();
        mapper.setAnnotationIntrospector(new JsonIgnoreBlindIntrospector());
        mapper.addHandler(new LenientDeserializationHandler());
    }

    private void configureTypingAndVisibility() {
        try {
            final PolymorphicTypeValidator polymorphicTypeValidator = mapper.getPolymorphicTypeValidator();
            // The type id is the class name, written as an "@class" property inside the JSON
            // object and checked against the mapper's own validator.
            @SuppressWarnings("rawtypes")
            TypeResolverBuilder<?> typeResolverBuilder = new JacksonSerializerWithType.CustomWithTypeResolverBuilder(polymorphicTypeValidator).init(JsonTypeInfo.Id.CLASS, null).inclusion(JsonTypeInfo.As.PROPERTY).typeProperty("@class");
            mapper.setDefaultTyping(typeResolverBuilder);
            // Fields of any access level are detected, while getters, is-getters and setters are
            // not, so a private field is written from its stored value even when its getter
            // computes something else.
            mapper.setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE));
        } catch (Throwable ignored) {
        }
    }

    @Override
    public String name() {
        // Differs from legacyName(), so the fallback lookup asks the registry for a different key
        // than this serializer's own.
        return "jackson-snapshot-with-type";
    }

    @Override
    protected ObjectMapper mapper() {
        return mapper;
    }

    @Override
    protected String legacyName() {
        // legacy() compares against this exact string to choose JacksonSerializerWithType.INSTANCE
        // when the registry has no entry; any other value selects JacksonSerializer.INSTANCE.
        return "jackson-with-type";
    }

    @Override
    public StringSerializable reCreateSerializer() {
        // Returns a new instance with a freshly configured mapper, sharing no state with this one.
        return new SnapshotJacksonSerializerWithType();
    }
}
