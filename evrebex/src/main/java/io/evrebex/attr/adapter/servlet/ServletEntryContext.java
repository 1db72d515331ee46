package io.evrebex.attr.adapter.servlet;

import io.evrebex.extension.attr.EntryContext;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

/**
 * Thin {@link EntryContext} over a servlet request carrier.
 *
 * <p>The request is accessed reflectively, without a compile-time dependency on
 * {@code javax.servlet}. Method lookups are cached once per carrier class using
 * {@link ServletReflect}.</p>
 *
 * <p>{@link #requestBodyBytes()} and {@link #parsedRequestJson()} are not
 * exposed and always return {@code null}.</p>
 */
final class ServletEntryContext implements EntryContext {

    private final Object request;
    private final ServletReflect.Methods methods;
    /**
     * Both caches are filled on first use and then reused for the life of this context. No
     * synchronization guards them.
     */
    private Map<String, String> requestHeadersCache;
    private Map<String, String> mdcCache;

    ServletEntryContext(Object request) {
        this.request = request;
        this.methods = ServletReflect.of(request);
    }

    /** Cheap guard telling whether the carrier looks like a servlet request. */
    boolean isUsable() {
        return methods.isServletRequest();
    }

    @Override
    public String appId() {
        // Only this system property is read. When it is unset the id is the empty string, never
        // null.
        String explicit = System.getProperty("sp.app.id");
        return explicit == null ? "" : explicit;
    }

    @Override
    public String endpoint() {
        String verb = (String) ServletReflect.invoke(methods.getMethod, request);
        String uri = (String) ServletReflect.invoke(methods.getRequestURI, request);
        if (verb == null) verb = "";
        if (uri == null) uri = "";
        // For example, GET with /orders gives "GET /orders". A missing verb yields only the URI,
        // and if both are missing the result is an empty string.
        if (verb.isEmpty()) return uri;
        return verb + " " + uri;
    }

    @Override
    public Map<String, String> requestHeaders() {
        if (requestHeadersCache != null) return requestHeadersCache;
        // If either lookup is missing, the headers cannot be enumerated. An empty map is cached so
        // later calls skip reflection.
        if (methods.getHeaderNames == null || methods.getHeader == null) {
            requestHeadersCache = Collections.emptyMap();
            return requestHeadersCache;
        }
        Object namesObj = ServletReflect.invoke(methods.getHeaderNames, request);
        if (!(namesObj instanceof Enumeration<?>)) {
            requestHeadersCache = Collections.emptyMap();
            return requestHeadersCache;
        }
        @SuppressWarnings("unchecked")
        Enumeration<Object> names = (Enumeration<Object>) namesObj;
        // Case-insensitive keys let a lookup such as content-type find Content-Type. Names that
        // differ only in case collapse into one entry, and the later one wins.
        Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        while (names.hasMoreElements()) {
            Object n = names.nextElement();
            // Null names and null values are dropped rather than stored.
            if (n == null) continue;
            String name = n.toString();
            Object v = ServletReflect.invoke(methods.getHeader, request, name);
            if (v == null) continue;
            map.put(name, v.toString());
        }
        requestHeadersCache = map;
        return requestHeadersCache;
    }

    @Override
    public String requestQueryString() {
        Object q = ServletReflect.invoke(methods.getQueryString, request);
        return q == null ? "" : q.toString();
    }

    @Override
    public byte[] requestBodyBytes() {
        // The body stream is not read.
        return null;
    }

    @Override
    public Object parsedRequestJson() {
        // No body parsing.
        return null;
    }

    @Override
    public Map<String, String> mdc() {
        if (mdcCache != null) return mdcCache;
        // The MDC is captured once, so later MDC changes on the thread are not seen through this
        // context.
        mdcCache = SlfMdcSnapshot.capture();
        return mdcCache;
    }

    @Override
    public String mode() {
        // Only RECORD-mode rules are evaluated here.
        return "record";
    }

    /**
     * Captures a shallow snapshot of the shaded slf4j MDC. The {@code Class.forName}
     * lookup is delayed until the first MDC access.
     */
    private static final class SlfMdcSnapshot {
        private static volatile boolean checked;
        private static volatile Method copyOfContextMap;

        static Map<String, String> capture() {
            ensureChecked();
            Method m = copyOfContextMap;
            if (m == null) return Collections.emptyMap();
            try {
                // The method is static, so the target is null.
                Object out = m.invoke(null);
                if (out instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> typed = (Map<String, String>) out;
                    return typed;
                }
            } catch (Throwable ignored) {
                // Swallow: MDC access must not throw into agent hot paths.
            }
            return Collections.emptyMap();
        }

        private static void ensureChecked() {
            // Two threads can both pass this check and repeat the lookup; they only store the same
            // result.
            if (checked) return;
            try {
                Class<?> mdcCls = Class.forName("shaded.org.slf4j.MDC");
                copyOfContextMap = mdcCls.getMethod("getCopyOfContextMap");
            } catch (Throwable ignored) {
                copyOfContextMap = null;
            } finally {
                // This is set in finally so a failed lookup is not retried on every capture.
                checked = true;
            }
        }
    }
}
