/*
 * Immutable snapshot of buffer metrics, built by BufferMetricsCollector.getMetricsSnapshot and
 * read by the thread-pool manager. It also computes two derived values from the current put and
 * get rates.
 */
package io.evrebex.foundation.healthy;

public class BufferMetrics {
    private final int queueLength;
    private final double fillRatio;
    private final double currentPutRate;
    private final double currentGetRate;
    private final double avgPutRate;
    private final double avgGetRate;
    private final long totalPutCount;
    private final long totalGetCount;
    private final long putFailCount;
    private final int maxQueueLength;
    private final int minQueueLength;
    private final double avgQueueLength;
    private final long timestamp;
    
    /**
     * Rates are per second, as computed by the collector over its last window.
     */
    public BufferMetrics(int queueLength, double fillRatio, 
                        double currentPutRate, double currentGetRate,
                        double avgPutRate, double avgGetRate,
                        long totalPutCount, long totalGetCount, long putFailCount,
                        int maxQueueLength, int minQueueLength, double avgQueueLength) {
        this.queueLength = queueLength;
        this.fillRatio = fillRatio;
        this.currentPutRate = currentPutRate;
        this.currentGetRate = currentGetRate;
        this.avgPutRate = avgPutRate;
        this.avgGetRate = avgGetRate;
        this.totalPutCount = totalPutCount;
        this.totalGetCount = totalGetCount;
        this.putFailCount = putFailCount;
        this.maxQueueLength = maxQueueLength;
        this.minQueueLength = minQueueLength;
        this.avgQueueLength = avgQueueLength;
        // The timestamp is taken when the snapshot is built, not passed in.
        this.timestamp = System.currentTimeMillis();
    }
    
    public int getQueueLength() {
        return queueLength;
    }
    
    public double getFillRatio() {
        return fillRatio;
    }
    
    public double getCurrentPutRate() {
        return currentPutRate;
    }
    
    public double getCurrentGetRate() {
        return currentGetRate;
    }
    
    public double getAvgPutRate() {
        return avgPutRate;
    }
    
    public double getAvgGetRate() {
        return avgGetRate;
    }
    
    public long getTotalPutCount() {
        return totalPutCount;
    }
    
    public long getTotalGetCount() {
        return totalGetCount;
    }
    
    public long getPutFailCount() {
        return putFailCount;
    }
    
    public int getMaxQueueLength() {
        return maxQueueLength;
    }
    
    public int getMinQueueLength() {
        return minQueueLength;
    }
    
    public double getAvgQueueLength() {
        return avgQueueLength;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    /**
     * A zero get rate maps to Double.MAX_VALUE when puts occur, so any threshold comparison treats
     * it as high, and to 0.0 when both rates are zero. Example: 130 puts/s against 100 gets/s
     * gives 1.3, which does not pass the manager's strict greater-than-1.3 test.
     */
    public double getPutGetRatio() {
        if (currentGetRate == 0) {
            return currentPutRate > 0 ? Double.MAX_VALUE : 0.0;
        }
        return currentPutRate / currentGetRate;
    }
    
    /**
     * Difference in items per second: at 120 puts/s and 100 gets/s the backlog grows by about 20
     * each second.
     */
    public double getBacklogTrend() {
        // 正值表示积压增长，负值表示积压减少
        return currentPutRate - currentGetRate;
    }
}
