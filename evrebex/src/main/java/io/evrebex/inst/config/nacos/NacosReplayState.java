package io.evrebex.inst.config.nacos;

import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;

/**
 * Tracks whether the current thread is in Nacos replay mode.
 *
 * <p>State is derived from {@link ContextManager#needReplay()} and the
 * current {@link SpContext}; there is no separate per-thread flag.
 */
public class NacosReplayState {

    private NacosReplayState() {
        // utility class
    }

    /**
     * Returns {@code true} when replay is needed and a SpContext is active
     * for this thread.
     */
    public static boolean isDuringReplay() {
        // Both conditions must hold. Replay needed with no context for this thread still reports
        // false.
        if (!ContextManager.needReplay()) {
            return false;
        }
        SpContext ctx = ContextManager.currentContext();
        return ctx != null;
    }

    /**
     * Returns the trace id of the current context.
     *
     * @return the recordId, or null when no context is active
     */
    public static String getReplayRecordId() {
        // needReplay is not checked here, so a trace id is returned during recording as well.
        SpContext ctx = ContextManager.currentContext();
        if (ctx == null) {
            return null;
        }
        return ctx.getTraceId();
    }

    /** No-op. */
    public static void startReplay(String recordId) {
    }

    /** No-op. */
    public static void stopReplay() {}

    /** No-op. */
    public static void cleanup() {}
}
