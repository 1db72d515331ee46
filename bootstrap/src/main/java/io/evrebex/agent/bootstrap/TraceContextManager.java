/*
 * Stores a per-thread key that get(true) creates lazily with W3CTraceContext.generateSpanId and
 * keeps for later calls on that thread. get() never creates a key, get(String) overwrites it with
 * the value given, and remove returns the old value while clearing it. init takes an argument and
 * does nothing.
 */
package io.evrebex.agent.bootstrap;

import io.evrebex.agent.bootstrap.ctx.EvreBexThreadLocal;
import io.evrebex.agent.bootstrap.trace.W3CTraceContext;

/**
 * Keeps one per-thread session key in a EvreBexThreadLocal.
 */
public class TraceContextManager {

    private static final EvreBexThreadLocal<String> TRACE_CONTEXT  = new EvreBexThreadLocal<>();

    public static void init(String ipAddress) {

    }

    public static String get() {
        return get(false);
    }

    public static String get(boolean createIfAbsent) {
        String sessionKey = TRACE_CONTEXT.get();

        // A key is created only on request, so get() returns null on a fresh thread.
        if (sessionKey == null && createIfAbsent) {
            sessionKey = W3CTraceContext.generateSpanId();
            TRACE_CONTEXT.set(sessionKey);
        }

        return sessionKey;
    }

    public static String get(String defaultValue) {
        TRACE_CONTEXT.set(defaultValue);
        return defaultValue;
    }

    public static void set(String sessionKey) {
        TRACE_CONTEXT.set(sessionKey);
    }

    public static String remove() {
        String sessionKey = TRACE_CONTEXT.get();
        TRACE_CONTEXT.remove();
        return sessionKey;
    }

    public static String generateId() {
        return W3CTraceContext.generateSpanId();
    }

    public static String generateTraceId() {
        return W3CTraceContext.generateTraceId();
    }

}
