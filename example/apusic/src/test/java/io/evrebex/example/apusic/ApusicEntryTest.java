package io.evrebex.example.apusic;

import io.evrebex.example.support.SpStandIn;

import com.apusic.web.container.WebContainer;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The Apusic entry through the agent: a request to the container is recorded (entry mocker with
 * its body, and the id generator's mocker), and replayed with the recorded id.
 */
class ApusicEntryTest {

    @Test
    void recordsAndReplaysThroughTheContainer() throws Exception {
        SpStandIn.start();
        WebContainer container = ApusicApp.start(0);
        try {
            String url = "http://127.0.0.1:" + container.getPort() + "/order";
            SpStandIn.Response recorded = SpStandIn.call("POST", url, "two apples", null);
            String traceId = recorded.header("sp-record-id");
            assertNotNull(traceId);

            List<JsonNode> mockers = SpStandIn.mockers(traceId, 2);
            JsonNode entry = mockers.stream().filter(m -> "SERVLET".equals(m.path("categoryType").asText())).findFirst().get();
            assertEquals("/order", entry.path("operationName").asText());
            assertEquals("two apples", entry.path("targetRequest").path("body").asText());
            assertEquals(recorded.body, entry.path("targetResponse").path("body").asText());

            assertNotEquals(recorded.body, SpStandIn.call("POST", url, "two apples", null).body);
            Map<String, String> headers = new HashMap<>();
            headers.put("traceparent", "00-" + traceId + "-1111111111111111-01");
            headers.put("tracestate", "sp=mode:replay;tid:" + traceId + ";rid:r1");
            SpStandIn.Response replayed = SpStandIn.call("POST", url, "two apples", headers);
            assertEquals(recorded.body, replayed.body);
            assertEquals("r1", replayed.header("sp-replay-id"));
        } finally {
            container.stop();
        }
    }
}
