package io.evrebex.agent.bootstrap.ctx;

/**
 * Carries the creating thread's EvreBexThreadLocal values to the thread that calls transmit();
 * closing the returned transmitter restores that thread's own values.
 */
public class TraceTransmitter implements AutoCloseable {
    private final Object snapshot;
    private Object backup;

    private TraceTransmitter(Object snapshot) {
        this.snapshot = snapshot;
    }

    public static TraceTransmitter create() {
        return new TraceTransmitter(EvreBexThreadLocal.Transmitter.capture());
    }

    public TraceTransmitter transmit() {
        TraceTransmitter active = new TraceTransmitter(snapshot);
        active.backup = EvreBexThreadLocal.Transmitter.replay(snapshot);
        return active;
    }

    @Override
    public void close() {
        if (backup != null) {
            EvreBexThreadLocal.Transmitter.restore(backup);
            backup = null;
        }
    }
}
