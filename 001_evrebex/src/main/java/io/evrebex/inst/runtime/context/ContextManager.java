package io.evrebex.inst.runtime.context;

import io.evrebex.agent.bootstrap.TraceContextManager;
import io.evrebex.agent.bootstrap.log.UserLogState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the case a thread works for. A thread is bound to a case by the trace id held in the
 * bootstrap TraceContextManager (an EvreBexThreadLocal, so it travels with transmitted tasks), and
 * the trace id leads to the context in a process-wide map.
 */
public class ContextManager {

    private static final Map<String, SpContext> RECORD_MAP = new ConcurrentHashMap<>();

    private ContextManager() {
    }

    /**
     * The context bound to this thread, or null.
     */
    public static SpContext currentContext() {
        return getContext(TraceContextManager.get());
    }

    public static SpContext getContext(String traceId) {
        if (traceId == null) {
            return null;
        }
        return RECORD_MAP.get(traceId);
    }

    public static boolean needRecord() {
        SpContext context = currentContext();
        return context != null && context.isRecord();
    }

    public static boolean needReplay() {
        SpContext context = currentContext();
        return context != null && context.isReplay();
    }

    public static boolean needRecordOrReplay() {
        SpContext context = currentContext();
        return context != null && (context.isRecord() || context.isReplay());
    }

    /**
     * Registers the context under its trace id and binds this thread to it.
     */
    public static void setContext(SpContext context) {
        if (context == null || context.getTraceId() == null) {
            return;
        }
        RECORD_MAP.put(context.getTraceId(), context);
        TraceContextManager.set(context.getTraceId());
    }

    /**
     * Ends the case bound to this thread: unbinds the thread and drops the context and its log
     * capture decision.
     */
    public static void remove() {
        String traceId = TraceContextManager.get();
        if (traceId == null) {
            return;
        }
        UserLogState.remove(traceId);
        TraceContextManager.remove();
        RECORD_MAP.remove(traceId);
    }

    /**
     * Drops the context from the map (only if it is still the one registered under its trace id),
     * leaving the thread binding to the caller.
     */
    public static void removeByTraceId(SpContext context) {
        if (context == null || context.getTraceId() == null) {
            return;
        }
        if (RECORD_MAP.remove(context.getTraceId(), context)) {
            UserLogState.remove(context.getTraceId());
        }
    }
}
