package io.evrebex.inst.runtime.serializer;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Set;

/**
 * A named string serializer, found through {@link java.util.ServiceLoader} and kept by
 * {@link Serializer} under its {@link #name()}.
 */
public interface StringSerializable {

    /**
     * Declaring classes whose fields are written only when listed in {@link #MONGO_FIELD_LIST}. No
     * class is listed: the agent instruments no MongoDB client.
     */
    Set<String> MONGO_CLASS_LIST = Collections.emptySet();

    /**
     * Fields kept for the classes of {@link #MONGO_CLASS_LIST}.
     */
    Set<String> MONGO_FIELD_LIST = Collections.emptySet();

    /**
     * Registry key, for example {@code "jackson"}.
     */
    String name();

    String serialize(Object object) throws Throwable;

    <T> T deserialize(String json, Class<T> clazz) throws Throwable;

    <T> T deserialize(String json, Type type) throws Throwable;

    /**
     * A fresh instance of the same serializer, with newly built internal state.
     */
    StringSerializable reCreateSerializer();
}
