package io.evrebex.example.spring6;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * RestTemplate 6 sends traceparent to the upstream, its call is recorded (by OkHttp under
 * it) and replayed with the upstream stopped.
 */
class RestTemplate6RecordReplayTest {
    private static Server app;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        io.evrebex.stubs.sp.SpServer.main(new String[]{System.getProperty("sp.port")});
        app = Spring6App.start(0);
        url = "http://127.0.0.1:" + ((ServerConnector) app.getConnectors()[0]).getLocalPort() + "/resttemplate";
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
    }

    /**
     * Returns status, sp-record-id header and body.
     */
    private static String[] call(String target, String body, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        headers.forEach(connection::setRequestProperty);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return new String[]{String.valueOf(status), connection.getHeaderField("sp-record-id"),
                new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }

    @Test
    void recordThenReplayWithUpstreamStopped() throws Exception {
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            byte[] answer = ("echo " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + " traceparent=" + exchange.getRequestHeaders().getFirst("traceparent")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        upstream.start();
        System.setProperty("example.http.upstream", "http://127.0.0.1:" + upstream.getAddress().getPort());
        String[] recorded = call(url, "pear", Map.of());
        upstream.stop(0);
        String recordId = recorded[1];
        assertNotNull(recordId, recorded[2]);
        assertTrue(recorded[2].startsWith("200 echo pear traceparent=00-" + recordId + "-"), recorded[2]);

        String sp = "http://127.0.0.1:" + System.getProperty("sp.port") + "/api/storage/mockers?traceId=" + recordId;
        JsonNode client = null;
        for (long deadline = System.currentTimeMillis() + 10_000; client == null && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(200);
            for (JsonNode mocker : new ObjectMapper().readTree(call(sp, null, Map.of())[2])) {
                if ("HTTP_CLIENT".equals(mocker.path("categoryType").asText())) {
                    client = mocker;
                }
            }
        }
        assertNotNull(client, "no HTTP_CLIENT mocker");
        // the upstream got the mocker's span id
        assertTrue(recorded[2].contains("-" + recordId + "-" + client.path("spanId").asText() + "-"), recorded[2]);
        assertEquals("POST", client.at("/targetRequest/attributes/HttpMethod").asText());
        assertEquals("pear", client.at("/targetRequest/body").asText());
        assertEquals(200, client.at("/targetResponse/attributes/status").asInt());

        String[] replayed = call(url, "pear", Map.of("traceparent", "00-" + recordId + "-00f067aa0ba902b7-01",
                "tracestate", "sp=mode:replay;tid:" + recordId + ";rid:replay-rt6"));
        assertEquals("200", replayed[0], replayed[2]);
        assertEquals(recorded[2], replayed[2]);
    }
}
