package io.evrebex.example.jakarta;

import io.evrebex.example.support.SpStandIn;
import io.evrebex.example.support.Upstream;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jakarta servlet entry (Tomcat 10.0) records a POST with its HttpURLConnection call
 * and replays it with the upstream stopped.
 */
class JakartaRecordReplayTest {

    @Test
    void recordThenReplayWithUpstreamStopped() throws Exception {
        SpStandIn.start();
        Tomcat app = ExampleApp.start(0);
        Upstream upstream = Upstream.start(0, 200, "{\"item\":\"{q}\"}");
        System.setProperty("example.upstream.url", "http://127.0.0.1:" + upstream.port() + "/quote");
        String relay = "http://127.0.0.1:" + ExampleApp.port(app) + "/relay";
        try {
            SpStandIn.Response recorded = SpStandIn.call("POST", relay, "fig", null);
            assertEquals("upstream 200: {\"item\":\"fig\"}", recorded.body);
            String recordId = recorded.header("sp-record-id");
            List<JsonNode> mockers = SpStandIn.mockers(recordId, 2);
            StringBuilder categories = new StringBuilder();
            mockers.forEach(m -> categories.append(m.path("categoryType").asText()).append(' '));
            assertTrue(categories.toString().contains("SERVLET") && categories.toString().contains("HTTP_CLIENT"),
                    categories.toString());

            upstream.stop();
            Map<String, String> headers = new HashMap<>();
            headers.put("traceparent", "00-" + recordId + "-00f067aa0ba902b7-01");
            headers.put("tracestate", "sp=mode:replay;tid:" + recordId + ";rid:jakarta-1");
            SpStandIn.Response replayed = SpStandIn.call("POST", relay, "fig", headers);
            assertEquals(recorded.body, replayed.body);
            assertEquals("jakarta-1", replayed.header("sp-replay-id"));
        } finally {
            ExampleApp.stop(app);
        }
    }
}
