/*
 * Gson exclusion strategy that drops fields named stackTrace or suppressedExceptions. It also
 * drops any field of a MONGO_CLASS_LIST class whose name is not in MONGO_FIELD_LIST, and any field
 * SerializeSkipInfoListener flags.
 */
package io.evrebex.foundation.serializer.gson.adapter;

import io.evrebex.inst.runtime.config.listener.SerializeSkipInfoListener;
import io.evrebex.inst.runtime.serializer.StringSerializable;

import shaded.com.google.gson.ExclusionStrategy;
import shaded.com.google.gson.FieldAttributes;

public class GsonExclusion implements ExclusionStrategy {

    /**
     * Keep these checks in step with DuplicateFieldAdapterFactory.shouldSkip, which repeats them.
     */
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        String fieldName = f.getName();
        if ("stackTrace".equals(fieldName) || "suppressedExceptions".equals(fieldName)) {
            return true;
        }

        String declaringClass = f.getDeclaringClass().getName();
        if (StringSerializable.MONGO_CLASS_LIST.contains(declaringClass)
                && !StringSerializable.MONGO_FIELD_LIST.contains(fieldName)) {
            return true;
        }

        return SerializeSkipInfoListener.isSkipField(declaringClass, fieldName);
    }

    /**
     * Returning false keeps every class, so exclusion here works only field by field.
     */
    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
