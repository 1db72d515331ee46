package io.evrebex.inst.runtime.util.drop;

import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Static entry point for all recording-drop observations.
 *
 * <p>Two responsibilities:
 * <ol>
 *   <li>Accept {@link DropEvent}s from the recording pipeline and merge them
 *       into the {@link DropAggregator} for periodic drain.</li>
 *   <li>Pass reported drops to a {@link DropActionDispatcher} hook (default
 *       no-op) when {@code -Dsp.drop.tracker.invalidate.enabled=true}.</li>
 * </ol>
 *
 * <p>Enabled by default; set {@code -Dsp.drop.tracker.enabled=false} to
 * disable. When disabled, reports are ignored and {@link #drain()} returns
 * {@link DropSnapshot#EMPTY}.</p>
 */
public final class DropTracker {

    private static final String ENABLE_FLAG = "sp.drop.tracker.enabled";
    private static final String INVALIDATE_FLAG = "sp.drop.tracker.invalidate.enabled";

    /**
     * One aggregator shared by all threads in the JVM, capped at DEFAULT_MAX_RECORDS distinct
     * traceIds per window.
     */
    private static final DropAggregator AGGREGATOR = new DropAggregator();
    /**
     * incrAttempt counts regardless of the enable flag. drain resets the counter only while the
     * tracker is enabled.
     */
    private static final AtomicLong totalAttempts = new AtomicLong(0);
    private static volatile DropActionDispatcher dispatcher = NoopDropActionDispatcher.INSTANCE;
    /** Optional flush-pool status provider; null when none is registered. */
    private static volatile java.util.function.Supplier<String> flushPoolStatusSupplier;

    private DropTracker() {
    }

    /**
     * Record one attempt for the {@code total} stats counter.
     */
    public static void incrAttempt() {
        totalAttempts.incrementAndGet();
    }

    /**
     * Report a single drop event. Safe to call from any thread; invocations are
     * coalesced into the aggregation map.
     */
    public static void report(DropEvent event) {
        // Both flags are read from system properties on every call, so changing them at runtime
        // takes effect on the next report.
        if (event == null || !isEnabled()) {
            return;
        }
        // Any Throwable from the merge or the dispatcher is logged and swallowed, so callers never
        // see it. A throw from merge skips the dispatch.
        try {
            AGGREGATOR.merge(event);
            if (isInvalidateEnabled()) {
                dispatcher.onDrop(event);
            }
        } catch (Throwable t) {
            LogManager.warn("DropTracker", "report failed: " + t.getMessage());
        }
    }

    /**
     * Convenience helper: a {@link Mocker} fell out of the pipeline for a known
     * reason at a known stage.
     */
    public static void reportFromMocker(Mocker mocker, DropStage stage, DropReason reason) {
        // Checked before building the event so that nothing is allocated while disabled.
        if (!isEnabled()) {
            return;
        }
        report(DropEvent.fromMocker(mocker, stage, reason));
    }

    /**
     * Report a whole buffer of mockers in one call. Equivalent to calling
     * {@link #reportFromMocker} for each mocker.
     */
    public static void reportFromMockers(List<? extends Mocker> mockers, DropStage stage, DropReason reason) {
        if (mockers == null || mockers.isEmpty() || !isEnabled()) {
            return;
        }
        // Null elements become events with a null traceId and are counted only as empty-traceId
        // drops.
        for (Mocker m : mockers) {
            report(DropEvent.fromMocker(m, stage, reason));
        }
    }

    /**
     * Drain everything observed since the last call and reset the aggregator.
     *
     * <p>The returned snapshot holds a copy of the drained records.</p>
     */
    public static DropSnapshot drain() {
        if (!isEnabled()) {
            return DropSnapshot.EMPTY;
        }
        try {
            // Records are swapped first, then each counter is reset on its own. Each reset happens
            // in its own atomic step.
            Map<String, DropEntry> records = AGGREGATOR.drainAll();
            long overflow = AGGREGATOR.drainOverflowCount();
            long emptyTraceId = AGGREGATOR.drainEmptyTraceIdCount();
            long attempts = totalAttempts.getAndSet(0);
            // Sample the flush-pool status once per window.
            java.util.function.Supplier<String> supplier = flushPoolStatusSupplier;
            // Sampled on the draining thread after the counters are reset. If the supplier throws,
            // the catch below returns EMPTY.
            String poolStatus = supplier != null ? supplier.get() : null;
            return new DropSnapshot(records, overflow, emptyTraceId, attempts, poolStatus);
        } catch (Throwable t) {
            LogManager.warn("DropTracker", "drain failed: " + t.getMessage());
            return DropSnapshot.EMPTY;
        }
    }

    /**
     * Register a supplier that returns the current flush-pool status as a raw
     * JSON {@link String}.
     *
     * <p>Passing {@code null} clears the supplier. The supplier is sampled once
     * per {@link #drain()} call.</p>
     */
    public static void setFlushPoolStatusSupplier(java.util.function.Supplier<String> supplier) {
        flushPoolStatusSupplier = supplier;
    }

    /**
     * Replace the dispatcher. Passing {@code null} restores the no-op default.
     */
    public static void setActionDispatcher(DropActionDispatcher next) {
        // Never left null, so report can call onDrop without a null check.
        dispatcher = next == null ? NoopDropActionDispatcher.INSTANCE : next;
    }

    /**
     * Approximate number of distinct keys currently in the aggregator (without
     * draining).
     */
    public static int currentRecordCount() {
        return AGGREGATOR.currentSize();
    }

    private static boolean isEnabled() {
        // Any value other than "false" (any case) keeps tracking on. Invalidation needs exactly
        // "true" (any case).
        return !"false".equalsIgnoreCase(System.getProperty(ENABLE_FLAG, "true"));
    }

    private static boolean isInvalidateEnabled() {
        return "true".equalsIgnoreCase(System.getProperty(INVALIDATE_FLAG, "false"));
    }
}
