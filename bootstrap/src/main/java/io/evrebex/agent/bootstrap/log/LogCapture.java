package io.evrebex.agent.bootstrap.log;

import io.evrebex.agent.bootstrap.OtelLogBridge;

/**
 * Runtime dispatch helper for captured log records.
 *
 * <p>When the current {@link UserLogState} decision is enabled, any thrown stack is summarised
 * inline and the record is handed off to {@link OtelLogBridge#exportUserLog}.
 */
public final class LogCapture {

    private static final int MAX_STACK_FRAMES = 20;
    private static final int MAX_CAUSE_DEPTH = 5;

    private LogCapture() {}

    /**
     * Cheap early-exit so callers can skip argument building when the active trace isn't
     * capturing or the severity is below the configured threshold.
     */
    public static boolean shouldCapture(LogSeverity severity) {
        // A null severity counts as INFO. With no enabled decision for the current session this is
        // always false.
        UserLogState.Decision d = UserLogState.current();
        return d.isEnabled() && (severity == null ? LogSeverity.INFO : severity)
                .isAtLeast(d.getThreshold());
    }

    /**
     * Repeats the enabled and threshold checks so it is correct without shouldCapture. Every
     * Throwable is swallowed here.
     */
    public static void capture(LogSeverity severity, String loggerName, String formattedMessage, Throwable throwable) {
        try {
            UserLogState.Decision d = UserLogState.current();
            LogSeverity sev = severity == null ? LogSeverity.INFO : severity;
            if (!d.isEnabled() || !sev.isAtLeast(d.getThreshold())) {
                return;
            }
            String throwableSummary = summarize(throwable);
            String mode = d.getMode() != null ? d.getMode() : "record";
            OtelLogBridge.exportUserLog(sev.name(), loggerName, formattedMessage, throwableSummary,
                    d.getSpanId(), d.getTraceId(), mode, d.getReplayId(),
                    d.getPlanId(), d.getPlanItemId());
        } catch (Throwable ignore) {
            // Logging capture should never break the host application.
        }
    }

    /**
     * Renders the top throwable's class, message and at most 20 frames. Causes get class and
     * message only, up to 5 of them. A chain of 8 throwables prints the top one, 5 causes and the
     * truncation marker.
     */
    static String summarize(Throwable t) {
        if (t == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(256);
        Throwable current = t;
        int causeDepth = 0;
        while (current != null && causeDepth <= MAX_CAUSE_DEPTH) {
            if (causeDepth > 0) {
                sb.append(System.lineSeparator()).append("Caused by: ");
            }
            sb.append(current.getClass().getName());
            String msg = current.getMessage();
            if (msg != null) {
                sb.append(": ").append(msg);
            }
            if (causeDepth == 0) {
                appendFrames(sb, current.getStackTrace());
            }
            Throwable cause = current.getCause();
            // Stops on a direct self-cause. Longer cycles are cut off by the depth limit instead.
            current = (cause == current) ? null : cause;
            causeDepth++;
        }
        // current is non-null here only when the loop ended on the depth limit.
        if (current != null) {
            sb.append(System.lineSeparator()).append("\t... cause chain truncated");
        }
        return sb.toString();
    }

    private static void appendFrames(StringBuilder sb, StackTraceElement[] frames) {
        if (frames == null) {
            return;
        }
        // With 35 frames this prints 20 "at" lines followed by "... 15 more".
        int limit = Math.min(frames.length, MAX_STACK_FRAMES);
        for (int i = 0; i < limit; i++) {
            sb.append(System.lineSeparator()).append("\tat ").append(frames[i]);
        }
        if (frames.length > limit) {
            sb.append(System.lineSeparator())
                    .append("\t... ").append(frames.length - limit).append(" more");
        }
    }
}
