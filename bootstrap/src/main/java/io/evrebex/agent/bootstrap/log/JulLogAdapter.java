/*
 * Bridges java.util.logging records into LogCapture. toSeverity buckets a JUL level by its numeric
 * value. capture checks LogCapture.shouldCapture before formatting and then forwards the logger
 * name, text and thrown. formatMessage applies resource-bundle lookup and MessageFormat
 * substitution, and returns the raw text on any failure.
 */
package io.evrebex.agent.bootstrap.log;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Maps JUL logging and formatting into the shared {@link LogCapture} pipeline.
 */
public final class JulLogAdapter {

    private JulLogAdapter() {
    }

    public static LogSeverity toSeverity(Level level) {
        if (level == null) {
            return LogSeverity.INFO;
        }
        // Matching on numeric value lets custom levels fall into the nearest bucket: 850 sits
        // between WARNING (900) and CONFIG (700), so it maps to INFO, while FINER (400) maps to
        // TRACE.
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return LogSeverity.ERROR;
        }
        if (value >= Level.WARNING.intValue()) {
            return LogSeverity.WARN;
        }
        if (value >= Level.CONFIG.intValue()) {
            return LogSeverity.INFO;
        }
        if (value >= Level.FINE.intValue()) {
            return LogSeverity.DEBUG;
        }
        return LogSeverity.TRACE;
    }

    /**
     * Captures a JUL {@link LogRecord} when the current trace is collecting logs at its severity.
     */
    public static void capture(LogRecord record) {
        if (record == null) {
            return;
        }
        LogSeverity severity = toSeverity(record.getLevel());
        // Returning here means formatting cost is paid only for records that will be captured.
        if (!LogCapture.shouldCapture(severity)) {
            return;
        }
        String text = formatMessage(record);
        LogCapture.capture(severity, record.getLoggerName(), text, record.getThrown());
    }

    static String formatMessage(LogRecord record) {
        String format = record.getMessage();
        if (format == null) {
            return null;
        }
        try {
            ResourceBundle bundle = record.getResourceBundle();
            if (bundle != null) {
                try {
                    // The message acts as the bundle key, and a missing key keeps the raw text.
                    format = bundle.getString(format);
                } catch (Exception ignore) {
                    // keep original format
                }
            }
            Object[] params = record.getParameters();
            // MessageFormat is skipped when there is nothing to substitute, so quotes in plain
            // text are not altered by its quoting rules.
            if (params == null || params.length <= 0 || format.indexOf('{') < 0) {
                return format;
            }
            return MessageFormat.format(format, params);
        } catch (Throwable ignore) {
            return format;
        }
    }
}
