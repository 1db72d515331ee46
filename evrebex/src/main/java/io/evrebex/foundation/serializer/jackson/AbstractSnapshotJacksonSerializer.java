package io.evrebex.foundation.serializer.jackson;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.serializer.StringSerializable;

import java.lang.reflect.Type;

/**
 * Shared fallback shell for the snapshot Jackson serializers. The two concrete subclasses
 * ({@link SnapshotJacksonSerializer} and {@link SnapshotJacksonSerializerWithType}) differ only
 * in the mapper they install and the legacy serializer name to fall back to. The
 * {@link StringSerializable} {@code serialize} / {@code deserialize} overloads live here once:
 * try the snapshot {@link #mapper()} first; on any {@link Throwable}, log a warn and fall back
 * to the legacy serializer.
 *
 * <p>The legacy serializer is resolved by name from the {@link Serializer} registry on each
 * fallback.
 *
 * <p>Edge cases:
 * <ul>
 *   <li>{@code serialize(null)} returns {@code null}.</li>
 *   <li>{@code deserialize(json, ...)} with an empty {@code json} or a {@code null} target type
 *       returns {@code null}.</li>
 *   <li>Both fallback paths log at warn level with a fixed title.</li>
 * </ul>
 */
abstract class AbstractSnapshotJacksonSerializer implements StringSerializable {

    /**
     * Snapshot mapper supplied by the concrete subclass.
     *
     * @return the configured mapper for this subclass
     */
    protected abstract ObjectMapper mapper();

    /**
     * Registry name of the legacy serializer the concrete subclass falls back to.
     *
     * <ul>
     *   <li>{@link SnapshotJacksonSerializer}              &rarr; {@code "jackson"}</li>
     *   <li>{@link SnapshotJacksonSerializerWithType}      &rarr; {@code "jackson-with-type"}</li>
     * </ul>
     *
     * @return the legacy serializer registry key the subclass falls back to
     */
    protected abstract String legacyName();

    @Override
    public final String serialize(Object object) throws Throwable {
        if (object == null) {
            return null;
        }
        try {
            return mapper().writeValueAsString(object);
        } catch (Throwable t) {
            LogManager.warn("snapshot.serialize.fallback", "snapshot serialize failed for "
                    + object.getClass().getName() + ", falling back to " + legacyName() + ": " + t);
            return legacy().serialize(object);
        }
    }

    @Override
    public final <T> T deserialize(String str, Class<T> desiredType) throws Throwable {
        if (StringUtil.isEmpty(str) || desiredType == null) {
            return null;
        }
        try {
            return mapper().readValue(str, desiredType);
        } catch (Throwable t) {
            LogManager.warn("snapshot.deserialize.fallback", t);
            return legacy().deserialize(str, desiredType);
        }
    }

    @Override
    public final <T> T deserialize(String str, Type desiredType) throws Throwable {
        if (StringUtil.isEmpty(str) || desiredType == null) {
            return null;
        }
        try {
            JavaType type = mapper().getTypeFactory().constructType(desiredType);
            return mapper().readValue(str, type);
        } catch (Throwable t) {
            LogManager.warn("snapshot.deserialize.fallback", t);
            return legacy().deserialize(str, desiredType);
        }
    }

    /**
     * Resolve the legacy fallback serializer from the {@link Serializer} registry by looking up
     * {@link #legacyName()}. The lookup is repeated on every fallback.
     *
     * <p>If the registry is not available or has no entry for the name, this degrades to the static
     * {@link JacksonSerializer#INSTANCE}/{@link JacksonSerializerWithType#INSTANCE}
     * matching {@link #legacyName()}.
     *
     * @return the legacy {@link StringSerializable} to use as fallback
     */
    private StringSerializable legacy() {
        Serializer registry = Serializer.getINSTANCE();
        if (registry != null) {
            StringSerializable named = registry.getSerializer(legacyName());
            if (named != null) {
                return named;
            }
        }
        LogManager.warn("snapshot.legacy.fallback", "Serializer registry not ready for '" + legacyName()
                + "', using static INSTANCE");
        return "jackson-with-type".equals(legacyName()) ? JacksonSerializerWithType.INSTANCE
                : JacksonSerializer.INSTANCE;
    }
}
