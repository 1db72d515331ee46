package io.evrebex.foundation.serializer.jackson;

import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import io.evrebex.foundation.serializer.jackson.adapter.CustomBeanModifier;
import io.evrebex.foundation.serializer.jackson.adapter.ProtoBufJacksonAdapter;
import io.evrebex.inst.runtime.serializer.StringSerializable;

import com.google.auto.service.AutoService;

import java.lang.reflect.Type;

/**
 * The default serializer, "jackson": plain JSON without type information, read back into the type
 * the caller names. Beans are written through their getters; Optional and the other JDK 8 types,
 * java.time values, throwables ({@link CustomBeanModifier.BasicSerializers}) and protobuf messages
 * ({@link JacksonSimpleModule}) have their own forms.
 * <p>
 * Registered with {@code @AutoService(StringSerializable.class)} so it can be discovered via
 * {@link java.util.ServiceLoader}.
 */
@AutoService(StringSerializable.class)
public class JacksonSerializer implements StringSerializable {

    public static final JacksonSerializer INSTANCE = new JacksonSerializer();

    private final ObjectMapper mapper = new SpObjectMapper();

    public JacksonSerializer() {
        JacksonMapperDefaults.applyCommonFeatures(mapper);
        mapper.registerModule(new Jdk8Module());

        SimpleModule simpleModule = new JacksonSimpleModule();
        simpleModule.setSerializers(new CustomBeanModifier.BasicSerializers());
        simpleModule.setDeserializers(new CustomBeanModifier.BasicDeserializers());
        JacksonMapperDefaults.registerTimeAdapters(simpleModule);
        mapper.registerModule(simpleModule);
    }

    protected ObjectMapper mapper() {
        return mapper;
    }

    @Override
    public String name() {
        return "jackson";
    }

    @Override
    public String serialize(Object object) throws Throwable {
        if (object == null) {
            return null;
        }
        return mapper.writeValueAsString(object);
    }

    @Override
    public <T> T deserialize(String json, Class<T> clazz) throws Throwable {
        if (json == null || clazz == null) {
            return null;
        }
        return mapper.readValue(json, clazz);
    }

    @Override
    public <T> T deserialize(String json, Type type) throws Throwable {
        if (json == null || type == null) {
            return null;
        }
        return mapper.readValue(json, mapper.getTypeFactory().constructType(type));
    }

    @Override
    public StringSerializable reCreateSerializer() {
        return new JacksonSerializer();
    }

    /**
     * The module the serializers of this package register their adapters in. Besides what is added
     * to it, it writes protobuf messages as proto-json and reads them back
     * ({@link ProtoBufJacksonAdapter}).
     */
    public static class JacksonSimpleModule extends SimpleModule {

        private static final long serialVersionUID = 1L;

        public JacksonSimpleModule() {
            super("JacksonSimpleModule");
        }

        @Override
        public void setupModule(SetupContext context) {
            super.setupModule(context);
            // Added after the module's own lookups, so they are asked first.
            context.addSerializers(new ProtoBufJacksonAdapter.ProtoSerializers());
            context.addDeserializers(new ProtoBufJacksonAdapter.ProtoDeserializers());
        }
    }

    /**
     * Default typing for the snapshot serializer: a type id is written only where the declared type
     * does not tell the class, i.e. for {@code Object}, interfaces and abstract classes (also as
     * array elements or inside references such as Optional). Maps carry their own type
     * ({@link io.evrebex.foundation.serializer.jackson.adapter.MapAdapter}) and JSON trees need
     * none.
     */
    public static class CustomTypeResolverBuilder extends ObjectMapper.DefaultTypeResolverBuilder {

        private static final long serialVersionUID = 1L;

        public CustomTypeResolverBuilder() {
            super(ObjectMapper.DefaultTyping.NON_FINAL, LaissezFaireSubTypeValidator.instance);
        }

        @Override
        public boolean useForType(JavaType t) {
            while (t.isArrayType()) {
                t = t.getContentType();
            }
            while (t.isReferenceType()) {
                t = t.getReferencedType();
            }
            if (t.isMapLikeType() || TreeNode.class.isAssignableFrom(t.getRawClass())) {
                return false;
            }
            return t.isJavaLangObject() || t.isAbstract();
        }
    }
}
