package io.evrebex.example.javax;

import io.evrebex.example.support.SpStandIn;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.util.DaemonThreadFactory;
import io.evrebex.agent.bootstrap.TraceContextManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Caffeine (sync and async), Redisson RMapCache and Disruptor endpoints recorded, then replayed
 * after the cache was cleared or the map changed; a reused ring buffer slot binds only its own
 * publisher's trace. The Redisson test needs redis-server on
 * 127.0.0.1 (-Dredis.port, default 6379; .ci/run starts it).
 */
class CacheAndRingBufferTest {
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
    void caffeineLoadingCacheMissHitThenReplayAfterClear() throws Exception {
        String key = UUID.randomUUID().toString();
        String miss = record("GET", "/caffeine/sync?key=" + key);
        String hit = record("GET", "/caffeine/sync?key=" + key);
        String op = CaffeineServlet.class.getName() + ".computeIfAbsent";
        assertEquals("false", find(miss, "CAFFEINE", op).path("targetResponse").path("attributes").path("sp.cache.hit").asText());
        JsonNode hitMocker = find(hit, "CAFFEINE", op);
        assertEquals("true", hitMocker.path("targetResponse").path("attributes").path("sp.cache.hit").asText());
        String value = hitMocker.path("targetResponse").path("body").asText().replace("\"", "");
        assertTrue(value.startsWith(key + "#"), value);

        call("POST", "/caffeine/clear", null);
        assertEquals(value, replay(hit, "GET", "/caffeine/sync?key=" + key));
    }

    @Test
    void caffeineAsyncCacheReplaysTheFutureValueAndAnAbsentKey() throws Exception {
        String key = UUID.randomUUID().toString();
        String miss = record("GET", "/caffeine/async?key=" + key);
        String hit = record("GET", "/caffeine/async?key=" + key);
        JsonNode hitMocker = find(hit, "CAFFEINE", "default.getIfPresent");
        String value = hitMocker.path("targetResponse").path("body").asText().replace("\"", "");
        assertTrue(value.startsWith(key + "#"), value);

        call("POST", "/caffeine/clear", null);
        assertEquals("hit " + value, replay(hit, "GET", "/caffeine/async?key=" + key));
        String again = replay(miss, "GET", "/caffeine/async?key=" + key);
        assertTrue(again.startsWith("miss " + key + "#"), again);
    }

    @Test
    void redissonMapCacheReplaysTheRecordedValueAfterTheMapChanged() throws Exception {
        String key = UUID.randomUUID().toString();
        call("POST", "/redisson?key=" + key + "&value=v1", null);
        String get = record("GET", "/redisson?key=" + key);
        JsonNode mocker = find(get, "REDIS", "HGET_mapCache");
        assertEquals("example-prices_" + key, mocker.path("targetRequest").path("body").asText());
        assertEquals("\"v1\"", mocker.path("targetResponse").path("body").asText());

        call("POST", "/redisson?key=" + key + "&value=v2", null);
        assertEquals("v2", call("GET", "/redisson?key=" + key, null).body);
        assertEquals("v1", replay(get, "GET", "/redisson?key=" + key));
    }

    @Test
    void disruptorHandlerThreadWorksForTheRequest() throws Exception {
        String key = UUID.randomUUID().toString();
        String traceId = record("GET", "/disruptor?key=" + key);
        JsonNode mocker = find(traceId, "CAFFEINE", DisruptorServlet.Answerer.class.getName() + ".computeIfAbsent");
        assertEquals("{\"key\":\"" + key + "\"}", mocker.path("targetRequest").path("body").asText());
    }

    /** Which trace each event's handler ran under. */
    static final class TraceSeen implements EventHandler<Object[]> {
        final BlockingQueue<String> traces = new LinkedBlockingQueue<>();

        @Override
        public void onEvent(Object[] event, long sequence, boolean endOfBatch) {
            traces.add(String.valueOf(TraceContextManager.get()));
        }
    }

    @Test
    void aReusedSlotDoesNotCarryTheEarlierPublishersTrace() throws Exception {
        Disruptor<Object[]> disruptor = new Disruptor<>(() -> new Object[1], 1, DaemonThreadFactory.INSTANCE);
        TraceSeen handler = new TraceSeen();
        disruptor.handleEventsWith(handler);
        RingBuffer<Object[]> ring = disruptor.start();
        try {
            TraceContextManager.set("trace-1");
            ring.publishEvent((event, sequence) -> event[0] = "first");
            TraceContextManager.remove();
            assertEquals("trace-1", handler.traces.poll(5, TimeUnit.SECONDS));
            ring.publishEvent((event, sequence) -> event[0] = "second");
            assertEquals("null", handler.traces.poll(5, TimeUnit.SECONDS));
        } finally {
            disruptor.halt();
        }
    }

    /** Sends a recorded request; returns its trace id. */
    private static String record(String method, String path) throws Exception {
        SpStandIn.Response response = call(method, path, Collections.singletonMap("sp-force-record", "true"));
        String traceId = response.header("sp-record-id");
        assertNotNull(traceId, "not recorded: " + path);
        return traceId;
    }

    private static String replay(String traceId, String method, String path) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("traceparent", "00-" + UUID.randomUUID().toString().replace("-", "") + "-00f067aa0ba902b7-01");
        headers.put("tracestate", "sp=mode:replay;tid:" + traceId + ";rid:replay-" + UUID.randomUUID());
        return call(method, path, headers).body;
    }

    private static SpStandIn.Response call(String method, String path, Map<String, String> headers) throws Exception {
        int port = ((ServerConnector) app.getConnectors()[0]).getLocalPort();
        SpStandIn.Response response = SpStandIn.call(method, "http://127.0.0.1:" + port + path, null, headers);
        assertEquals(200, response.status, path + ": " + response.body);
        return response;
    }

    /** The trace's one mocker of that category and operation, waiting for it to be saved. */
    private static JsonNode find(String traceId, String category, String operation) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            List<JsonNode> mockers = SpStandIn.mockers(traceId, 1);
            for (JsonNode m : mockers) {
                if (category.equals(m.path("categoryType").asText()) && operation.equals(m.path("operationName").asText())) {
                    return m;
                }
            }
            assertTrue(System.currentTimeMillis() < deadline, "no " + category + " " + operation + " in " + mockers);
            Thread.sleep(200);
        }
    }
}
