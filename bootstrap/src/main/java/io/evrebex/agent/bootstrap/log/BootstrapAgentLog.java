/*
 * Writes timestamped single-line log entries for the agent bootstrap, either to a daily file under
 * the directory named by the sp.log.path system property or to stdout when that property is unset
 * or empty. infoOnce drops empty input and hands off to write, which formats the line.
 * resolvePrintStream picks the target on every write and opens the file stream lazily, at most
 * once until resetForTests clears it.
 */
package io.evrebex.agent.bootstrap.log;

import io.evrebex.agent.bootstrap.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Minimal logger for the agent bootstrap.
 *
 * <p>It writes to {@code sp.log.path} when configured, otherwise falls back to stdout.
 */
public final class BootstrapAgentLog {

    /**
     * Volatile so the unsynchronized fast-path read in resolvePrintStream sees a fully published
     * stream.
     */
    private static volatile PrintStream agentPrintStream;

    static void resetForTests() {
        agentPrintStream = null;
    }

    private BootstrapAgentLog() {
    }

    public static void infoOnce(Class<?> clazz, String message) {
        // A null class, or a null or empty message, is dropped silently.
        if (clazz == null || message == null || message.isEmpty()) {
            return;
        }
        write("INFO", clazz.getName(), message);
    }

    private static void write(String level, String loggerName, String message) {
        StringBuilder stringBuilder = new StringBuilder(64);
        // Line layout: millisecond timestamp, thread name in brackets, level, logger name, then "
        // - " and the message.
        stringBuilder
                .append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")))
                .append(" [")
                .append(Thread.currentThread().getName())
                .append("] ")
                .append(level)
                .append(" ")
                .append(loggerName)
                .append(" - ")
                .append(message);
        resolvePrintStream().println(stringBuilder);
        resolvePrintStream().flush();
    }

    private static PrintStream resolvePrintStream() {
        // The property is re-read on every write, so clearing it sends later lines to stdout even
        // though a file stream stays cached.
        String logPath = System.getProperty("sp.log.path");
        if (StringUtil.isEmpty(logPath)) {
            return System.out;
        }
        PrintStream existing = agentPrintStream;
        if (existing != null) {
            return existing;
        }
        // Double-checked locking: concurrent first writers open only one file stream, and the
        // loser of the race returns the winner's stream.
        synchronized (BootstrapAgentLog.class) {
            existing = agentPrintStream;
            if (existing != null) {
                return existing;
            }
            agentPrintStream = createFilePrintStream(logPath);
            return agentPrintStream;
        }
    }

    private static PrintStream createFilePrintStream(String logPath) {
        try {
            // The date is taken when the stream is opened; since the stream is cached, later days
            // keep writing to this file.
            String logFilePath =
                    logPath
                            + "/sp.bootstrap."
                            + LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
                            + ".log";
            // Opened in append mode, so a restart on the same day adds to the existing file.
            return new PrintStream(new FileOutputStream(logFilePath, true));
        } catch (FileNotFoundException e) {
            // An unwritable or missing directory falls back to stdout, and that fallback is
            // cached, so no retry follows.
            return System.out;
        }
    }
}
