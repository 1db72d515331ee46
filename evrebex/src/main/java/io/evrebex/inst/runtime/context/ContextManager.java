package io.evrebex.inst.runtime.context;

import io.evrebex.agent.bootstrap.TraceContextManager;
import io.evrebex.agent.bootstrap.log.UserLogState;
import io.evrebex.agent.bootstrap.util.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the case a thread works for. A thread is bound to a case by its session key held in the
 * bootstrap TraceContextManager (an EvreBexThreadLocal, so it travels with transmitted tasks), and
 * the key leads to the context in a process-wide map.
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

    /**
     * The key a case is kept and bound under: its trace id, with the replay id of a replay, so that
     * replays of one recorded case stay apart.
     */
    public static String sessionKey(String traceId, String replayId) {
        return StringUtil.isEmpty(replayId) ? traceId : traceId + ":" + replayId;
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
     * Registers the context under its session key and binds this thread to it.
     */
    public static void setContext(SpContext context) {
        if (context == null || context.getTraceId() == null) {
            return;
        }
        String key = sessionKey(context.getTraceId(), context.getReplayId());
        RECORD_MAP.put(key, context);
        TraceContextManager.set(key);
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
     * Drops the context from the map (only if it is still the one registered under its session
     * key), leaving the thread binding to the caller.
     */
    public static void removeByTraceId(SpContext context) {
        if (context == null || context.getTraceId() == null) {
            return;
        }
        String key = sessionKey(context.getTraceId(), context.getReplayId());
        if (RECORD_MAP.remove(key, context)) {
            UserLogState.remove(key);
        }
    }
}
