package io.evrebex.foundation.logger;

import io.evrebex.inst.runtime.log.LogManager;

/**
 * Logger with {@code {}} placeholders, each replaced by the next argument in order. A
 * {@link Throwable} left over as the last argument, with no placeholder for it, is passed on as
 * the throwable of the line. Lines go to {@link LogManager} with the logger's name as title.
 */
public final class AgentLogger {

    private static final String PLACEHOLDER = "{}";

    private final String name;

    AgentLogger(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
        LogManager.info(name, format(format, args));
    }

    public void warn(String format, Object... args) {
        LogManager.warn(name, format(format, args), trailingThrowable(format, args));
    }

    static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        StringBuilder sb = new StringBuilder(format.length() + 32);
        int from = 0;
        int argIndex = 0;
        int at;
        while (argIndex < args.length && (at = format.indexOf(PLACEHOLDER, from)) >= 0) {
            sb.append(format, from, at).append(args[argIndex++]);
            from = at + PLACEHOLDER.length();
        }
        sb.append(format, from, format.length());
        return sb.toString();
    }

    private static Throwable trailingThrowable(String format, Object... args) {
        if (args == null || args.length == 0 || !(args[args.length - 1] instanceof Throwable)) {
            return null;
        }
        return countPlaceholders(format) < args.length ? (Throwable) args[args.length - 1] : null;
    }

    private static int countPlaceholders(String format) {
        int count = 0;
        int at = format == null ? -1 : format.indexOf(PLACEHOLDER);
        while (at >= 0) {
            count++;
            at = format.indexOf(PLACEHOLDER, at + PLACEHOLDER.length());
        }
        return count;
    }
}
