/*
 * Collects buffer activity through the BufferMonitor callbacks and turns it into rates and
 * queue-length statistics. The buffer calls onPut, onTake and onFull, which bump atomic counters;
 * puts and takes also sample the buffer length. updateRateStatistics, called periodically by the
 * manager, converts counter growth since its previous window into per-second rates and a moving
 * average over the last ten windows. getMetricsSnapshot then copies everything into a
 * BufferMetrics. Rate state is guarded by a read-write lock, and the queue-length statistics by
 * the object monitor.
 */
package io.evrebex.foundation.healthy;

import io.evrebex.agent.bootstrap.model.BufferMonitor;
import io.evrebex.foundation.internal.MockEntityBuffer;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BufferMetricsCollector implements BufferMonitor {
    // PUT/GET统计
    private final AtomicLong putCount = new AtomicLong(0);
    private final AtomicLong getCount = new AtomicLong(0);
    private final AtomicLong putFailCount = new AtomicLong(0);
    
    // 时间窗口统计
    private final ReentrantReadWriteLock windowLock = new ReentrantReadWriteLock();
    private volatile long currentWindowStartTime;
    private volatile long lastWindowPutCount;
    private volatile long lastWindowGetCount;
    
    // 实时速率
    private volatile double currentPutRate = 0.0;
    private volatile double currentGetRate = 0.0;
    
    // 历史速率（用于计算移动平均）
    private static final int HISTORY_SIZE = 10;
    private final double[] putRateHistory = new double[HISTORY_SIZE];
    private final double[] getRateHistory = new double[HISTORY_SIZE];
    private int historyIndex = 0;
    
    // 移动平均
    private volatile double avgPutRate = 0.0;
    private volatile double avgGetRate = 0.0;
    
    // 缓冲区状态引用
    private final MockEntityBuffer buffer;
    
    // 队列长度统计
    private volatile int maxQueueLength = 0;
    /**
     * Starts at Integer.MAX_VALUE so the first sample always lowers it; getMinQueueLength reports
     * 0 until then.
     */
    private volatile int minQueueLength = Integer.MAX_VALUE;
    private volatile long totalQueueLengthSamples = 0;
    private volatile double avgQueueLength = 0.0;
    
    public BufferMetricsCollector(MockEntityBuffer buffer) {
        this.buffer = buffer;
        this.currentWindowStartTime = System.currentTimeMillis();
        this.lastWindowPutCount = 0;
        this.lastWindowGetCount = 0;
        
        // 初始化历史速率数组
        for (int i = 0; i < HISTORY_SIZE; i++) {
            putRateHistory[i] = 0.0;
            getRateHistory[i] = 0.0;
        }
    }
    
    @Override
    public void onPut() {
        putCount.incrementAndGet();
        updateQueueLengthStats();
    }
    
    @Override
    public void onTake() {
        getCount.incrementAndGet();
        updateQueueLengthStats();
    }
    
    @Override
    public void onFull() {
        putFailCount.incrementAndGet();
    }
    
    /**
     * Synchronized so concurrent callbacks cannot interleave the max, min, count and mean updates.
     */
    private synchronized void updateQueueLengthStats() {
        int currentLength = buffer.length();
        
        // 更新最大值
        if (currentLength > maxQueueLength) {
            maxQueueLength = currentLength;
        }
        
        // 更新最小值
        if (currentLength < minQueueLength) {
            minQueueLength = currentLength;
        }
        
        // 更新平均值（增量更新）
        totalQueueLengthSamples++;
        // Running mean without storing samples: after lengths 4 and 6 the mean is first 4, then 4
        // + (6 − 4) / 2 = 5.
        avgQueueLength += (currentLength - avgQueueLength) / totalQueueLengthSamples;
    }
    
    private synchronized void resetQueueLengthStats() {
        maxQueueLength = 0;
        minQueueLength = Integer.MAX_VALUE;
        totalQueueLengthSamples = 0;
        avgQueueLength = 0.0;
    }
    
    /**
     * Rates are the counts since the previous window divided by its real length, so irregular call
     * spacing is absorbed. Example: 250 new puts over 500 ms give 250 × 1000 / 500 = 500 per
     * second. Calls less than 100 ms after the last window return without touching anything,
     * leaving the previous rates in place.
     */
    public void updateRateStatistics() {
        windowLock.writeLock().lock();
        try {
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - currentWindowStartTime;
            
            if (elapsed < 100) { // 避免频繁计算
                return;
            }
            
            // 计算当前速率
            long currentTotalPutCount = putCount.get();
            long currentTotalGetCount = getCount.get();
            
            long putDelta = currentTotalPutCount - lastWindowPutCount;
            long getDelta = currentTotalGetCount - lastWindowGetCount;
            
            currentPutRate = (putDelta * 1000.0) / elapsed;
            currentGetRate = (getDelta * 1000.0) / elapsed;
            
            // 更新历史记录
            putRateHistory[historyIndex] = currentPutRate;
            getRateHistory[historyIndex] = currentGetRate;
            historyIndex = (historyIndex + 1) % HISTORY_SIZE;
            
            // 计算移动平均
            calculateMovingAverage();
            
            // 重置窗口计数
            lastWindowPutCount = currentTotalPutCount;
            lastWindowGetCount = currentTotalGetCount;
            // The window restarts only after a computed update, so a skipped early call extends
            // the next window instead of losing its counts.
            currentWindowStartTime = currentTime;
            
        } finally {
            windowLock.writeLock().unlock();
        }
    }
    
    /**
     * Averages only the slots whose put rate is positive, and the get average uses the same slots,
     * so windows with no puts are left out of both. If no slot qualifies, the previous averages
     * are kept.
     */
    private void calculateMovingAverage() {
        double putSum = 0.0;
        double getSum = 0.0;
        int count = 0;
        
        for (int i = 0; i < HISTORY_SIZE; i++) {
            if (putRateHistory[i] > 0) { // 只计算有效记录
                putSum += putRateHistory[i];
                getSum += getRateHistory[i];
                count++;
            }
        }
        
        if (count > 0) {
            avgPutRate = putSum / count;
            avgGetRate = getSum / count;
        }
    }
    
    public void updatePerThreadRate(int activeThreads) {
    }
    
    // 获取当前指标
    public int getCurrentQueueLength() {
        return buffer.length();
    }
    
    /**
     * Length divided by size as a double; the manager compares it against its 0.3, 0.7 and 0.85
     * thresholds.
     */
    public double getFillRatio() {
        int length = buffer.length();
        int size = buffer.size();
        return (double) length / size;
    }
    
    /**
     * The read lock keeps this read from running during an update or a reset.
     */
    public double getCurrentPutRate() {
        windowLock.readLock().lock();
        try {
            return currentPutRate;
        } finally {
            windowLock.readLock().unlock();
        }
    }
    
    public double getCurrentGetRate() {
        windowLock.readLock().lock();
        try {
            return currentGetRate;
        } finally {
            windowLock.readLock().unlock();
        }
    }
    
    public double getAvgPutRate() {
        return avgPutRate;
    }
    
    public double getAvgGetRate() {
        return avgGetRate;
    }
    
    public long getTotalPutCount() {
        return putCount.get();
    }
    
    public long getTotalGetCount() {
        return getCount.get();
    }
    
    public long getPutFailCount() {
        return putFailCount.get();
    }
    
    public int getMaxQueueLength() {
        return maxQueueLength;
    }
    
    public int getMinQueueLength() {
        return minQueueLength == Integer.MAX_VALUE ? 0 : minQueueLength;
    }
    
    public double getAvgQueueLength() {
        return avgQueueLength;
    }
    
    /**
     * Each field is read separately, so a snapshot taken during a callback or an update may
     * combine values from before and after it.
     */
    public BufferMetrics getMetricsSnapshot() {
        return new BufferMetrics(
            getCurrentQueueLength(),
            getFillRatio(),
            getCurrentPutRate(),
            getCurrentGetRate(),
            getAvgPutRate(),
            getAvgGetRate(),
            getTotalPutCount(),
            getTotalGetCount(),
            getPutFailCount(),
            getMaxQueueLength(),
            getMinQueueLength(),
            getAvgQueueLength()
        );
    }
    
    // 重置统计
    public void reset() {
        // The write lock keeps a concurrent rate update from mixing old counters with the new zero
        // baseline. The queue-length reset takes the monitor lock on its own.
        windowLock.writeLock().lock();
        try {
            putCount.set(0);
            getCount.set(0);
            putFailCount.set(0);
            currentWindowStartTime = System.currentTimeMillis();
            lastWindowPutCount = 0;
            lastWindowGetCount = 0;
            currentPutRate = 0.0;
            currentGetRate = 0.0;
            avgPutRate = 0.0;
            avgGetRate = 0.0;
            resetQueueLengthStats();
            
            for (int i = 0; i < HISTORY_SIZE; i++) {
                putRateHistory[i] = 0.0;
                getRateHistory[i] = 0.0;
            }
            historyIndex = 0;
        } finally {
            windowLock.writeLock().unlock();
        }
    }
}
