/*
 * Buffers log records as flat JSON strings and posts them to an OTLP-style logs endpoint from a
 * background thread. exportLog builds each record and enqueues it under a 1000-entry cap, counting
 * what it drops. A daemon flusher wakes every 200 ms, drains the queue into batches, posts each
 * one and reports new drops to stderr. sendBatch and its success and failure callbacks share a
 * circuit breaker that pauses sending for 30 s after three consecutive failures. getOrCreate makes
 * the single instance lazily, and a shutdown hook drains whatever is left at exit.
 */
package io.evrebex.agent.bootstrap;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SimpleOtlpExporter {

    /**
     * Set only by getOrCreate and null until then, so getInstance can return null.
     */
    private static volatile SimpleOtlpExporter instance;

    private final String logsEndpoint;
    private final int timeoutMillis;
    private static final int QUEUE_CAP = 1000;
    /**
     * With one record per batch, each POST body is a single record object (see buildBatchPayload).
     */
    private static final int MAX_BATCH = 1;
    private static final long FLUSH_INTERVAL_MS = 200;

    private final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();
    /**
     * Counts queued records so exportLog can reserve a slot atomically; ConcurrentLinkedQueue.size
     * is not constant time.
     */
    private final AtomicInteger queueSize = new AtomicInteger();
    private volatile String appId;

    private final AtomicLong droppedLogs = new AtomicLong();
    /**
     * Read and written only on the flusher thread, in reportDroppedLogs.
     */
    private long lastDroppedReported = 0;

    private static final int CB_FAILURE_THRESHOLD = 3;
    private static final long CB_COOLDOWN_MS = 30_000;
    private final AtomicInteger consecutiveFailures = new AtomicInteger();
    /**
     * Epoch-millis deadline that is checked only once consecutiveFailures has reached the
     * threshold.
     */
    private volatile long circuitOpenUntil = 0;

    private volatile boolean running = true;

    private SimpleOtlpExporter(String endpoint, int timeoutMillis) {
        this.logsEndpoint = resolveLogsEndpoint(endpoint);
        this.timeoutMillis = timeoutMillis;

        Thread flusher = new Thread(this::flushLoop, "sp-otel-log-flusher");
        // A daemon thread does not keep the JVM alive; the shutdown hook does the last drain
        // instead.
        flusher.setDaemon(true);
        flusher.start();

        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "sp-otel-log-shutdown"));
    }

    /**
     * "base/v1/traces" becomes "base/v1/logs", "base/v1/logs" is kept as is, and any other "base"
     * becomes "base/v1/logs".
     */
    private static String resolveLogsEndpoint(String endpoint) {
        if (endpoint.endsWith("/v1/traces")) {
            return endpoint.substring(0, endpoint.length() - "/v1/traces".length()) + "/v1/logs";
        }
        if (endpoint.endsWith("/v1/logs")) {
            return endpoint;
        }
        return endpoint + "/v1/logs";
    }

    public static SimpleOtlpExporter getInstance() {
        return instance;
    }

    /**
     * Synchronized so that concurrent first calls build one exporter and one flusher thread; once
     * an instance exists, later endpoint arguments are ignored. Connect and read timeouts are 2000
     * ms.
     */
    public static synchronized SimpleOtlpExporter getOrCreate(String endpoint) {
        if (instance == null) {
            instance = new SimpleOtlpExporter(endpoint, 2000);
        }
        return instance;
    }

    public void setAppId(String appId) {
        this.appId= appId;
    }

    public void exportLog(String appId, String body, String severity, String title, String mode,
                          String replayId, String spanId, String traceId) {
        exportLog(appId, body, severity, title, mode, replayId, null, null, spanId, traceId, null);
    }

    public void exportLog(String appId, String body, String severity, String title, String mode,
                          String replayId, String spanId, String traceId, String logSource) {
        exportLog(appId, body, severity, title, mode, replayId, null, null, spanId, traceId, logSource);
    }

    public void exportLog(String appId, String body, String severity, String title, String mode,
                          String replayId, String planId, String planItemId, String spanId,
                          String traceId, String logSource) {
        // The first non-null appId seen wins unless setAppId replaces it; service_name is filled
        // from this field, not from the parameter.
        if (this.appId == null) {
            this.appId = appId;
        }

        // Reserve, then check: with 1000 queued the increment gives 1001 > 1000, so the slot is
        // released and the drop counted, and the record is never built.
        if (queueSize.incrementAndGet() > QUEUE_CAP) {
            queueSize.decrementAndGet();
            droppedLogs.incrementAndGet();
            return;
        }

        String record = buildSingleLogRecordJson(body, severity, title, mode, replayId, planId, planItemId, spanId, traceId, logSource);
        queue.offer(record);
    }

    private void flushLoop() {
        while (running) {
            try {
                Thread.sleep(FLUSH_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; leaving the loop still runs the final drain below.
                Thread.currentThread().interrupt();
                break;
            }
            drainAndSend();
            reportDroppedLogs();
        }
        // final drain
        drainAndSend();
    }

    private void reportDroppedLogs() {
        long total = droppedLogs.get();
        // Reports only drops since the last report: a total of 15 with 10 already reported prints
        // 5 and moves the mark to 15.
        if (total > lastDroppedReported) {
            System.err.println("[SimpleOtlpExporter] dropped "
                    + (total - lastDroppedReported)
                    + " log record(s) due to full queue (cap=" + QUEUE_CAP
                    + ", total dropped=" + total + ")");
            lastDroppedReported = total;
        }
    }

    private void drainAndSend() {
        // Keeps sending until the queue is empty, so a burst is fully flushed before the next
        // sleep.
        while (!queue.isEmpty()) {
            List<String> batch = new ArrayList<>(MAX_BATCH);
            for (int i = 0; i < MAX_BATCH; i++) {
                String record = queue.poll();
                // poll can return null when another drain, such as the shutdown hook's, took the
                // last record after the isEmpty check.
                if (record == null) break;
                // Decremented only after a successful poll, which frees capacity for exportLog.
                queueSize.decrementAndGet();
                batch.add(record);
            }
            if (!batch.isEmpty()) {
                sendBatch(batch);
            }
        }
    }

    private void sendBatch(List<String> logRecords) {
        // While the circuit is open, the record already polled for this batch is neither sent nor
        // re-queued.
        if (isCircuitOpen()) return;

        HttpURLConnection conn = null;
        try {
            String payload = buildBatchPayload(logRecords);
            URL url = new URL(logsEndpoint);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = payload.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // 2xx resets the failure streak; any other status counts as one failure.
            int responseCode = conn.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                onSuccess();
            } else {
                onFailure();
            }
        } catch (Exception e) {
            // Any exception, timeouts included, counts as one failure and is not rethrown, so the
            // flusher loop keeps running.
            onFailure();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private boolean isCircuitOpen() {
        // Below three consecutive failures the circuit is closed.
        if (consecutiveFailures.get() < CB_FAILURE_THRESHOLD) return false;
        // After the deadline the counter restarts at zero, so three fresh failures are needed to
        // open it again.
        if (System.currentTimeMillis() >= circuitOpenUntil) {
            consecutiveFailures.set(0); // half-open: allow one attempt
            return false;
        }
        return true;
    }

    private void onSuccess() {
        if (consecutiveFailures.get() > 0) {
            consecutiveFailures.set(0);
        }
    }

    private void onFailure() {
        int failures = consecutiveFailures.incrementAndGet();
        // Equality sets the deadline once per streak: failures 1, 2 and 3 open the circuit until
        // now + 30000 ms.
        if (failures == CB_FAILURE_THRESHOLD) {
            circuitOpenUntil = System.currentTimeMillis() + CB_COOLDOWN_MS;
            System.err.println("[SimpleOtlpExporter] Circuit breaker OPEN, pausing for " + CB_COOLDOWN_MS + "ms");
        }
    }

    private void shutdown() {
        // Stops the flusher loop after its current sleep, then drains on the hook thread so
        // records queued before exit still go out.
        running = false;
        drainAndSend();
    }

    // --- JSON builders ---

    String buildSingleLogRecordJson(String body, String severity, String title, String mode, String spanId, String traceId) {
        // These package-private overloads pass null for the replay, plan and plan-item ids, which
        // leaves those keys out.
        return buildSingleLogRecordJson(body, severity, title, mode, null, null, null, spanId, traceId, null);
    }

    String buildSingleLogRecordJson(String body, String severity, String title, String mode,
                                    String spanId, String traceId, String logSource) {
        return buildSingleLogRecordJson(body, severity, title, mode, null, null, null, spanId, traceId, logSource);
    }

    public String buildSingleLogRecordJson(String body, String severity, String title, String mode,
                                           String replayId, String planId, String planItemId,
                                           String spanId, String traceId, String logSource) {
        StringBuilder json = new StringBuilder(256);
        // timestamp (UTC ISO-8601 from Instant.toString), severity, body, service_name and
        // sp.title are always written; a null value becomes "".
        json.append("{\"timestamp\":\"").append(nowIso()).append("\",");
        json.append("\"severity\":\"").append(escapeJson(severity)).append("\",");
        json.append("\"body\":\"").append(escapeJson(body)).append("\",");
        json.append("\"service_name\":\"").append(escapeJson(appId != null ? appId : appId)).append("\",");
        json.append("\"sp.title\":\"").append(escapeJson(title)).append("\"");
        // Optional keys are added only when non-null and non-empty, each with a leading comma
        // because sp.title was written without a trailing one.
        if (mode != null && !mode.isEmpty()) {
            json.append(",\"sp_mode\":\"").append(escapeJson(mode)).append("\"");
        }
        if (logSource != null && !logSource.isEmpty()) {
            json.append(",\"sp.log.source\":\"").append(escapeJson(logSource)).append("\"");
            // sp.source is added only for the two known log sources; its value is a fixed
            // constant, so it is not escaped.
            String componentSource = componentSource(logSource);
            if (componentSource != null) {
                json.append(",\"").append("sp.source").append("\":\"")
                        .append(componentSource).append("\"");
            }
        }
        appendStringAttribute(json, "sp.replay_id", replayId);
        appendStringAttribute(json, "sp.plan_id", planId);
        appendStringAttribute(json, "sp.plan_item_id", planItemId);
        if (spanId != null && !spanId.isEmpty()) {
            json.append(",\"span_id\":\"").append(escapeJson(spanId)).append("\"");
        }
        if (traceId != null && !traceId.isEmpty()) {
            json.append(",\"").append("trace_id").append("\":\"").append(escapeJson(traceId)).append("\"");
        }
        json.append('}');
        return json.toString();
    }

    private void appendStringAttribute(StringBuilder json, String key, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        json.append(",\"").append(key).append("\":\"").append(escapeJson(value)).append("\"");
    }

    private static String nowIso() {
        return Instant.ofEpochMilli(System.currentTimeMillis()).toString();
    }

    private static String componentSource(String logSource) {
        if ("java_agent".equals(logSource)) {
            return "agent";
        }
        if ("user_application".equals(logSource)) {
            return "app";
        }
        return null;
    }

    String buildBatchPayload(List<String> logRecords) {
        // Pre-sized at about 300 chars per record; an empty list gives "".
        StringBuilder json = new StringBuilder(logRecords.size() * 300);
        if (!logRecords.isEmpty()) {
            json.append(logRecords.get(0));
        }
        return json.toString();
    }

    /**
     * Backslash is escaped first so the backslashes added for quotes are not doubled. Newline, CR
     * and tab get their short escapes, any other character below 0x20 a backslash-u00XX one, and null
     * becomes "".
     */
    private String escapeJson(String str) {
        if (str == null) return "";
        String escaped = str.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
        StringBuilder sb = new StringBuilder(escaped.length());
        for (char c : escaped.toCharArray()) {
            sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.toString();
    }
}
