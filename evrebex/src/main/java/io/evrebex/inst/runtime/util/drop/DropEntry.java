package io.evrebex.inst.runtime.util.drop;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregated view of a single {@code traceId} inside a drain window.
 *
 * <p>All events for the same {@code traceId} within the window fold into
 * {@link #rows} as soon as they arrive so {@link DropAggregator#drainAll()}
 * stays cheap.</p>
 */
final class DropEntry {
    final String traceId;
    final String appId;
    final long createdAtMs;

    /** Ordered list of rows - one row per distinct (spanId, stage, reason) triple. */
    final List<Row> rows = new ArrayList<>(12);

    /**
     * The first event fixes traceId and createdAtMs for the whole entry. Later events only add or
     * update rows.
     */
    DropEntry(DropEvent first, String appId) {
        this.traceId = first.getTraceId();
        this.appId = appId;
        this.createdAtMs = first.getTimestampMs();
        rows.add(new Row(first));
    }

    /**
     * Fold the given event into an existing row if ({@code spanId}, {@code stage},
     * {@code reason}) matches, otherwise append a new row.
     *
     * <p>Same {@code traceId} with different {@code spanId} stays separate; same
     * triple bumps {@link Row#count}.</p>
     */
    void absorb(DropEvent event) {
        // Linear scan, so cost grows with the number of distinct (spanId, stage, reason) triples
        // in this trace.
        for (Row row : rows) {
            if (row.matches(event)) {
                row.merge(event);
                return;
            }
        }
        rows.add(new Row(event));
    }

    /** One (spanId, stage, reason) triple with an aggregation count. */
    static final class Row {
        /** Mocker spanId, for correlating drop rows back to a concrete span when debugging. */
        final String spanId;
        final String parentSpanId;
        final String operation;
        final String category;
        final DropStage stage;
        final DropReason reason;
        long firstDropMs;
        long lastDropMs;
        /**
         * Sum of mockerCount, not of events. Two events with mockerCount 3 and 1 give count 4.
         */
        long count;
        String detail;

        Row(DropEvent event) {
            this.spanId = event.getSpanId();
            this.parentSpanId = event.getParentSpanId();
            this.operation = event.getOperation();
            // A null category stays null instead of failing on getName.
            this.category = event.getCategory() == null ? null : event.getCategory().getName();
            this.stage = event.getStage();
            this.reason = event.getReason();
            this.firstDropMs = event.getTimestampMs();
            this.lastDropMs = event.getTimestampMs();
            this.count = event.getMockerCount();
            this.detail = event.getDetail();
        }

        /** True when this row is for the same span and same (stage, reason) as {@code event}. */
        boolean matches(DropEvent event) {
            // Null spanIds match each other, so mockers without a spanId share one row per (stage,
            // reason).
            return safeEquals(spanId, event.getSpanId())
                    && stage == event.getStage()
                    && reason == event.getReason();
        }

        /**
         * Arrival order does not matter for the range. Events at 100 and then 90 give firstDropMs
         * 90 and lastDropMs 100.
         */
        void merge(DropEvent event) {
            this.count += event.getMockerCount();
            long ts = event.getTimestampMs();
            if (ts < firstDropMs) {
                firstDropMs = ts;
            }
            if (ts > lastDropMs) {
                lastDropMs = ts;
            }
            // Keep the most recent non-null detail.
            if (event.getDetail() != null) {
                this.detail = event.getDetail();
            }
        }

        private static boolean safeEquals(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }
    }
}
