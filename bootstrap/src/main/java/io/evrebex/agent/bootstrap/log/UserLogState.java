package io.evrebex.agent.bootstrap.log;

import io.evrebex.agent.bootstrap.OtelLogBridge;
import io.evrebex.agent.bootstrap.TraceContextManager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-trace cache of target-app log collection decisions.
 *
 * <p>Entries are keyed by the current {@link TraceContextManager} session key; log capture looks
 * up the current session's decision here to attribute a log record to its trace.
 */
public final class UserLogState {

    private UserLogState() {
    }

    public static final class Decision {
        /**
         * Returned whenever no entry exists. Because enabled is false, nothing passes, whatever
         * the threshold.
         */
        public static final Decision DISABLED = new Decision(false, null, null, LogSeverity.ERROR);

        private final boolean enabled;
        private final String traceId;
        private final String spanId;
        private final LogSeverity threshold;
        /** Capture mode forwarded with each record; "record" is used when absent. */
        private final String mode;
        /** Replay identity. */
        private final String replayId;
        /** Plan id (opaque passthrough). */
        private final String planId;
        /** Plan-item id (opaque passthrough). */
        private final String planItemId;

        public Decision(boolean enabled, String traceId, String spanId, LogSeverity threshold) {
            this(enabled, traceId, spanId, threshold, null, null, null, null);
        }

        public Decision(
                boolean enabled,
                String traceId,
                String spanId,
                LogSeverity threshold,
                String mode,
                String replayId,
                String planId,
                String planItemId) {
            this.enabled = enabled;
            this.traceId = traceId;
            this.spanId = spanId;
            // A null threshold becomes INFO.
            this.threshold = threshold == null ? LogSeverity.INFO : threshold;
            this.mode = mode;
            this.replayId = replayId;
            this.planId = planId;
            this.planItemId = planItemId;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getTraceId() {
            return traceId;
        }

        public String getSpanId() {
            return spanId;
        }

        public LogSeverity getThreshold() {
            return threshold;
        }

        public String getMode() {
            return mode;
        }

        public String getReplayId() {
            return replayId;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanItemId() {
            return planItemId;
        }
    }

    /**
     * Keyed by the TraceContextManager session key. An entry stays until remove() is called or
     * activate() stores a disabled or null decision; there is no other eviction.
     */
    private static final ConcurrentHashMap<String, Decision> CACHE = new ConcurrentHashMap<>(30);

    /**
     * Enables log capture at TRACE threshold for the current session when a log endpoint is
     * configured and {@code traceId} is non-empty; otherwise clears the current session's entry.
     */
    public static void activateForTrace(
            String traceId,
            String spanId,
            String mode,
            String replayId,
            String planId,
            String planItemId) {
        // Any failure clears the current session's entry so an earlier decision isn't reused.
        try {
            if (!isLogEndpointConfigured() || traceId == null || traceId.isEmpty()) {
                activate(null);
                return;
            }
            activate(new Decision(true, traceId, spanId, LogSeverity.TRACE, mode, replayId, planId, planItemId));
        } catch (Throwable ignore) {
            activate(null);
        }
    }

    /**
     * Does nothing when there is no current session key. Null or disabled decisions remove the
     * entry instead of being stored, so current() falls back to DISABLED.
     */
    public static void activate(Decision decision) {
        String key = TraceContextManager.get();
        if (key == null) {
            return;
        }
        if (decision != null && decision.isEnabled()) {
            CACHE.put(key, decision);
        } else {
            CACHE.remove(key);
        }
    }

    /**
     * Never returns null; callers can use the result directly.
     */
    public static Decision current() {
        String key = TraceContextManager.get();
        if (key == null) {
            return Decision.DISABLED;
        }
        Decision decision = CACHE.get(key);
        return decision == null ? Decision.DISABLED : decision;
    }

    /** Evicts the entry for the given session key, if any. */
    public static void remove(String sessionKey) {
        // ConcurrentHashMap rejects null keys, so a null session key is ignored here.
        if (sessionKey != null) {
            CACHE.remove(sessionKey);
        }
    }

    /** Convenience overload that evicts the current session's entry via {@link TraceContextManager#get()}. */
    public static void remove() {
        remove(TraceContextManager.get());
    }

    private static boolean isLogEndpointConfigured() {
        // Treated as configured whenever resolveLogEndpoint returns non-null.
        return OtelLogBridge.resolveLogEndpoint() != null;
    }
}
