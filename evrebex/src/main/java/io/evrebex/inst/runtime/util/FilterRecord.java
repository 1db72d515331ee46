/*
 * Keeps hit statistics for one filter entry: a mutable record that each hit() updates in place,
 * and FilterRecordSnapshot, an immutable copy made by snapshot(). The reason is the latest one
 * passed in, not the first.
 */
package io.evrebex.inst.runtime.util;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Single filter dimension statistics: only retains reason, hitCount, first/last hit time.
 */
public class FilterRecord implements Serializable {

    private volatile String reason;
    private final AtomicLong hitCount = new AtomicLong(0);
    private volatile long firstHitTime;
    private volatile long lastHitTime;

    public FilterRecord(String reason) {
        this.reason = reason;
        long now = System.currentTimeMillis();
        this.firstHitTime = now;
        this.lastHitTime = now;
        // The constructor counts the hit that created the record, so a new record starts with
        // hitCount 1 and equal first and last times.
        this.hitCount.set(1);
    }

    /**
     * Update reason + increment count + refresh lastHitTime (lock-free, thread-safe).
     */
    public void hit(String reason) {
        // The three writes happen one after another, so a concurrent reader may see the new reason
        // with the old count or time.
        this.reason = reason;
        hitCount.incrementAndGet();
        this.lastHitTime = System.currentTimeMillis();
    }

    public String getReason() { return reason; }
    public long getHitCount() { return hitCount.get(); }
    public long getFirstHitTime() { return firstHitTime; }
    public long getLastHitTime() { return lastHitTime; }

    /**
     * Snapshot: returns a read-only point-in-time copy, does not reset state.
     */
    public FilterRecordSnapshot snapshot() {
        // Each field is read separately, so the copy may mix values from two concurrent hits. The
        // live record is not reset.
        return new FilterRecordSnapshot(reason, hitCount.get(), firstHitTime, lastHitTime);
    }

    /**
     * FilterRecord's read-only snapshot.
     */
    public static class FilterRecordSnapshot implements Serializable {
        private final String reason;
        private final long hitCount;
        private final long firstHitTime;
        private final long lastHitTime;

        public FilterRecordSnapshot(String reason, long hitCount, long firstHitTime, long lastHitTime) {
            this.reason = reason;
            this.hitCount = hitCount;
            this.firstHitTime = firstHitTime;
            this.lastHitTime = lastHitTime;
        }

        public String getReason() { return reason; }
        public long getHitCount() { return hitCount; }
        public long getFirstHitTime() { return firstHitTime; }
        public long getLastHitTime() { return lastHitTime; }
    }
}
