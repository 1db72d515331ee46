package io.evrebex.example.javax;

import io.evrebex.example.support.SpStandIn;
import io.evrebex.example.support.Upstream;

import io.evrebex.foundation.config.ConfigManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * An extraction rule served by sp-server forces recording of requests with its header
 * while the record rate is 0, and its value shows as a tag on the entry mocker.
 */
class ForcedRecordRuleTest {

    @Test
    void ruleForcesRecordAndTagsTheEntryMocker() throws Exception {
        SpStandIn.start();
        Server app = ExampleApp.start(0);
        Upstream upstream = Upstream.start(0, 200, "{\"item\":\"{q}\"}");
        System.setProperty("example.upstream.url", "http://127.0.0.1:" + upstream.port() + "/quote");
        String relay = "http://127.0.0.1:" + ((ServerConnector) app.getConnectors()[0]).getLocalPort() + "/relay";
        SpStandIn.call("POST", SpStandIn.spUrl("/api/agent/extraction-rules?appId=example-javax"),
                "{\"extractionRules\":[{\"name\":\"tenant\",\"source\":\"request_header\",\"key\":\"X-Tenant\","
                        + "\"forceRecord\":true}]}", Collections.singletonMap("Content-Type", "application/json"));
        double rate = ConfigManager.INSTANCE.getRecordRate();
        ConfigManager.INSTANCE.setRecordRate(0);
        try {
            assertNull(SpStandIn.call("POST", relay, "plum", null).header("sp-record-id"));
            // The agent polls the rules every 30 s.
            String recordId = null;
            for (long deadline = System.currentTimeMillis() + 45_000; recordId == null
                    && System.currentTimeMillis() < deadline; Thread.sleep(1000)) {
                recordId = SpStandIn.call("POST", relay, "plum", Collections.singletonMap("X-Tenant", "acme"))
                        .header("sp-record-id");
            }
            assertNotNull(recordId, "no request with X-Tenant was recorded");
            assertEquals("acme", ServletRecordReplayTest.find(SpStandIn.mockers(recordId, 2), "SERVLET")
                    .at("/tags/tenant").asText());
        } finally {
            ConfigManager.INSTANCE.setRecordRate(rate);
            upstream.stop();
            app.stop();
        }
    }
}
