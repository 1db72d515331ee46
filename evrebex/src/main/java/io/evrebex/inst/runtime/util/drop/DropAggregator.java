package io.evrebex.inst.runtime.util.drop;

import io.evrebex.agent.bootstrap.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Aggregates drop records by {@code traceId} using a {@link ConcurrentHashMap} with
 * per-key entries.
 *
 * <p>Drain uses an atomic reference swap: the current map is replaced with a fresh
 * empty map, and the old one is copied into a {@link HashMap} snapshot. Reporters
 * always see the new map via {@code currentRef.get()}.</p>
 */
final class DropAggregator {

    /** Default upper bound on distinct trace ids per drain window. */
    static final int DEFAULT_MAX_RECORDS = 5_000;

    /** Application id copied into every entry. */
    private static final String APP_ID = resolveAppId();

    /**
     * Read once at class init. A missing or empty property gives "unknown", so every entry in this
     * JVM carries the same id.
     */
    private static String resolveAppId() {
        String id = System.getProperty("sp.app.id");
        return (id != null && !id.isEmpty()) ? id : "unknown";
    }

    private final int maxRecords;
    private final AtomicReference<ConcurrentHashMap<String, DropEntry>> currentRef;
    private final AtomicLong overflowDropped = new AtomicLong(0);

    /** Merges hold the read lock; drain holds the write lock while it swaps and copies. */
    private final ReentrantReadWriteLock drainLock = new ReentrantReadWriteLock();

    /** Events whose {@link DropEvent#getTraceId()} is empty - counted, not aggregated. */
    private final AtomicLong emptyTraceIdDropped = new AtomicLong(0);

    DropAggregator() {
        this(DEFAULT_MAX_RECORDS);
    }

    /**
     * The cap limits distinct traceIds per window, not events. Events for a traceId already in the
     * map are always folded in.
     */
    DropAggregator(int maxRecords) {
        this.maxRecords = maxRecords;
        this.currentRef = new AtomicReference<>(new ConcurrentHashMap<>());
    }

    /**
     * Merge the given event into the current aggregation map.
     *
     * <p>The first event for a {@code traceId} creates a new {@link DropEntry} unless the
     * map is at its cap; later events for the same {@code traceId} are folded into it.</p>
     */
    void merge(DropEvent event) {
        if (event == null) {
            return;
        }
        // traceId is the map key; count events without one instead of aggregating them.
        String traceId = event.getTraceId();
        if (StringUtil.isEmpty(traceId)) {
            emptyTraceIdDropped.incrementAndGet();
            return;
        }
        String key = traceId;
        drainLock.readLock().lock();
        try {
            final ConcurrentHashMap<String, DropEntry> map = currentRef.get();
            // compute runs atomically per key, so concurrent events for one traceId never create two
            // entries. Returning null leaves the key absent.
            map.compute(key, (k, existing) -> {
                if (existing == null) {
                    // Only a new key is checked against the cap. With cap 5000 and 5000 keys present,
                    // a new traceId is counted in overflowDropped and discarded.
                    if (map.size() >= maxRecords) {
                        overflowDropped.incrementAndGet();
                        return null;
                    }
                    return new DropEntry(event, APP_ID);
                }
                existing.absorb(event);
                return existing;
            });
        } finally {
            drainLock.readLock().unlock();
        }
    }

    /**
     * Atomically drain the current aggregation window.
     *
     * <p>Exchanges the current {@link ConcurrentHashMap} for a fresh empty map, then
     * copies the old map into a {@link HashMap}.</p>
     */
    Map<String, DropEntry> drainAll() {
        // Swap first so later reports land in the fresh map. The HashMap copy gives the caller a
        // plain map detached from the concurrent one.
        drainLock.writeLock().lock();
        try {
            ConcurrentHashMap<String, DropEntry> drained = currentRef.getAndSet(new ConcurrentHashMap<>());
            return new HashMap<>(drained);
        } finally {
            drainLock.writeLock().unlock();
        }
    }

    /**
     * Returns the number of overflow drops since the last drain, then resets the counter.
     */
    long drainOverflowCount() {
        // This counter and the empty-traceId counter are reset separately from the map swap, by
        // their own calls.
        return overflowDropped.getAndSet(0);
    }

    /**
     * Returns the number of events dropped due to empty traceId since the last drain,
     * then resets the counter.
     */
    long drainEmptyTraceIdCount() {
        return emptyTraceIdDropped.getAndSet(0);
    }

    /** Current distinct-trace count. */
    int currentSize() {
        return currentRef.get().size();
    }
}
