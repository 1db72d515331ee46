package io.evrebex.example.javax;

import io.evrebex.example.support.SpStandIn;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Per HTTP client, a recorded request saves an HTTP_CLIENT mocker and carries traceparent
 * to the upstream; the replayed request gives the recorded answer with the upstream stopped.
 */
class HttpClientsRecordReplayTest {
    private static Server app;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        SpStandIn.start();
        app = ExampleApp.start(0);
        base = "http://127.0.0.1:" + ((ServerConnector) app.getConnectors()[0]).getLocalPort() + "/http/";
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
    }

    /**
     * Answers "echo {body or q} traceparent={header}" to any request.
     */
    private static HttpServer echo() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream body = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = body.read(buffer)) != -1; ) {
                    in.write(buffer, 0, n);
                }
            }
            String query = exchange.getRequestURI().getRawQuery();
            String text = query != null ? URLDecoder.decode(query.substring(2), "UTF-8") : in.toString("UTF-8");
            byte[] answer = ("echo " + text + " traceparent=" + exchange.getRequestHeaders().getFirst("traceparent"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    @ParameterizedTest
    @ValueSource(strings = {"okhttp", "commons3", "httpclient4", "ning", "resttemplate", "feign"})
    void recordThenReplayWithUpstreamStopped(String client) throws Exception {
        HttpServer upstream = echo();
        System.setProperty("example.http.upstream", "http://127.0.0.1:" + upstream.getAddress().getPort());
        SpStandIn.Response recorded = SpStandIn.call("POST", base + client, "apple-" + client, null);
        upstream.stop(0);
        String recordId = recorded.header("sp-record-id");
        assertNotNull(recordId, recorded.body);
        assertTrue(recorded.body.startsWith("200 echo apple-" + client + " traceparent=00-" + recordId + "-"),
                recorded.body);

        JsonNode mocker = null;
        for (JsonNode each : SpStandIn.mockers(recordId, 2)) {
            if ("HTTP_CLIENT".equals(each.path("categoryType").asText())) {
                mocker = each;
            }
        }
        assertNotNull(mocker, "no HTTP_CLIENT mocker");
        // the upstream got the mocker's span id
        assertTrue(recorded.body.contains("-" + recordId + "-" + mocker.path("spanId").asText() + "-"), recorded.body);
        if ("httpclient4".equals(client)) {
            // the header comes from the entity after the call is recorded
            assertEquals("text/plain; charset=UTF-8", mocker.at("/targetRequest/attributes/ContentType").asText());
        }
        assertEquals("/echo", mocker.path("operationName").asText());
        String method = "feign".equals(client) ? "GET" : "POST";
        assertEquals(method, mocker.at("/targetRequest/attributes/HttpMethod").asText());
        assertTrue(mocker.at("/targetRequest/attributes/URL").asText().contains("/echo"));
        if (method.equals("POST")) {
            assertEquals("apple-" + client, mocker.at("/targetRequest/body").asText());
        }
        assertEquals(200, mocker.at("/targetResponse/attributes/status").asInt());
        String body = new String(Base64.getDecoder().decode(mocker.at("/targetResponse/body").asText()),
                StandardCharsets.UTF_8);
        assertEquals(recorded.body, "200 " + body);

        Map<String, String> headers = new HashMap<>();
        headers.put("traceparent", "00-" + recordId + "-00f067aa0ba902b7-01");
        headers.put("tracestate", "sp=mode:replay;tid:" + recordId + ";rid:replay-" + client);
        SpStandIn.Response replayed = SpStandIn.call("POST", base + client, "apple-" + client, headers);
        assertEquals(200, replayed.status, replayed.body);
        assertEquals(recorded.body, replayed.body);

        // a miss makes no real call: the client fails with the miss, which Feign turns into null
        String never = "0af7651916cd43dd8448eb211c80319c";
        headers.put("traceparent", "00-" + never + "-00f067aa0ba902b7-01");
        headers.put("tracestate", "sp=mode:replay;tid:" + never + ";rid:miss-" + client);
        SpStandIn.Response miss = SpStandIn.call("POST", base + client, "apple-" + client, headers);
        assertEquals("feign".equals(client) ? "200 null" : "failed: ", miss.body.substring(0, 8), miss.body);
        assertTrue("feign".equals(client) || miss.body.contains("httpClientReplay miss"), miss.body);
    }
}
