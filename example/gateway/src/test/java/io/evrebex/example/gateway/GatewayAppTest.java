package io.evrebex.example.gateway;

import io.evrebex.example.support.SpStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Through the agent: a request through the gateway records the gateway entry and the routed call
 * under one id; the same request with replay headers gets the recorded answer with the upstream
 * stopped.
 */
class GatewayAppTest {

    @Test
    void gatewayRecordsRoutedCallAndReplaysIt() throws Exception {
        SpStandIn.start();
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/api/hello", exchange -> {
            byte[] body = ("hi " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        upstream.start();
        ConfigurableApplicationContext app = SpringApplication.run(GatewayApp.class, "--server.port=0",
                "--upstream.url=http://127.0.0.1:" + upstream.getAddress().getPort());
        try {
            String url = "http://127.0.0.1:" + app.getEnvironment().getProperty("local.server.port") + "/api/hello?name=bob";
            SpStandIn.Response record = SpStandIn.call("GET", url, null, null);
            assertEquals("hi name=bob", record.body);
            String traceId = gatewayTraceId();
            List<String> kinds = SpStandIn.mockers(traceId, 2).stream()
                    .map(m -> m.get("categoryType").asText() + " " + m.get("operationName").asText())
                    .collect(Collectors.toList());
            assertTrue(kinds.contains("GATEWAY /api/hello"), kinds.toString());
            assertTrue(kinds.contains("HTTP_CLIENT /api/hello"), kinds.toString());

            upstream.stop(0);
            Map<String, String> headers = new HashMap<>();
            headers.put("traceparent", "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01");
            headers.put("tracestate", "sp=mode:replay;tid:" + traceId + ";rid:replay-" + traceId);
            SpStandIn.Response replay = SpStandIn.call("GET", url, null, headers);
            assertEquals(200, replay.status, replay.body);
            assertEquals("replay-" + traceId, replay.header("sp-replay-id-mark"));
            assertEquals(record.body, replay.body);
        } finally {
            app.close();
        }
    }

    private static String gatewayTraceId() throws Exception {
        for (int i = 0; i < 50; i++) {
            for (JsonNode m : new ObjectMapper()
                    .readTree(SpStandIn.call("GET", SpStandIn.spUrl("/api/storage/mockers"), null, null).body)) {
                if ("GATEWAY".equals(m.get("categoryType").asText())) {
                    return m.get("traceId").asText();
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no GATEWAY mocker saved");
    }
}
