package io.evrebex.example.armeria;

import io.evrebex.example.support.SpStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.linecorp.armeria.server.Server;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Through the agent: a request to the Armeria server records the entry and its dependency call under
 * one id; the same request with replay headers gets the recorded answer with the dependency stopped.
 */
class ArmeriaAppTest {
    private static HttpServer upstream;
    private static io.grpc.Server grpc;
    private static Server app;

    @BeforeAll
    static void start() throws Exception {
        SpStandIn.start();
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/hello", exchange -> {
            byte[] body = ("hi " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        upstream.start();
        grpc = ArmeriaApp.startGrpc();
        app = ArmeriaApp.start(0, "http://127.0.0.1:" + upstream.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        app.stop().join();
    }

    @Test
    void armeriaServerRecordsClientCallAndReplaysIt() throws Exception {
        String recorded = recordAndReplay("/proxy?name=bob", "/hello?name=bob", () -> upstream.stop(0));
        assertEquals("upstream said: hi name=bob", recorded);
    }

    @Test
    void grpcUnaryCallIsRecordedAndReplayed() throws Exception {
        String recorded = recordAndReplay("/grpc?name=ann", "@Greeter@Greet@GRPC.unary", () -> grpc.shutdownNow());
        assertEquals("hello ann", recorded);
    }

    /**
     * Records one request, checks the entry and the dependency mocker, stops the dependency, replays
     * the request and checks that the answer is the recorded one.
     */
    private static String recordAndReplay(String path, String dependency, Runnable stopDependency) throws Exception {
        String url = "http://127.0.0.1:" + app.activeLocalPort() + path;
        SpStandIn.Response record = SpStandIn.call("GET", url, null, null);
        String traceId = record.header("sp-record-id");
        assertNotNull(traceId, "sp-record-id");
        List<JsonNode> mockers = SpStandIn.mockers(traceId, 2);
        List<String> kinds = mockers.stream()
                .map(m -> m.get("categoryType").asText() + " " + m.get("operationName").asText())
                .collect(Collectors.toList());
        assertTrue(kinds.contains("SERVLET " + path.substring(0, path.indexOf('?'))), kinds.toString());
        assertTrue(kinds.contains("HTTP_CLIENT " + dependency), kinds.toString());

        stopDependency.run();
        Map<String, String> headers = new HashMap<>();
        headers.put("traceparent", "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01");
        headers.put("tracestate", "sp=mode:replay;tid:" + traceId + ";rid:replay-" + traceId);
        SpStandIn.Response replay = SpStandIn.call("GET", url, null, headers);
        assertEquals(200, replay.status, replay.body);
        assertEquals("replay-" + traceId, replay.header("sp-replay-id"));
        assertEquals(record.body, replay.body);
        return record.body;
    }
}
