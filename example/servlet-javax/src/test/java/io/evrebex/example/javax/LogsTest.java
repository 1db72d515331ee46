package io.evrebex.example.javax;

import io.evrebex.example.support.SpStandIn;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GET /logs, recorded and then replayed: each framework's line reaches sp-server once, with its
 * severity, logger name, mode, the trace id and, in replay, the replay id.
 */
class LogsTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static Server app;

    @BeforeAll
    static void start() throws Exception {
        SpStandIn.start();
        app = ExampleApp.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
    }

    @Test
    void julLinesOnceEvenWhenBridgedToLogback() throws Exception {
        String outside = "outside " + UUID.randomUUID();
        java.util.logging.Logger.getLogger("example.logs.jul").warning(outside);
        String msg = UUID.randomUUID().toString();
        String traceId = checkRecordAndReplay("example.logs.jul", "WARN", "jul " + msg, msg);
        // one per request (record, replay), not one more from logback
        assertEquals(2, lines(logs(traceId), "example.logs.jul.bridged", "bridged " + msg).size());
        assertTrue(lines(logs(null), "example.logs.jul", outside).isEmpty(), "a line outside a request was sent");
    }

    @Test
    void log4j2Lines() throws Exception {
        String msg = UUID.randomUUID().toString();
        checkRecordAndReplay("example.logs.log4j2", "INFO", "log4j2 " + msg, msg);
    }

    @Test
    void logbackLines() throws Exception {
        String msg = UUID.randomUUID().toString();
        checkRecordAndReplay("example.logs.logback", "ERROR", "logback " + msg, msg);
    }

    /**
     * Records GET /logs?msg=msg, replays it, and checks the one line of logger in each; returns the
     * trace id.
     */
    private static String checkRecordAndReplay(String logger, String severity, String body, String msg) throws Exception {
        String url = "http://127.0.0.1:" + ((ServerConnector) app.getConnectors()[0]).getLocalPort() + "/logs?msg=" + msg;
        String traceId = SpStandIn.call("GET", url, null, Collections.singletonMap("sp-force-record", "true"))
                .header("sp-record-id");
        assertNotNull(traceId, "not recorded");
        check(lines(waitFor(traceId, msg, null), logger, body), severity, "record", null);

        String replayId = "replay-" + msg;
        Map<String, String> headers = new HashMap<>();
        headers.put("traceparent", "00-" + msg.replace("-", "") + "-00f067aa0ba902b7-01");
        headers.put("tracestate", "sp=mode:replay;tid:" + traceId + ";rid:" + replayId);
        SpStandIn.call("GET", url, null, headers);
        check(lines(waitFor(traceId, msg, replayId), logger, body), severity, "replay", replayId);
        return traceId;
    }

    private static void check(List<JsonNode> lines, String severity, String mode, String replayId) {
        assertEquals(1, lines.size(), mode + ": " + lines);
        JsonNode line = lines.get(0);
        assertEquals(severity, line.path("severity").asText());
        assertEquals(mode, line.path("sp_mode").asText());
        assertEquals("app", line.path("sp.source").asText());
        if (replayId != null) {
            assertEquals(replayId, line.path("sp.replay_id").asText());
        }
    }

    /**
     * The trace's logs of the record (replayId null) or of the replay, once the endpoint's last line
     * (logback) is there: lines go out in order.
     */
    private static List<JsonNode> waitFor(String traceId, String msg, String replayId) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        List<JsonNode> list = new ArrayList<>();
        while (System.currentTimeMillis() < deadline) {
            list = logs(traceId).stream()
                    .filter(l -> replayId == null ? !l.has("sp.replay_id") : replayId.equals(l.path("sp.replay_id").asText()))
                    .collect(Collectors.toList());
            if (!lines(list, "example.logs.logback", "logback " + msg).isEmpty()) {
                break;
            }
            Thread.sleep(200);
        }
        return list;
    }

    private static List<JsonNode> lines(List<JsonNode> logs, String logger, String body) {
        return logs.stream().filter(l -> logger.equals(l.path("sp.title").asText()) && body.equals(l.path("body").asText()))
                .collect(Collectors.toList());
    }

    private static List<JsonNode> logs(String traceId) throws Exception {
        List<JsonNode> list = new ArrayList<>();
        MAPPER.readTree(SpStandIn.call("GET", SpStandIn.spUrl("/v1/logs" + (traceId == null ? "" : "?traceId=" + traceId)),
                null, null).body).forEach(list::add);
        return list;
    }
}
