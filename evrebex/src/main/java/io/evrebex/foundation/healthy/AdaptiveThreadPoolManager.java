/*
 * Drains a MockEntityBuffer with consumer tasks on a thread pool and retunes the pool's core size
 * once a second from buffer metrics. The constructor hooks a BufferMetricsCollector into the
 * buffer and builds the pool. start() runs updateAndAdjust on a single-thread scheduler and
 * submits the first ConsumerTask. Each tick refreshes rates, snapshots the metrics, updates the
 * per-thread rate estimate and picks a size through the critical, high-load, low-load or trend
 * rule. Growth submits new ConsumerTasks at once, while shrinking only lowers the core size and
 * lets idle surplus tasks leave through shouldExit, using the shared runningConsumers count.
 */
package io.evrebex.foundation.healthy;

import io.evrebex.foundation.internal.DataEntity;
import io.evrebex.foundation.internal.MockEntityBuffer;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

public class AdaptiveThreadPoolManager {
    // 监控参数
    private static final int MONITOR_INTERVAL_MS = 1_000; // 监控间隔1秒
    private static final int MIN_CORE_POOL_SIZE = 1;
    /**
     * Also the pool's maximum size, and every computed core size is capped here, so
     * setCorePoolSize never gets a value above the maximum.
     */
    private static final int MAX_CORE_POOL_SIZE = 10;
    private static final double HIGH_FILL_RATIO = 0.7; // 高填充阈值70%
    private static final double CRITICAL_FILL_RATIO = 0.85; // 关键填充阈值85%
    private static final double LOW_FILL_RATIO = 0.3; // 低填充阈值30%
    private static final double RATIO_THRESHOLD_HIGH = 1.3; // 高PUT/GET比率阈值
    private static final double RATIO_THRESHOLD_LOW = 0.7; // 低PUT/GET比率阈值
    
    // 核心组件
    private final MockEntityBuffer buffer;
    private final BufferMetricsCollector metricsCollector;
    private final Consumer<DataEntity> consumer;
    
    // 线程池
    private ThreadPoolExecutor threadPool;
    private ScheduledExecutorService monitorScheduler;
    
    // 控制变量
    private volatile boolean isMonitoring = false;
    private final ReentrantLock adjustmentLock = new ReentrantLock();
    private final AtomicInteger adjustmentCount = new AtomicInteger(0);
    /**
     * Incremented when a ConsumerTask is constructed, before it runs, and lowered only by
     * shouldExit.
     */
    private final AtomicInteger runningConsumers = new AtomicInteger(0);
    
    // 每线程速率模型参数
    private double lastPerThreadRate = 0.0; // 每线程平均速率
    private int consecutiveHighLoadCount = 0;
    private int consecutiveLowLoadCount = 0;
    
    public AdaptiveThreadPoolManager(MockEntityBuffer buffer, Consumer<DataEntity> consumer) {
        this.buffer = buffer;
        this.consumer = consumer;
        this.metricsCollector = new BufferMetricsCollector(buffer);
        buffer.registerMonitor(metricsCollector);
        
        // 初始化线程池（默认1个核心线程）
        initializeThreadPool();
    }
    
    private void initializeThreadPool() {
        // With an unbounded queue the executor starts threads only up to the core size, and any
        // further task waits in the queue until a thread frees.
        threadPool = new ThreadPoolExecutor(
            MIN_CORE_POOL_SIZE,
            MAX_CORE_POOL_SIZE,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "data-save-handler");
                t.setDaemon(true);
                return t;
            },
            new ThreadPoolExecutor.CallerRunsPolicy()
        );
        
        // 允许核心线程超时
        threadPool.allowCoreThreadTimeOut(true);
    }
    
    public void start() {
        if (isMonitoring) return;
        
        isMonitoring = true;
        monitorScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "adaptive-monitor-thread");
            t.setDaemon(true);
            return t;
        });
        
        // 启动自适应监控
        monitorScheduler.scheduleAtFixedRate(this::updateAndAdjust, 0, MONITOR_INTERVAL_MS, TimeUnit.MILLISECONDS);
        
        // 启动消费者
        startConsumers(1);
        
        LogManager.info("AdaptiveThreadPoolManager", "AdaptiveThreadPoolManager started. Core threads: " + threadPool.getCorePoolSize());
    }
    
    private void startConsumers(int count) {
        for (int i = 0; i < count; i++) {
            threadPool.execute(new ConsumerTask());
        }
    }
    
    private class ConsumerTask implements Runnable {
        ConsumerTask() {
            runningConsumers.incrementAndGet();
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Null means nothing was available: the task leaves if it is surplus, and
                    // otherwise polls again after one second.
                    DataEntity data = buffer.get();
                    if (data != null) {
                        consumer.accept(data);
                    } else {
                        // 检查是否需要减少线程数
                        if (shouldExit()) {
                            break;
                        }
                        doSleep(1000);
                    }
                } catch (Exception e) {
                    LogManager.warn("ConsumerTask","Error processing data", e);
                }
            }
        }
        
        private boolean shouldExit() {
            // 当线程数超过核心线程数时，空闲线程可以退出
            int running = runningConsumers.get();
            // Example: with four tasks counted and the core size lowered to 2, idle tasks succeed
            // in turn (4 to 3, then 3 to 2) and the rest keep polling. A task that loses the
            // compareAndSet race just returns false and retries after its sleep.
            int corePoolSize = threadPool.getCorePoolSize();
            // This is the only way a consumer task ends without an interrupt, so it is what makes
            // a lowered core size take effect. The count of running tasks falls with each exit, so
            // only the surplus tasks leave.
            return running > corePoolSize && runningConsumers.compareAndSet(running, running - 1);
        }
        
        // 休眠，被中断时恢复中断标志
        void doSleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    private void updateAndAdjust() {
        // Catching everything keeps the job scheduled, since scheduleAtFixedRate stops later runs
        // once one throws. Rates are refreshed before the snapshot, and the per-thread estimate
        // before adjustThreadPool, so each size rule sees this tick's values.
        try {
            // 1. 更新metrics统计数据
            metricsCollector.updateRateStatistics();
            
            // 2. 获取当前指标快照
            BufferMetrics metrics = metricsCollector.getMetricsSnapshot();
            
            // 3. 更新每线程速率模型
            updatePerThreadConsumptionRate(metrics);
            
            // 4. 调整线程池
            adjustThreadPool(metrics);
            
        } catch (Exception e) {
            // 记录错误但不中断监控
            LogManager.warn("AdaptiveThreadPoolManager","error in adaptive monitor: " + e.getMessage());
        }
    }
    
    private void updatePerThreadConsumptionRate(BufferMetrics metrics) {
        // Example: 50 gets/s over 5 active threads gives 10 per thread. With no active thread or
        // no consumption the last estimate is kept, starting at 10 if there is none yet.
        int activeThreads = threadPool.getActiveCount();
        if (activeThreads > 0 && metrics.getCurrentGetRate() > 0) {
            // 公式1: 每线程平均速率 = 总消费速率 / 活跃线程数
            lastPerThreadRate = metrics.getCurrentGetRate() / activeThreads;
        } else if (lastPerThreadRate == 0) {
            // 初始化默认值
            lastPerThreadRate = 10.0; // 假设每线程1秒处理10条
        }
    }
    
    private void adjustThreadPool(BufferMetrics metrics) {
        adjustmentLock.lock();
        try {
            int currentCore = threadPool.getCorePoolSize();
            int newCoreSize = currentCore;
            String reason;
            
            // 3.1 紧急情况：缓冲区快满或频繁PUT失败
            if (metrics.getFillRatio() >= CRITICAL_FILL_RATIO || metrics.getPutFailCount() > 5) {
                newCoreSize = handleCriticalSituation(metrics, currentCore);
                applyAdjustment(currentCore, newCoreSize, "CRITICAL");
                return;
            }
            
            // 3.2 高负载情况：PUT速率 >> GET速率
            if (metrics.getFillRatio() >= HIGH_FILL_RATIO && metrics.getPutGetRatio() > RATIO_THRESHOLD_HIGH) {
                // Counted before the growth calculation, so the first high-load tick already uses
                // a factor of 1.1.
                consecutiveHighLoadCount++;
                consecutiveLowLoadCount = 0;
                newCoreSize = calculateIncreaseForHighLoad(metrics, currentCore);
                reason = "HIGH LOAD";
            }
            // 3.3 低负载情况：PUT速率 << GET速率
            else if (metrics.getFillRatio() <= LOW_FILL_RATIO && metrics.getPutGetRatio() < RATIO_THRESHOLD_LOW && currentCore > MIN_CORE_POOL_SIZE) {
                // Requires a core size above the minimum; at the minimum a low reading falls
                // through to the trend rule.
                consecutiveLowLoadCount++;
                consecutiveHighLoadCount = 0;
                newCoreSize = calculateDecreaseForLowLoad(metrics, currentCore);
                reason = "LOW LOAD";
            }
            // 3.4 基于趋势的调整
            else {
                newCoreSize = adjustBasedOnTrend(metrics, currentCore);
                reason = "TREND";
            }
            
            applyAdjustment(currentCore, newCoreSize, reason);
            
        } finally {
            adjustmentLock.unlock();
        }
    }
    
    /**
     * Sizes the pool to clear the backlog within five seconds while matching the put rate, adding
     * at least three threads. Example: backlog 800, 100 puts/s and 10 per thread give 800 / 5 +
     * 100 = 260/s, so 26 threads, capped at 10. Backlog 50, no puts and core 1 need one thread,
     * but the floor gives 4. The final return is reached only by the put-failure condition.
     */
    private int handleCriticalSituation(BufferMetrics metrics, int currentCore) {
        // 紧急情况：快速增加线程数到安全值
        if (metrics.getFillRatio() >= CRITICAL_FILL_RATIO) {
            // 计算需要多少线程才能在5秒内消化当前积压
            double backlog = metrics.getQueueLength();
            // 需要的消费速率 = 当前积压 / 5秒 + 当前生产速率
            double requiredRate = (backlog / 5.0) + metrics.getCurrentPutRate();
            // 需要的线程数 = 需要的消费速率 / 每线程速率
            int requiredThreads = (int) Math.ceil(requiredRate / Math.max(1.0, lastPerThreadRate));
            
            // 确保不超过最大线程数
            requiredThreads = Math.min(MAX_CORE_POOL_SIZE, requiredThreads);
            
            // 至少增加3个线程，但不超过最大线程数
            return Math.min(MAX_CORE_POOL_SIZE, Math.max(currentCore + 3, requiredThreads));
        }
        
        // 频繁PUT失败：增加5个线程
        return Math.min(MAX_CORE_POOL_SIZE, currentCore + 5);
    }
    
    /**
     * Growth is the rate gap over the per-thread rate, times 1 + 0.1 per consecutive high-load
     * tick, capped at 30% of the current size and at five, and never below one. Example: core 5,
     * gap 30/s, 10 per thread, second tick: 3 × 1.2 = 3.6, ceil gives 4, the cap (int)1.5 = 1
     * applies, result 6. Under four threads the cap truncates to 0, so growth is one.
     */
    private int calculateIncreaseForHighLoad(BufferMetrics metrics, int currentCore) {
        // 线程数增长模型
        
        // 1. 计算需要额外多少线程来平衡当前的生产/消费速率差
        double rateDifference = metrics.getBacklogTrend(); // 生产速率 - 消费速率
        if (rateDifference <= 0 || lastPerThreadRate <= 0) {
            return Math.min(MAX_CORE_POOL_SIZE, currentCore + 1); // 默认增加1个
        }
        
        // 2. 需要额外的线程数 = 速率差 / 每线程速率
        double requiredThreads = rateDifference / lastPerThreadRate;
        
        // 3. 根据连续高负载次数调整增长系数
        double aggressiveFactor = 1.0 + (consecutiveHighLoadCount * 0.1); // 每次增加10%
        requiredThreads *= aggressiveFactor;
        
        // 4. 计算最终线程数
        int additionalThreads = (int) Math.ceil(requiredThreads);
        
        // 5. 限制增长幅度（不超过当前线程数的30%，且最多5个）
        int maxIncrease = Math.min(5, (int)(currentCore * 0.3));
        additionalThreads = Math.min(additionalThreads, maxIncrease);
        
        // 6. 确保最小增长1个线程
        return Math.min(MAX_CORE_POOL_SIZE, currentCore + Math.max(1, additionalThreads));
    }
    
    /**
     * Shrinks when measured gets use under half of core × per-thread capacity, in proportion to
     * the shortfall. The cut is capped at 20% of the size and at three, is at least one, and never
     * goes below the minimum. Example: core 5, 10 per thread, 10 gets/s: utilisation 0.2, excess 5
     * × 0.3 / 0.5 = 3, cap (int)1.0 = 1, result 4. Under five threads the cap is 0, so the cut is
     * one.
     */
    private int calculateDecreaseForLowLoad(BufferMetrics metrics, int currentCore) {
        // 线程数减少模型
        
        // 1. 计算理论最大消费能力
        double theoreticalCapacity = currentCore * lastPerThreadRate;
        
        // 2. 计算实际使用率
        double actualUsage = metrics.getCurrentGetRate();
        // The divisor is nonzero: currentCore is above the minimum here, and lastPerThreadRate was
        // set above zero earlier in this tick.
        double utilization = actualUsage / theoreticalCapacity;
        
        // 3. 如果使用率低于50%，则减少线程
        if (utilization < 0.5) {
            // 按使用率与50%的差距计算可减少的线程数
            double excessThreads = currentCore * (0.5 - utilization) / 0.5;
            int reduceBy = (int) Math.ceil(excessThreads);
            
            // 限制减少幅度（不超过当前线程数的20%，且最多3个）
            int maxReduction = Math.min(3, (int)(currentCore * 0.2));
            reduceBy = Math.min(reduceBy, maxReduction);
            
            // 确保最小减少1个线程
            return Math.max(MIN_CORE_POOL_SIZE, currentCore - Math.max(1, reduceBy));
        }
        
        return currentCore;
    }
    
    /**
     * Moves the size by one when the trend passes half a thread's rate. Example: at 10 per thread,
     * puts beating gets by over 5/s add a thread if the buffer is at least 30% full. Gets beating
     * puts by over 5/s remove one, provided the size is above the minimum.
     */
    private int adjustBasedOnTrend(BufferMetrics metrics, int currentCore) {
        double trend = metrics.getBacklogTrend();
        
        // 基于趋势的微调
        if (trend > lastPerThreadRate * 0.5 && metrics.getFillRatio() >= LOW_FILL_RATIO) {
            return Math.min(MAX_CORE_POOL_SIZE, currentCore + 1);
        } else if (trend < -lastPerThreadRate * 0.5 && currentCore > MIN_CORE_POOL_SIZE) {
            return Math.max(MIN_CORE_POOL_SIZE, currentCore - 1);
        }
        
        return currentCore;
    }
    
    /**
     * The core size is raised before execute so each new ConsumerTask gets its own worker instead
     * of queueing. A lower size cancels nothing; it takes effect as surplus tasks exit via
     * shouldExit. Only real changes are counted and logged.
     */
    private void applyAdjustment(int oldSize, int newSize, String reason) {
        if (oldSize != newSize) {
            threadPool.setCorePoolSize(newSize);
            adjustmentCount.incrementAndGet();
            
            // 立即启动新线程（如果需要增加）
            if (newSize > oldSize) {
                int toAdd = newSize - oldSize;
                for (int i = 0; i < toAdd; i++) {
                    threadPool.execute(new ConsumerTask());
                }
            }
            
            // 简洁的日志输出
            LogManager.info("AdaptiveThreadPoolManager",
                String.format("thread pool adjusted [%s]: %d -> %d (Active: %d)", reason, oldSize, newSize, threadPool.getActiveCount()));
        }
    }
    
    public void submitConsumerTask(Runnable task) {
        threadPool.execute(task);
    }
    
    public void shutdown() {
        // Stopping the monitor first keeps ticks from resizing or feeding a pool that is shutting
        // down.
        stop();
        if (threadPool != null) {
            threadPool.shutdown();
        }
    }
    
    public void stop() {
        isMonitoring = false;
        if (monitorScheduler != null) {
            monitorScheduler.shutdown();
            try {
                if (!monitorScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    monitorScheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                monitorScheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
    
    // Getter methods
    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }
    
    public BufferMetricsCollector getMetricsCollector() {
        return metricsCollector;
    }
    
    public int getAdjustmentCount() {
        return adjustmentCount.get();
    }
}
