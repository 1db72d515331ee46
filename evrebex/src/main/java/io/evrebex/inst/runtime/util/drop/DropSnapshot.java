package io.evrebex.inst.runtime.util.drop;

import java.util.Collections;
import java.util.Map;

/**
 * View of the aggregation window produced by one drain call.
 *
 * <p>The empty snapshot is returned by {@link DropTracker#drain()} when the tracker is
 * disabled or draining failed.</p>
 *
 * <p>Serialised by {@link DropDetailSerializer} for the details path and by
 * {@link DropStatsSerializer} for the stats path.</p>
 */
public final class DropSnapshot {

    /**
     * Uses an immutable empty map and a null pool status. isEmpty is true, and both JSON methods
     * return null.
     */
    static final DropSnapshot EMPTY =
            new DropSnapshot(Collections.emptyMap(), 0L, 0L, 0L, null);

    /** Aggregated details. */
    final Map<String, DropEntry> records;

    /** Drops observed while the aggregator was at its record cap. */
    final long overflowDropped;

    /** {@link DropEvent}s whose {@code traceId} was empty - dropped before entering the aggregator. */
    final long emptyTraceIdDropped;

    /** Attempts counted across the previous window. */
    final long totalAttempts;

    /** Flush-pool status captured at drain time, or {@code null} if no supplier was registered. */
    final String flushPoolStatus;

    DropSnapshot(Map<String, DropEntry> records,
                 long overflowDropped,
                 long emptyTraceIdDropped,
                 long totalAttempts,
                 String flushPoolStatus) {
        this.records = records;
        this.overflowDropped = overflowDropped;
        this.emptyTraceIdDropped = emptyTraceIdDropped;
        this.totalAttempts = totalAttempts;
        this.flushPoolStatus = flushPoolStatus;
    }

    /**
     * flushPoolStatus is ignored here. A window that has only a pool status still counts as empty.
     */
    public boolean isEmpty() {
        return records.isEmpty() && overflowDropped == 0L && emptyTraceIdDropped == 0L
                && totalAttempts == 0L;
    }

    /** Sum of all drop counters across every record. */
    public long totalDropped() {
        // Includes rows at every stage, including SIZE_LIMIT, UNKNOWN and null, which the stats
        // "dropped" omits. Rows of 2 HTTP_SAVE and 1 UNKNOWN give 3 here but 2 in stats.
        long sum = overflowDropped + emptyTraceIdDropped;
        for (DropEntry entry : records.values()) {
            for (DropEntry.Row row : entry.rows) {
                sum += row.count;
            }
        }
        return sum;
    }

    /**
     * Serialised details payload, or null when there is nothing to report for
     * this window.
     */
    public String toDetailsJson() {
        // Attempts alone produce no details. A window with 10 attempts and no drops yields null
        // here but a stats body.
        if (records.isEmpty() && overflowDropped == 0L && emptyTraceIdDropped == 0L) {
            return null;
        }
        return DropDetailSerializer.toJson(records, overflowDropped, emptyTraceIdDropped);
    }

    /**
     * Stats payload, or {@code null} when no counted drops and no attempts
     * occurred in the window.
     */
    public String toStatsJson() {
        return DropStatsSerializer.toJson(this);
    }
}
