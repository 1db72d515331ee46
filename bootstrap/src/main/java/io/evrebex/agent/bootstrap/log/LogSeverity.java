package io.evrebex.agent.bootstrap.log;

import java.util.Locale;

/**
 * Logging severity bucket used by log capture.
 *
 * <p>{@link #parse(String)} accepts canonical levels ("TRACE", "DEBUG", "INFO", "WARN", "ERROR")
 * as well as synonyms ("ALL", "WARNING", "FATAL", "SEVERE", "FINE", "FINER", "FINEST", "CONFIG"),
 * all case-insensitive; anything else maps to INFO.
 */
public enum LogSeverity {
    /**
     * Declaration order is the ranking used by isAtLeast via ordinal, so reordering these
     * constants changes which records pass.
     */
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR;

    public boolean isAtLeast(LogSeverity threshold) {
        // A null threshold lets every severity through.
        return threshold == null || this.ordinal() >= threshold.ordinal();
    }

    public static LogSeverity parse(String name) {
        if (name == null) {
            return INFO;
        }
        // Locale.ROOT keeps upper-casing independent of the default locale. Empty or unknown names
        // fall to INFO.
        switch (name.trim().toUpperCase(Locale.ROOT)) {
            case "TRACE":
            case "FINEST":
            case "FINER":
            case "ALL":
                return TRACE;
            case "DEBUG":
            case "FINE":
            case "CONFIG":
                return DEBUG;
            case "INFO":
                return INFO;
            case "WARN":
            case "WARNING":
                return WARN;
            case "ERROR":
            case "SEVERE":
            case "FATAL":
                return ERROR;
            default:
                return INFO;
        }
    }
}
