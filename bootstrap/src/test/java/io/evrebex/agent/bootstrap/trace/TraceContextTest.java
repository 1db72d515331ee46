package io.evrebex.agent.bootstrap.trace;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * W3C traceparent/tracestate codec and the propagator that carries replay state across calls.
 */
class TraceContextTest {

    private static final String TRACE_ID = "4bf92f3577b34da6a3ce929d0e0e4736";
    private static final String SPAN_ID = "00f067aa0ba902b7";
    private static final String TRACEPARENT = "00-" + TRACE_ID + "-" + SPAN_ID + "-01";

    @Test
    void parseAcceptsValidAndRejectsInvalidTraceparent() {
        W3CTraceContext ctx = W3CTraceContext.parse(TRACEPARENT);
        assertNotNull(ctx);
        assertEquals(TRACE_ID, ctx.getTraceId());
        assertEquals(SPAN_ID, ctx.getSpanId());
        assertTrue(ctx.isSampled());
        assertEquals(TRACEPARENT, ctx.toTraceparent());

        assertNull(W3CTraceContext.parse("00-" + TRACE_ID + "-" + SPAN_ID.substring(1) + "-01"));
    }

    @Test
    void spEntryEncodesAndDecodesRoundTrip() {
        SpTraceState state = SpTraceState.builder()
                .mode(SpTraceState.MODE_REPLAY).recordTraceId("rec-1").replayId("r_abc").build();
        String encoded = SpTraceStateCodec.encode(state);
        assertEquals("mode:replay;tid:rec-1;rid:r_abc", encoded);

        SpTraceState decoded = SpTraceStateCodec.decode(encoded);
        assertTrue(decoded.isReplay());
        assertEquals("rec-1", decoded.getRecordTraceId());
        assertEquals("r_abc", decoded.getReplayId());
    }

    @Test
    void extractAndUpsertKeepOtherVendorEntries() {
        String tracestate = "otel=abc, sp=mode:record,x=1";
        assertEquals("mode:record", SpTraceStateCodec.extractSpEntry(tracestate));
        assertEquals("sp=mode:replay;rid:r1,otel=abc,x=1",
                SpTraceStateCodec.upsertSpEntry(tracestate, "mode:replay;rid:r1"));
    }

    @Test
    void extractReadsReplayHeaders() {
        TraceContextHolder holder = TraceContextPropagator.INSTANCE.extract(replayHeaders()::get);
        assertTrue(holder.isReplay());
        assertEquals(TRACE_ID, holder.getTraceId());
        assertEquals("rec-1", holder.getRecordTraceId());
        assertEquals("r_abc", holder.getReplayId());
    }

    @Test
    void injectKeepsTraceIdWithNewSpanId() {
        TraceContextHolder holder = TraceContextPropagator.INSTANCE.extract(replayHeaders()::get);
        Map<String, String> out = new HashMap<>();
        TraceContextPropagator.INSTANCE.inject(holder.getTraceId(),
                holder.getW3cContext().createChild().getSpanId(), holder.getSpState(), out::put, null);

        W3CTraceContext sent = W3CTraceContext.parse(out.get(TraceContextPropagator.TRACEPARENT));
        assertNotNull(sent);
        assertEquals(TRACE_ID, sent.getTraceId());
        assertNotEquals(SPAN_ID, sent.getSpanId());
        assertEquals("sp=mode:replay;tid:rec-1;rid:r_abc", out.get(TraceContextPropagator.TRACESTATE));
    }

    private static Map<String, String> replayHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put(TraceContextPropagator.TRACEPARENT, TRACEPARENT);
        headers.put(TraceContextPropagator.TRACESTATE, "sp=mode:replay;tid:rec-1;rid:r_abc");
        return headers;
    }
}
