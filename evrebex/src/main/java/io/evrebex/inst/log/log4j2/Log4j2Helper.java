/*
 * Turns a log4j2 level, message and throwable into one LogCapture.capture call. capture maps the
 * level with toSeverity and returns early when LogCapture.shouldCapture rejects that severity.
 * Only then does it format the message through safeFormat, so events that are not captured are
 * never formatted.
 */
package io.evrebex.inst.log.log4j2;

import io.evrebex.agent.bootstrap.log.LogCapture;
import io.evrebex.agent.bootstrap.log.LogSeverity;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.message.Message;

/**
 * Shared helpers consumed by log4j2 {@code @Advice} bodies. Centralises the
 * Level to LogSeverity mapping and the safe formatting that swallows
 * Message.getFormattedMessage() exceptions.
 */
public final class Log4j2Helper {

    private Log4j2Helper() {
    }

    /**
     * In log4j2 a lower intLevel is more severe, so each test uses <= against a standard level.
     * FATAL (100) and ERROR (200) give ERROR, and a custom level at 350 gives INFO. Anything above
     * DEBUG (500), such as TRACE (600), gives TRACE, and a null level counts as INFO.
     */
    public static LogSeverity toSeverity(Level level) {
        if (level == null) {
            return LogSeverity.INFO;
        }
        int intLevel = level.intLevel();
        if (intLevel <= Level.ERROR.intLevel()) {
            return LogSeverity.ERROR;
        }
        if (intLevel <= Level.WARN.intLevel()) {
            return LogSeverity.WARN;
        }
        if (intLevel <= Level.INFO.intLevel()) {
            return LogSeverity.INFO;
        }
        if (intLevel <= Level.DEBUG.intLevel()) {
            return LogSeverity.DEBUG;
        }
        return LogSeverity.TRACE;
    }

    public static void capture(Level level, Message message, Throwable thrown, String loggerName) {
        LogSeverity severity = toSeverity(level);
        if (!LogCapture.shouldCapture(severity)) {
            return;
        }
        String formatted = message == null ? null : safeFormat(message);
        // An explicit throwable takes priority; otherwise the one carried by the message is used,
        // and a null message gives no throwable.
        Throwable t = thrown != null ? thrown : (message == null ? null : message.getThrowable());
        LogCapture.capture(severity, loggerName, formatted, t);
    }

    /**
     * If getFormattedMessage throws, the message's own toString text is returned instead, so
     * capture still has text to record.
     */
    private static String safeFormat(Message message) {
        try {
            return message.getFormattedMessage();
        } catch (Throwable ignored) {
            return String.valueOf(message);
        }
    }
}
