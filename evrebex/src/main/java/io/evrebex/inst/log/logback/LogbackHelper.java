/*
 * Converts a Logback ILoggingEvent into one LogCapture.capture call. capture drops null events,
 * maps the level with toSeverity, and returns early when LogCapture.shouldCapture rejects that
 * severity. Only after that does it read the formatted text and the throwable.
 */
package io.evrebex.inst.log.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;

import io.evrebex.agent.bootstrap.log.LogCapture;
import io.evrebex.agent.bootstrap.log.LogSeverity;

/**
 * Shared helpers consumed by the {@link LogbackLoggerInstrumentation} Advice
 * body.
 */
public final class LogbackHelper {

    private LogbackHelper() {
    }

    /**
     * Logback level values grow with severity, so each test uses >=. ERROR_INT (40000) gives
     * ERROR, a custom value of 25000 gives INFO, and TRACE_INT (5000) falls through to TRACE. A
     * null level counts as INFO.
     */
    public static LogSeverity toSeverity(Level level) {
        if (level == null) {
            return LogSeverity.INFO;
        }
        int value = level.toInt();
        if (value >= Level.ERROR_INT) {
            return LogSeverity.ERROR;
        }
        if (value >= Level.WARN_INT) {
            return LogSeverity.WARN;
        }
        if (value >= Level.INFO_INT) {
            return LogSeverity.INFO;
        }
        if (value >= Level.DEBUG_INT) {
            return LogSeverity.DEBUG;
        }
        return LogSeverity.TRACE;
    }

    public static void capture(ILoggingEvent event) {
        if (event == null) {
            return;
        }
        LogSeverity severity = toSeverity(event.getLevel());
        if (!LogCapture.shouldCapture(severity)) {
            return;
        }
        LogCapture.capture(severity, event.getLoggerName(), safeFormattedMessage(event), throwable(event));
    }

    /**
     * On a formatting failure the raw pattern is returned, e.g. "user {} logged in" without its
     * arguments; a null raw message becomes "null".
     */
    private static String safeFormattedMessage(ILoggingEvent event) {
        try {
            return event.getFormattedMessage();
        } catch (Throwable ignored) {
            return String.valueOf(event.getMessage());
        }
    }

    /**
     * Only a ThrowableProxy holds the original Throwable; any other IThrowableProxy
     * implementation, or a missing proxy, yields null.
     */
    private static Throwable throwable(ILoggingEvent event) {
        IThrowableProxy proxy = event.getThrowableProxy();
        return proxy instanceof ThrowableProxy ? ((ThrowableProxy) proxy).getThrowable() : null;
    }
}
