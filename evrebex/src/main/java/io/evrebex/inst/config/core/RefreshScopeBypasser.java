package io.evrebex.inst.config.core;

import io.evrebex.inst.runtime.log.LogManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Update @ConfigurationProperties beans held by the RefreshScope in place instead of
 * having them destroyed and recreated.
 *
 * <p>This works by reflectively accessing GenericScope's private cache field
 * and directly updating the @ConfigurationProperties bean fields of the cached beans.
 * Since the bean instance survives, the old field values are overwritten in place.</p>
 *
 * <p><strong>Reflection targets (cache field names tried in order):</strong></p>
 * <ul>
 *   <li>{@code GenericScope.cache} — primary cache field</li>
 *   <li>{@code GenericScope.scopedTargets} — fallback name</li>
 * </ul>
 */
public class RefreshScopeBypasser {

    private static final String LOG_TITLE = "sp.config.core.refresh-bypass";

    /** Known field names to try for the RefreshScope cache, in priority order. */
    private static final String[] CACHE_FIELD_CANDIDATES = {"cache", "scopedTargets"};

    /** The fully-qualified class name of GenericScope. */
    private static final String GENERIC_SCOPE_CLASS =
            "org.springframework.cloud.context.scope.GenericScope";

    /**
     * Bypass the RefreshScope by directly updating cached bean fields from the
     * Environment.
     *
     * @param beanFactory  the DefaultListableBeanFactory (untyped)
     * @param environment  the Spring Environment (untyped)
     */
    public static void bypassAll(Object beanFactory, Object environment) {
        if (beanFactory == null || environment == null) {
            return;
        }
        try {
            // Step 1: Find the GenericScope registered in BeanFactory
            Object scope = findRefreshScope(beanFactory);
            // Without a refresh scope there is no cache to update, so this returns silently.
            if (scope == null) {
                // RefreshScope not present — nothing to bypass.
                return;
            }

            // Step 2: Extract the cache map from the scope
            Map<String, Object> cache = extractCache(scope);
            if (cache == null || cache.isEmpty()) {
                LogManager.info(LOG_TITLE, "RefreshScope cache empty or inaccessible, skipping bypass");
                return;
            }

            // Step 3: For each cached bean, unwrap it and rebind @ConfigurationProperties
            Method getPropertyMethod = environment.getClass().getMethod("getProperty", String.class);
            // bypassed counts only cached beans that had at least one field changed.
            int bypassed = 0;
            // This iterates the scope's own map. Entries are never added or removed; only the bean
            // objects are changed in place.
            for (Map.Entry<String, Object> entry : cache.entrySet()) {
                Object wrappedBean = entry.getValue();
                Object realBean = unwrapScopeTarget(wrappedBean);
                if (realBean == null) continue;

                // Check if this bean carries @ConfigurationProperties
                String prefix = ConfigurationPropertiesBinder.extractPrefix(realBean);
                // Cached beans without a @ConfigurationProperties prefix are skipped.
                if (prefix != null && ConfigurationPropertiesBinder.bindBean(
                        realBean, prefix, environment, getPropertyMethod)) {
                    bypassed++;
                }
            }
            if (bypassed > 0) {
                LogManager.info(LOG_TITLE, "Bypassed RefreshScope recreation for "
                        + bypassed + " beans");
            }
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "bypassAll error: " + t.getMessage());
        }
    }

    /**
     * Find the GenericScope (or subclass) registered under the "refresh" scope name.
     */
    private static Object findRefreshScope(Object beanFactory) {
        try {
            // Check if beanFactory has getRegisteredScopeNames
            Method getScopesMethod = null;
            try {
                // A factory that cannot list its scopes is treated as having no refresh scope.
                getScopesMethod = beanFactory.getClass().getMethod("getRegisteredScopeNames");
            } catch (NoSuchMethodException e) {
                // Cannot enumerate scopes
                return null;
            }
            String[] scopeNames = (String[]) getScopesMethod.invoke(beanFactory);
            for (String scopeName : scopeNames) {
                // Only the scope named "refresh" is used, and it must be a GenericScope so the
                // cache field names below apply.
                if ("refresh".equals(scopeName)) {
                    Method getScopeMethod = beanFactory.getClass()
                            .getMethod("getRegisteredScope", String.class);
                    Object scope = getScopeMethod.invoke(beanFactory, scopeName);
                    if (scope != null && isGenericScope(scope)) {
                        return scope;
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "Error finding RefreshScope: " + t.getMessage());
            return null;
        }
    }

    /**
     * Check if the given object is (or extends) GenericScope.
     */
    private static boolean isGenericScope(Object scope) {
        Class<?> current = scope.getClass();
        while (current != null) {
            // The class is compared by name along the superclass chain, so subclasses match and
            // the Spring Cloud class is never loaded here.
            if (GENERIC_SCOPE_CLASS.equals(current.getName())) {
                return true;
            }
            current = current.getSuperclass();
        }
        return false;
    }

    /**
     * Extract the cache map from a GenericScope instance using reflection.
     * Tries multiple field names.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> extractCache(Object scope) {
        // The first candidate field holding a Map wins. A missing field, a non-Map value or an
        // access failure moves on to the next name.
        for (String fieldName : CACHE_FIELD_CANDIDATES) {
            try {
                Field cacheField = findFieldInHierarchy(scope.getClass(), fieldName);
                if (cacheField == null) continue;
                cacheField.setAccessible(true);
                Object cacheObj = cacheField.get(scope);
                if (cacheObj instanceof Map) {
                    return (Map<String, Object>) cacheObj;
                }
                if (cacheObj instanceof ConcurrentHashMap) {
                    return (Map<String, Object>) cacheObj;
                }
            } catch (Throwable ignored) {
                // Try next field candidate
            }
        }
        return null;
    }

    /**
     * Search for a field in the class hierarchy.
     */
    private static Field findFieldInHierarchy(Class<?> clazz, String name) {
        Class<?> current = clazz;
        while (current != null) {
            try {
                // getDeclaredField sees private fields of each class, so walking superclasses
                // finds a cache declared in GenericScope from a subclass.
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Unwrap a cache entry to get the actual bean instance. Entries exposing
     * {@code getBean()} are unwrapped; anything else is treated as the bean itself.
     */
    private static Object unwrapScopeTarget(Object wrapped) {
        if (wrapped == null) return null;
        // Try getBean() on wrapper entries
        try {
            // Any entry with a public no-arg getBean() is unwrapped; a null result is skipped by
            // the caller. If invoking it fails, the entry itself is returned and inspected as the
            // bean.
            Method getBean = wrapped.getClass().getMethod("getBean");
            return getBean.invoke(wrapped);
        } catch (NoSuchMethodException e) {
            // Direct bean instance
            return wrapped;
        } catch (Throwable t) {
            return wrapped;
        }
    }
}
