package io.evrebex.example.javax;

import io.evrebex.example.support.SpStandIn;
import io.evrebex.example.support.Upstream;

import com.fasterxml.jackson.databind.JsonNode;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The servlet entry records a POST and its HttpURLConnection call, and replays them with
 * the upstream stopped.
 */
class ServletRecordReplayTest {
    private static Server app;
    private static String relay;

    @BeforeAll
    static void start() throws Exception {
        SpStandIn.start();
        app = ExampleApp.start(0);
        relay = "http://127.0.0.1:" + ((ServerConnector) app.getConnectors()[0]).getLocalPort() + "/relay";
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
    }

    static Map<String, String> replayHeaders(String recordId, String replayId) {
        Map<String, String> headers = new HashMap<>();
        headers.put("traceparent", "00-" + recordId + "-00f067aa0ba902b7-01");
        headers.put("tracestate", "sp=mode:replay;tid:" + recordId + ";rid:" + replayId);
        return headers;
    }

    static JsonNode find(List<JsonNode> mockers, String category) {
        for (JsonNode mocker : mockers) {
            if (category.equals(mocker.path("categoryType").asText())) {
                return mocker;
            }
        }
        throw new AssertionError("no " + category + " mocker in " + mockers);
    }

    @Test
    void recordThenReplayWithUpstreamStopped() throws Exception {
        Upstream upstream = Upstream.start(0, 200, "{\"item\":\"{q}\",\"price\":42}");
        System.setProperty("example.upstream.url", "http://127.0.0.1:" + upstream.port() + "/quote");

        SpStandIn.Response recorded = SpStandIn.call("POST", relay, "apple", null);
        assertEquals(200, recorded.status);
        assertEquals("upstream 200: {\"item\":\"apple\",\"price\":42}", recorded.body);
        String recordId = recorded.header("sp-record-id");
        assertNotNull(recordId);

        List<JsonNode> mockers = SpStandIn.mockers(recordId, 2);
        JsonNode entry = find(mockers, "SERVLET");
        assertEquals("/relay", entry.path("operationName").asText());
        assertEquals("POST", entry.at("/targetRequest/attributes/HttpMethod").asText());
        assertEquals("apple", entry.at("/targetRequest/body").asText());
        assertEquals(recorded.body, entry.at("/targetResponse/body").asText());
        assertEquals("/quote", find(mockers, "HTTP_CLIENT").path("operationName").asText());

        upstream.stop();
        // Replays of the case sent at the same time each keep their own replay id.
        String[] replayIds = {"c1", "d1", "e1", "f1"};
        ExecutorService pool = Executors.newFixedThreadPool(replayIds.length);
        List<Future<SpStandIn.Response>> replays = new ArrayList<>();
        for (String replayId : replayIds) {
            replays.add(pool.submit(() -> SpStandIn.call("POST", relay, "apple", replayHeaders(recordId, replayId))));
        }
        for (int i = 0; i < replayIds.length; i++) {
            SpStandIn.Response replayed = replays.get(i).get();
            assertEquals(recorded.body, replayed.body);
            assertEquals(replayIds[i], replayed.header("sp-replay-id"));
        }
        pool.shutdown();

        String never = "0af7651916cd43dd8448eb211c80319c";
        SpStandIn.Response miss = SpStandIn.call("POST", relay, "apple", replayHeaders(never, "replay-2"));
        assertEquals(502, miss.status);
        assertTrue(miss.body.contains("[sp]jdkHttpReplay miss"), miss.body);
    }

    @Test
    void replayOfAnUpstreamErrorStatus() throws Exception {
        Upstream upstream = Upstream.start(0, 503, "{\"error\":\"busy {q}\"}");
        System.setProperty("example.upstream.url", "http://127.0.0.1:" + upstream.port() + "/quote");

        SpStandIn.Response recorded = SpStandIn.call("POST", relay, "pear", null);
        assertEquals(502, recorded.status);
        assertEquals("upstream 503: {\"error\":\"busy pear\"}", recorded.body);
        String recordId = recorded.header("sp-record-id");
        assertEquals(503, find(SpStandIn.mockers(recordId, 2), "HTTP_CLIENT").at("/targetResponse/attributes/status").asInt());

        upstream.stop();
        SpStandIn.Response replayed = SpStandIn.call("POST", relay, "pear", replayHeaders(recordId, "replay-3"));
        assertEquals(502, replayed.status);
        assertEquals(recorded.body, replayed.body);
    }

    /**
     * A tracestate without the sp replay mode is a record request and goes through the record
     * checks (here the warm-up skip).
     */
    @Test
    void foreignTraceStateIsNoReplay() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("traceparent", "00-aaaabbbbccccddddeeeeffff00001111-00f067aa0ba902b7-01");
        headers.put("tracestate", "congo=t61rcWkgMzE");
        headers.put("sp-replay-warm-up", "true");
        assertNull(SpStandIn.call("POST", relay, "kiwi", headers).header("sp-record-id"));
    }
}
