package io.evrebex.inst.cache.util;

import io.evrebex.inst.runtime.context.ContextManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helpers the cache advices call from code inlined into the cache classes: whether a call with
 * this loader is recorded or replayed, the name a loader gives its cache, and reflective field
 * access on the cache instance.
 */
public class CacheLoaderUtil {

    /**
     * Per class, field name -> the field (empty when neither the class nor a superclass declares
     * it). Caffeine's runtime caches are generated subclasses of the class that declares the
     * fields, so the lookup walks up the hierarchy.
     */
    private static final ClassValue<Map<String, Optional<Field>>> FIELDS =
            new ClassValue<Map<String, Optional<Field>>>() {
                @Override
                protected Map<String, Optional<Field>> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };

    private CacheLoaderUtil() {
    }

    /**
     * A call is handled only when it has a loader and the thread works for a record or replay case.
     */
    public static boolean needRecordOrReplay(Object loader) {
        return loader != null && ContextManager.needRecordOrReplay();
    }

    /**
     * The field of that name declared by type or its nearest superclass, made accessible; null
     * when there is none.
     */
    public static Field findFieldCached(Class<?> type, String name) {
        return FIELDS.get(type).computeIfAbsent(name, n -> Optional.ofNullable(findField(type, n))).orElse(null);
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // declared higher up, if at all
            }
        }
        return null;
    }

    /**
     * The class the loader is written in: a lambda or method reference names the class that
     * declares it (the "$$Lambda" part changes from run to run), any other loader its own class.
     */
    public static String getLocatedClass(Object loader) {
        if (loader == null) {
            return null;
        }
        String name = loader.getClass().getName();
        int lambda = name.indexOf("$$Lambda");
        return lambda > 0 ? name.substring(0, lambda) : name;
    }
}
