package io.evrebex.agent.bootstrap.ctx;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Carrying EvreBexThreadLocal values to a worker thread and restoring the worker's own values.
 */
class ThreadLocalTransmitTest {

    private static final EvreBexThreadLocal<String> LOCAL = new EvreBexThreadLocal<>();

    @Test
    void transmitterReplaysOnAnotherThreadAndRestores() throws Exception {
        LOCAL.set("caller");
        Object snapshot = EvreBexThreadLocal.Transmitter.capture();
        List<String> seen = new ArrayList<>();
        Thread worker = new Thread(() -> {
            LOCAL.set("worker");
            Object backup = EvreBexThreadLocal.Transmitter.replay(snapshot);
            seen.add(LOCAL.get());
            EvreBexThreadLocal.Transmitter.restore(backup);
            seen.add(LOCAL.get());
        });
        worker.start();
        worker.join();
        LOCAL.remove();
        assertEquals(2, seen.size());
        assertEquals("caller", seen.get(0));
        assertEquals("worker", seen.get(1));
    }

    @Test
    void traceTransmitterCarriesValueWithinTryWithResources() throws Exception {
        LOCAL.set("caller");
        TraceTransmitter transmitter = TraceTransmitter.create();
        LOCAL.remove();
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            String[] seen = pool.submit(() -> {
                LOCAL.set("worker");
                String inside;
                try (TraceTransmitter ignored = transmitter.transmit()) {
                    inside = LOCAL.get();
                }
                return new String[] {inside, LOCAL.get()};
            }).get();
            assertEquals("caller", seen[0]);
            assertEquals("worker", seen[1]);
        } finally {
            pool.shutdown();
        }
    }
}
