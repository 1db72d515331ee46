/*
 * Keeps snapshot deserialization going when Jackson meets an unknown polymorphic type id, a class
 * it cannot instantiate, or a failing creator. Each callback logs one warn under a shared title
 * and returns a value that turns the affected value into null instead of an exception; the
 * snapshot serializers attach it to their mappers with addHandler.
 */
package io.evrebex.foundation.serializer.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;

import io.evrebex.inst.runtime.log.LogManager;

import java.io.IOException;

/**
 * Tolerant {@link DeserializationProblemHandler} that degrades field deserialize errors to {@code null}
 * and logs a warn per incident. It handles an unknown polymorphic type id, a missing bean instantiator,
 * and a creator failure.
 */
final class LenientDeserializationHandler extends DeserializationProblemHandler {

    /**
     * One title for all three incidents, so they can be found together in the log.
     */
    private static final String LOG_TITLE = "snapshot.lenientDeserialize";

    @Override
    public JavaType handleUnknownTypeId(DeserializationContext ctxt, JavaType baseType, String subTypeId,
                                        TypeIdResolver idResolver, String failureMsg) throws IOException {
        LogManager.warn(LOG_TITLE, String.format("unknown type id '%s' for base %s, field degraded to null", subTypeId, baseType));
        // Jackson reads a Void type as a request to produce null for this value instead of failing
        // on the unresolved id.
        return ctxt.constructType(Void.class);
    }

    @Override
    public Object handleMissingInstantiator(DeserializationContext ctxt, Class<?> instClass,
                                            ValueInstantiator valueInstantiator, JsonParser p, String msg) throws IOException {
        LogManager.warn(LOG_TITLE, String.format("no instantiator for %s, field degraded to null", instClass.getName()));
        // Moves the parser past the rest of the current object or array before returning null, so
        // the next field is read from the right token.
        p.skipChildren();
        return null;
    }

    @Override
    public Object handleInstantiationProblem(DeserializationContext ctxt, Class<?> instClass, Object argument, Throwable t) throws IOException {
        LogManager.warn(LOG_TITLE, String.format("instantiation failed for %s: %s, field degraded to null", instClass.getName(), t));
        // The null stands in for the instance the failed creator would have produced.
        return null;
    }
}
