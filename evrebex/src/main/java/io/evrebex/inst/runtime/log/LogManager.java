package io.evrebex.inst.runtime.log;

import io.evrebex.agent.bootstrap.OtelLogBridge;
import io.evrebex.agent.bootstrap.log.BootstrapAgentLog;
import io.evrebex.agent.bootstrap.log.UserLogState;

/**
 * The agent's own log. Each line is written locally through {@link BootstrapAgentLog} (stdout, or
 * the file under {@code sp.log.path}) and exported through {@link OtelLogBridge}, carrying the mode
 * and ids of the current session's {@link UserLogState} decision.
 *
 * <p>The bridge drops an info that has no mode, so info lines are exported only inside a session
 * whose log capture is active; warnings are exported in any case.
 */
public final class LogManager {

    private LogManager() {
    }

    public static void info(String title, String message) {
        BootstrapAgentLog.infoOnce(LogManager.class, line("INFO", title, message, null));
        UserLogState.Decision d = UserLogState.current();
        OtelLogBridge.info(title, message, mode(d), d.getReplayId(), d.getPlanId(), d.getPlanItemId(),
                d.getSpanId(), d.getTraceId());
    }

    public static void warn(String title, String message) {
        warn(title, message, null);
    }

    public static void warn(String title, Throwable throwable) {
        warn(title, null, throwable);
    }

    public static void warn(String title, String message, Throwable throwable) {
        BootstrapAgentLog.infoOnce(LogManager.class, line("WARN", title, message, throwable));
        UserLogState.Decision d = UserLogState.current();
        OtelLogBridge.warn(title, message, throwable, mode(d), d.getReplayId(), d.getPlanId(),
                d.getPlanItemId(), d.getSpanId(), d.getTraceId());
    }

    /**
     * An enabled decision without a mode counts as record, as in LogCapture; a disabled one has no
     * mode.
     */
    private static String mode(UserLogState.Decision d) {
        if (!d.isEnabled()) {
            return null;
        }
        return d.getMode() != null ? d.getMode() : OtelLogBridge.MODE_RECORD;
    }

    private static String line(String level, String title, String message, Throwable throwable) {
        StringBuilder sb = new StringBuilder(64).append(level).append(" [").append(title).append(']');
        if (message != null) {
            sb.append(' ').append(message);
        }
        if (throwable != null) {
            sb.append(' ').append(throwable);
        }
        return sb.toString();
    }
}
