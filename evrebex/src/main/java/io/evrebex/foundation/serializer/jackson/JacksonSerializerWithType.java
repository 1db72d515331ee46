package io.evrebex.foundation.serializer.jackson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;

import io.evrebex.inst.runtime.serializer.StringSerializable;

import com.google.auto.service.AutoService;


/**
 * "jackson-with-type": JSON that carries the class of every value in an {@code "@class"} property
 * (or, for arrays and scalars, in a leading array element), so a value read back as
 * {@code Object} is of the class it was written from. Beans are written and read through their
 * fields, whatever getters and setters they have.
 * <p>
 * Registered with {@code @AutoService(StringSerializable.class)} so it can be discovered via
 * {@link java.util.ServiceLoader}.
 */
@AutoService(StringSerializable.class)
public final class JacksonSerializerWithType extends JacksonSerializer {

    public static final JacksonSerializerWithType INSTANCE = new JacksonSerializerWithType();

    public JacksonSerializerWithType() {
        ObjectMapper mapper = mapper();
        TypeResolverBuilder<?> typeResolverBuilder = new CustomWithTypeResolverBuilder(mapper.getPolymorphicTypeValidator())
                .init(JsonTypeInfo.Id.CLASS, null)
                .inclusion(JsonTypeInfo.As.PROPERTY)
                .typeProperty("@class");
        mapper.setDefaultTyping(typeResolverBuilder);
        mapper.setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE));
    }

    @Override
    public String name() {
        return "jackson-with-type";
    }

    @Override
    public StringSerializable reCreateSerializer() {
        return new JacksonSerializerWithType();
    }

    /**
     * Default typing for every type but primitives and JSON trees, final classes included, so
     * that a Long, a BigDecimal or a Date comes back as such. String, Boolean, Integer and Double
     * are written without a type id by Jackson and read back as themselves.
     */
    public static class CustomWithTypeResolverBuilder extends ObjectMapper.DefaultTypeResolverBuilder {

        private static final long serialVersionUID = 1L;

        public CustomWithTypeResolverBuilder(PolymorphicTypeValidator polymorphicTypeValidator) {
            super(ObjectMapper.DefaultTyping.NON_FINAL, polymorphicTypeValidator);
        }

        @Override
        public boolean useForType(JavaType t) {
            return !t.isPrimitive() && !TreeNode.class.isAssignableFrom(t.getRawClass());
        }
    }
}
