package io.evrebex.agent.bootstrap;

import io.evrebex.agent.bootstrap.log.BootstrapAgentLog;

/**
 * Bridge class to export logs using an OTLP exporter.
 *
 * <p>This class lives in the bootstrap package.
 *
 * <p>Severity levels:
 * <ul>
 *   <li>INFO - General informational messages (setup events)</li>
 *   <li>WARN - Warning messages (non-fatal issues)</li>
 *   <li>ERROR - Error messages (failures, exceptions)</li>
 * </ul>
 */
public class OtelLogBridge {
    public static final String MODE_RECORD = "record";
    public static final String MODE_REPLAY = "replay";
    // Agent mode has no mode value; info(...) drops logs without a mode.
    public static final String MODE_AGENT = null;

    /** Origin of a log - the Java agent itself. */
    public static final String LOG_SOURCE_JAVA_AGENT = "java_agent";

    /** Origin of a log - the user's application. */
    public static final String LOG_SOURCE_USER_APPLICATION = "user_application";

    /**
     * These fields are written only inside the synchronized initializer. volatile lets the
     * unsynchronized fast paths in each log method see the results without locking.
     */
    private static volatile SimpleOtlpExporter exporter = null;
    private static volatile String appId = null;
    private static volatile boolean initialized = false;
    private static volatile boolean initFailed = false;
    private static volatile boolean disabledExporterLogged = false;
    private static final String DISABLED_EXPORTER_MESSAGE = "Evrebex log exporter is disabled";

    /**
     * Runs to completion at most once. After success or any failure neither flag is reset, so an
     * endpoint configured later is never picked up.
     */
    private static synchronized void initializeExporter() {
        if (initialized || initFailed) {
            return;
        }

        try {
            String logEndpoint = resolveLogEndpoint();
            if (logEndpoint == null) {
                logDisabledExporterOnce();
                // A missing endpoint counts as a permanent failure, so later calls return without
                // retrying.
                initFailed = true;
                return;
            }

            // The app id comes from sp.app.id, not from Config, and defaults to "sp-agent".
            appId = System.getProperty("sp.app.id", "sp-agent");
            exporter = SimpleOtlpExporter.getOrCreate(logEndpoint);
            exporter.setAppId(appId);
            // Set last, so a thread that sees initialized as true also sees exporter and appId
            // assigned.
            initialized = true;
        } catch (Exception e) {
            // Silently fail
            initFailed = true;
        }
    }

    /**
     * Resolve the OTLP logs endpoint. Priority:
     * 1. -Dsp.otel.exporter.otlp.log.endpoint (explicit override)
     * 2. &lt;sp.api.url&gt;/v1/logs (shared Bootstrap URL resolution)
     * 3. Returns null if neither is configured (telemetry disabled)
     */
    public static String resolveLogEndpoint() {
        String endpoint = System.getProperty("sp.otel.exporter.otlp.log.endpoint");
        if (endpoint != null && !endpoint.trim().isEmpty()) {
            return normalizeEndpoint(endpoint);
        }

        try {
            // ApiUrl throws IllegalStateException when the URL is unset or invalid, and both cases
            // disable telemetry. Any path in the base URL is replaced by /v1/logs.
            return ApiUrl.url("/v1/logs");
        } catch (IllegalStateException ignored) {
            return null;
        }
    }

    private static String normalizeEndpoint(String endpoint) {
        String trimmed = endpoint.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }
        return "http://" + trimmed;
    }

    public static void info(String title, String message, String sdkMode, String caseId, String spanId, String traceId) {
        info(title, message, sdkMode, caseId, null, null, spanId, traceId);
    }

    public static void info(String title, String message, String sdkMode, String caseId,
                            String replayPlanId, String planItemId, String spanId, String traceId) {
        // Only info filters on mode. warn and error export with a null mode, and exportUserLog
        // defaults a null mode to record.
        if (sdkMode == null) {
            return;
        }

        if (!initialized) {
            initializeExporter();
        }

        // Covers both a failed and a disabled initialization, since exporter stays null in either
        // case.
        if (exporter == null) {
            return;
        }

        // Throwable is caught so that exporting a log never propagates an error into the
        // instrumented application.
        try {
            String body = message != null ? message : "";
            exporter.exportLog(appId, body, "INFO", title, sdkMode, caseId, replayPlanId, planItemId, spanId, traceId, LOG_SOURCE_JAVA_AGENT);
        } catch (Throwable e) {
            // Silently fail
        }
    }

    public static void warn(String title, String message, Throwable exception, String sdkMode, String caseId, String spanId, String traceId) {
        warn(title, message, exception, sdkMode, caseId, null, null, spanId, traceId);
    }

    public static void warn(String title, String message, Throwable exception, String sdkMode, String caseId,
                            String replayPlanId, String planItemId, String spanId, String traceId) {
        if (!initialized) {
            initializeExporter();
        }

        if (exporter == null) {
            return;
        }

        try {
            String body = message != null ? message : "";
            if (exception != null) {
                // Only the exception class and message are appended, not the stack trace. For
                // example, "send failed Exception: java.io.IOException: refused".
                body = body + " Exception: " + exception.getClass().getName() + ": " + exception.getMessage();
            }
            exporter.exportLog(appId, body, "WARN", title, sdkMode, caseId, replayPlanId, planItemId, spanId, traceId, LOG_SOURCE_JAVA_AGENT);
        } catch (Throwable e) {
            // Silently fail
        }
    }

    public static void error(String title, String message, Throwable exception, String sdkMode, String caseId, String spanId, String traceId) {
        error(title, message, exception, sdkMode, caseId, null, null, spanId, traceId);
    }

    public static void error(String title, String message, Throwable exception, String sdkMode, String caseId,
                             String replayPlanId, String planItemId, String spanId, String traceId) {
        if (!initialized) {
            initializeExporter();
        }

        if (exporter == null) {
            return;
        }

        try {
            String body = message != null ? message : "";
            if (exception != null) {
                body = body + " Exception: " + exception.getClass().getName() + ": " + exception.getMessage();
            }
            exporter.exportLog(appId, body, "ERROR", title, sdkMode, caseId, replayPlanId, planItemId, spanId, traceId, LOG_SOURCE_JAVA_AGENT);
        } catch (Throwable e) {
            // Silently fail
        }
    }

    /**
     * Exports a log that originated from the user's application, in record mode.
     * Unlike info/warn/error methods which are used by the Java agent internally,
     * this method tags the log with the user_application source so
     * application logs can be told apart from Java agent logs.
     *
     * @param severity The log severity (INFO, WARN, ERROR, etc.)
     * @param loggerName The name of the logger (typically the class name)
     * @param message The log message
     * @param throwableSummary Optional exception details as a string
     * @param spanId The span ID for trace correlation
     * @param traceId The trace ID for trace correlation
     */
    public static void exportUserLog(String severity, String loggerName, String message,
                                      String throwableSummary, String spanId, String traceId) {
        exportUserLog(severity, loggerName, message, throwableSummary, spanId, traceId,
            MODE_RECORD, null, null, null);
    }

    /**
     * Exports a user-application log together with its mode, case id, replay plan id
     * and plan item id. A null mode falls back to record.
     */
    public static void exportUserLog(String severity, String loggerName, String message,
                                      String throwableSummary, String spanId, String traceId,
                                      String sdkMode, String caseId,
                                      String replayPlanId, String planItemId) {
        if (!initialized) {
            initializeExporter();
        }

        if (exporter == null) {
            return;
        }

        try {
            String body = message != null ? message : "";
            if (throwableSummary != null && !throwableSummary.isEmpty()) {
                // The summary goes on its own line. An empty message yields just the summary.
                body = body.isEmpty() ? throwableSummary : body + System.lineSeparator() + throwableSummary;
            }
            // A null or empty severity defaults to INFO.
            String level = (severity != null && !severity.isEmpty()) ? severity : "INFO";
            String mode = sdkMode != null ? sdkMode : MODE_RECORD;
            exporter.exportLog(appId, body, level, loggerName, mode,
                caseId, replayPlanId, planItemId, spanId, traceId, LOG_SOURCE_USER_APPLICATION);
        } catch (Throwable e) {
            // Silently fail
        }
    }

    /**
     * Called only from the synchronized initializer, so this check-then-set needs no further
     * locking.
     */
    private static void logDisabledExporterOnce() {
        if (disabledExporterLogged) {
            return;
        }
        disabledExporterLogged = true;
        BootstrapAgentLog.infoOnce(OtelLogBridge.class, DISABLED_EXPORTER_MESSAGE);
    }
}
