package io.evrebex.attr.adapter.servlet;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Method lookups discovered once per carrier class.
 *
 * <p>Methods that cannot be found are left {@code null}, so a carrier that is
 * not a servlet request reports {@code null} values instead of throwing.
 * A {@code null} carrier maps to the {@link Methods#NULL} sentinel.</p>
 */
final class ServletReflect {

    /** Cache from carrier class → resolved Methods. */
    private static final ConcurrentMap<Class<?>, Methods> CACHE =
            new ConcurrentHashMap<Class<?>, Methods>();

    private ServletReflect() {}

    /** Resolve (or fall back to) the {@link Methods} bundle for this carrier. */
    static Methods of(Object request) {
        if (request == null) return Methods.NULL;
        Class<?> klass = request.getClass();
        // Two threads may resolve the same class concurrently. putIfAbsent keeps the first bundle,
        // so every caller shares one instance.
        Methods cached = CACHE.get(klass);
        if (cached != null) return cached;
        Methods resolved = resolve(klass);
        Methods existing = CACHE.putIfAbsent(klass, resolved);
        return existing != null ? existing : resolved;
    }

    private static Methods resolve(Class<?> klass) {
        Methods m = new Methods();
        // Only getHeader and getRequestURI decide isServletRequest. The other lookups may stay
        // null, and callers then fall back to empty values.
        m.getHeader = lookup(klass, "getHeader", String.class);
        m.getQueryString = lookup(klass, "getQueryString");
        m.getRequestURI = lookup(klass, "getRequestURI");
        m.getMethod = lookup(klass, "getMethod");
        m.getContentType = lookup(klass, "getContentType");
        m.getHeaderNames = lookup(klass, "getHeaderNames");
        return m;
    }

    private static Method lookup(Class<?> klass, String name, Class<?>... params) {
        // Walk the class hierarchy up to (excluding) Object.
        Class<?> cursor = klass;
        while (cursor != null && cursor != Object.class) {
            try {
                // getMethod finds public methods only.
                Method method = cursor.getMethod(name, params);
                // This allows a public method declared on a non-public implementation class to be
                // invoked.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        // Fall back to the interfaces the class implements directly.
        for (Class<?> iface : klass.getInterfaces()) {
            try {
                Method method = iface.getMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // continue
            }
        }
        return null;
    }

    /** Invoke helper that returns {@code null} on a missing method or target and on any failure. */
    static Object invoke(Method m, Object target, Object... args) {
        // Any failure, including an exception thrown by the invoked method, becomes null. Callers
        // treat null as absent.
        if (m == null || target == null) return null;
        try {
            return m.invoke(target, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Resolved metadata about a carrier class. Fields are {@code null} when absent. */
    static final class Methods {
        /**
         * A shared sentinel whose fields are all null, so isServletRequest is false for a null
         * carrier. Its fields must stay unassigned.
         */
        static final Methods NULL = new Methods();

        Method getHeader;
        Method getQueryString;
        Method getRequestURI;
        Method getMethod;
        Method getContentType;
        Method getHeaderNames;

        boolean isServletRequest() {
            // This is a duck-typed test: any class exposing both methods is accepted.
            return getHeader != null && getRequestURI != null;
        }
    }
}
