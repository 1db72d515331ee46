/*
 * Samples this JVM's CPU load and heap use on two daemon threads and turns each reading into
 * degrade and recover signals with hysteresis. startMonitoring sets a started flag, bumps a
 * generation counter and launches both loops. Each loop runs while the flag is set and its
 * captured generation is still current, so a stop followed by a new start retires the old loops at
 * their next check. Every round stores the latest ratio in an atomic field for the getters,
 * compares it with thresholds from ConfigManager, and notifies HealthManager with CPU_HIGH or
 * MEMORY_HIGH when a degraded flag flips. CPU load is rescaled against a cgroup quota that is read
 * once, falling back to the JVM's visible processor count.
 */
package io.evrebex.foundation.healthy;

import com.sun.management.OperatingSystemMXBean;

import io.evrebex.foundation.config.ConfigManager;
import io.evrebex.foundation.model.DecelerateReasonEnum;
import io.evrebex.inst.runtime.log.LogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 系统资源监控器
 * 实时计算 CPU 使用率和内存使用率
 * 
 * 注意：
 * CPU使用率基于实际检测到的核数计算（容器内/宿主机）
 */
public class SystemResourceMonitor {
    
    /**
     * Eagerly created singleton; the constructor is private, so callers reach it through
     * getInstance.
     */
    private static final SystemResourceMonitor INSTANCE = new SystemResourceMonitor();
    
    // cgroup v2 路径
    private static final String CGROUP_V2_CPU_MAX = "/sys/fs/cgroup/cpu.max";
    // cgroup v1 路径
    private static final String CGROUP_V1_CPU_QUOTA = "/sys/fs/cgroup/cpu/cpu.cfs_quota_us";
    /**
     * Under v1 the quota and the period sit in two files of one number each, and both files must
     * exist for v1 detection.
     */
    private static final String CGROUP_V1_CPU_PERIOD = "/sys/fs/cgroup/cpu/cpu.cfs_period_us";
    
    
    // 当前CPU使用率（0.0-1.0）
    private final AtomicReference<Double> currentCpuUsage = new AtomicReference<>(0.0);
    // 当前内存使用率（0.0-1.0）
    private final AtomicReference<Double> currentMemoryUsage = new AtomicReference<>(0.0);
    
    // 是否已降级
    private final AtomicBoolean cpuDegraded = new AtomicBoolean(false);
    /**
     * Each flag is set when a sample reaches its threshold and cleared only when a sample falls to
     * its recover threshold, so samples in between keep the previous state.
     */
    private final AtomicBoolean memoryDegraded = new AtomicBoolean(false);
    
    // 监控线程是否已启动
    private final AtomicBoolean monitoringStarted = new AtomicBoolean(false);
    
    // 监控线程代数，每次启动递增，旧代线程据此退出
    private final AtomicInteger monitorGeneration = new AtomicInteger(0);
    
    // 容器CPU限制（核心数，-1表示未检测）
    private volatile double containerCpuLimit = -1.0;
    
    
    private SystemResourceMonitor() {
    }
    
    public static SystemResourceMonitor getInstance() {
        return INSTANCE;
    }
    
    /**
     * 启动监控
     */
    public void startMonitoring() {
        // The compare-and-set lets only the first of concurrent callers start threads; later calls
        // do nothing until stopMonitoring resets the flag.
        if (monitoringStarted.compareAndSet(false, true)) {
            LogManager.info("systemResourceMonitor.startMonitoring", "start resource monitoring");
            // The increment must come before the two start methods, since each captures the
            // current generation; threads from an earlier start then see a mismatch and leave
            // their loop.
            monitorGeneration.incrementAndGet();
            startCpuMonitoring();
            startMemoryMonitoring();
        }
    }
    
    /**
     * CPU监控 - 使用CPU使用率
     */
    private void startCpuMonitoring() {
        // Captured on the calling thread rather than inside the lambda, so the value belongs to
        // this start even if another start follows quickly.
        final int generation = monitorGeneration.get();
        Thread cpuMonitorThread = new Thread(() -> {
            // The com.sun.management subtype is needed for getProcessCpuLoad, which the
            // java.lang.management interface lacks.
            OperatingSystemMXBean osBean = (OperatingSystemMXBean) 
                ManagementFactory.getOperatingSystemMXBean();
            
            // 初始化时检测容器CPU限制
            if (containerCpuLimit < 0) {
                // -1 marks "not yet detected"; the limit is read once and kept across restarts, so
                // a later change to the cgroup quota is not picked up.
                containerCpuLimit = getContainerCpuLimit();
            }
            
            // 获取宿主机CPU核数
            int hostCpuCount = getHostCpuCount();
            
            // 通过 while 循环控制启动和停止
            while (monitoringStarted.get() && generation == monitorGeneration.get()) {
                try {
                    ConfigManager configManager = ConfigManager.INSTANCE;
                    
                    // 获取JVM CPU使用率（0.0-1.0，已经是用户态+内核态总和）
                    double processCpuLoad = osBean.getProcessCpuLoad();
                    // 获取JVM可见的CPU核心数（容器内）
                    int jvmCpuCount = Runtime.getRuntime().availableProcessors();
                    
                    // getProcessCpuLoad returns a negative value when no recent reading is
                    // available, so such rounds store nothing and skip the threshold check.
                    if (processCpuLoad >= 0) {
                        // 容器CPU使用率 = JVM CPU负载 * (JVM可见核心数 / 容器CPU限制)
                        // 容器CPU限制可能小于1.0（如0.1表示10%的CPU资源）
                        double containerCpuUsage = computeCpuUsage(processCpuLoad, jvmCpuCount, containerCpuLimit);
                        // Read here only for the log line; checkCpuThreshold reads the threshold
                        // again itself.
                        double threshold = configManager.getSystemResourceConfig().getCpuThreshold();
                        
                        // 输出详细的CPU使用率信息
                        LogManager.info("[CPU USAGE]", 
                            String.format("processCpuLoad(os):%s, containerCpuUsage(pod):%s, containerCpuCount:%s cores, jvmCpuCount:%s cores, hostCpuCount:%s cores, threshold:%s, recordRate:%s", 
                                processCpuLoad, 
                                containerCpuUsage, 
                                containerCpuLimit, 
                                jvmCpuCount, 
                                hostCpuCount,
                                threshold,
                                configManager.getRecordRate()
                            ));
                        
                        // Stored before the check, so getCurrentCpuUsage already returns the
                        // sample that any HealthManager callback reacts to.
                        currentCpuUsage.set(containerCpuUsage);
                        checkCpuThreshold(containerCpuUsage);
                    }
                    
                    // The 1000L keeps the conversion to milliseconds in long arithmetic; the
                    // interval is reread every round, so a config change takes effect at the next
                    // sleep.
                    Thread.sleep(configManager.getSystemResourceConfig().getMonitorIntervalSeconds() * 1000L);
                    
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag and breaking ends the thread at once, without
                    // waiting for the started-flag or generation check.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Other failures are logged and the loop continues, so one bad sample does not
                    // end monitoring.
                    LogManager.warn("systemResourceMonitor.cpuMonitoring", "monitor exception: " + e.getMessage());
                }
            }
        }, "cpu-monitor-thread");
        // Daemon, so it does not keep the JVM alive; stopMonitoring does not interrupt it, so it
        // exits only after its current sleep.
        cpuMonitorThread.setDaemon(true);
        cpuMonitorThread.start();
    }
    
    /**
     * 内存监控
     */
    private void startMemoryMonitoring() {
        final int generation = monitorGeneration.get();
        Thread memoryMonitorThread = new Thread(() -> {
            MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
            
            // 通过 while 循环控制启动和停止
            while (monitoringStarted.get() && generation == monitorGeneration.get()) {
                try {
                    ConfigManager configManager = ConfigManager.INSTANCE;
                    
                    long usedMemory = memoryBean.getHeapMemoryUsage().getUsed();
                    // getMax is -1 when the heap has no defined maximum; then no ratio is computed
                    // and the round only sleeps.
                    long maxMemory = memoryBean.getHeapMemoryUsage().getMax();
                    
                    if (maxMemory > 0) {
                        // Fraction of the maximum heap in use, e.g. 750 MB used of 1000 MB gives
                        // 0.75.
                        double memoryUsage = (double) usedMemory / maxMemory;
                        currentMemoryUsage.set(memoryUsage);
                        checkMemoryThreshold(memoryUsage);
                        configManager.getSystemResourceConfig().getMemoryThreshold();
                    }
                    
                    Thread.sleep(configManager.getSystemResourceConfig().getMonitorIntervalSeconds() * 1000L);
                    
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    LogManager.warn("systemResourceMonitor.memoryMonitoring", "monitor exception: " + e.getMessage());
                }
            }
        }, "memory-monitor-thread");
        memoryMonitorThread.setDaemon(true);
        memoryMonitorThread.start();
    }
    
    /**
     * 计算容器CPU使用率
     * 在容器内，需要将JVM的CPU使用率转换为相对于容器CPU限制的使用率
     * 
     * @param processCpuLoad JVM进程CPU负载（相对于JVM可见的CPU核心数）
     * @param jvmCpuCount JVM可见的CPU核心数
     * @param containerCpuLimit 容器CPU限制（核心数）
     * @return 容器CPU使用率（相对于容器CPU限制）
     */
    static double computeCpuUsage(double processCpuLoad, int jvmCpuCount, double containerCpuLimit) {
        // A non-positive limit means no usable quota, so the raw load is returned unchanged;
        // getContainerCpuLimit itself only returns positive values.
        if (containerCpuLimit <= 0) {
            return processCpuLoad;
        }

        // The load is a fraction of all visible cores, and multiplying by visible cores over quota
        // cores rescales it to the quota: 0.2 load on 4 cores with a 2.0-core quota gives 0.2 × 4
        // / 2 = 0.4. When the limit fell back to the processor count, the ratio is 1 and the load
        // passes through.
        double containerCpuUsage = processCpuLoad * (jvmCpuCount / containerCpuLimit);
        // Capped at full use, e.g. 0.5 load on 8 cores with a 0.5-core quota gives 8.0, which is
        // reported as 1.0.
        return Math.min(containerCpuUsage, 1.0);
    }

    /**
     * 检查CPU阈值
     * @param cpuUsage CPU使用率
     */
    private void checkCpuThreshold(double cpuUsage) {
        ConfigManager configManager = ConfigManager.INSTANCE;
        
        // Degradation fires once per crossing: reaching the threshold while already degraded does
        // nothing, so HealthManager is not notified again every round.
        if (cpuUsage >= configManager.getSystemResourceConfig().getCpuThreshold() && !cpuDegraded.get()) {
            cpuDegraded.set(true);
            LogManager.warn("systemResourceMonitor.cpuThreshold", 
                    String.format("CPU use higher: %.2f%% staring degrade", cpuUsage * 100));
            HealthManager.onSystemResourceDegradation(DecelerateReasonEnum.CPU_HIGH);
        } else if (cpuUsage <= configManager.getSystemResourceConfig().getCpuRecoverThreshold() && cpuDegraded.get()) {
            cpuDegraded.set(false);
            LogManager.info("systemResourceMonitor.cpuRecover", 
                    String.format("CPU use recovery: %.2f%% starting recovery", cpuUsage * 100));
            // 触发恢复
            HealthManager.onSystemResourceRecovery(DecelerateReasonEnum.CPU_HIGH);
        }
    }
    
    /**
     * 检查内存阈值
     */
    private void checkMemoryThreshold(double memoryUsage) {
        ConfigManager configManager = ConfigManager.INSTANCE;
        
        // Same hysteresis as the CPU check, using the memory thresholds and the reason
        // MEMORY_HIGH.
        if (memoryUsage >= configManager.getSystemResourceConfig().getMemoryThreshold() && !memoryDegraded.get()) {
            memoryDegraded.set(true);
            LogManager.warn("systemResourceMonitor.memoryThreshold", 
                    String.format("memory use higher: %.2f%% staring degrade", memoryUsage * 100));
            HealthManager.onSystemResourceDegradation(DecelerateReasonEnum.MEMORY_HIGH);
        } else if (memoryUsage <= configManager.getSystemResourceConfig().getMemoryRecoverThreshold() && memoryDegraded.get()) {
            memoryDegraded.set(false);
            LogManager.info("systemResourceMonitor.memoryRecover", 
                    String.format("memory use recovery: %.2f%% staring recovery", memoryUsage * 100));
            // 触发恢复
            HealthManager.onSystemResourceRecovery(DecelerateReasonEnum.MEMORY_HIGH);
        }
    }
    
    
    /**
     * 获取当前CPU使用率
     */
    public double getCurrentCpuUsage() {
        // The last stored sample; it is 0.0 until the first valid reading and keeps its final
        // value after stopMonitoring.
        return currentCpuUsage.get();
    }
    
    /**
     * 获取当前内存使用率
     */
    public double getCurrentMemoryUsage() {
        return currentMemoryUsage.get();
    }
    
    /**
     * 是否已降级（CPU）
     */
    public boolean isCpuDegraded() {
        // Not reset by stopMonitoring, so a stopped monitor can still report itself as degraded.
        return cpuDegraded.get();
    }
    
    /**
     * 是否已降级（内存）
     */
    public boolean isMemoryDegraded() {
        return memoryDegraded.get();
    }
    
        /**
         * 是否有任何资源降级
         */
        public boolean isAnyResourceDegraded() {
            return cpuDegraded.get() || memoryDegraded.get();
        }
    
    /**
     * 停止监控
     */
    public void stopMonitoring() {
        // Only clears the flag; running loops notice it at their next loop check after the current
        // sleep, and degraded flags and last samples stay as they were.
        monitoringStarted.set(false);
        LogManager.info("systemResourceMonitor.stopMonitoring", "停止系统资源监控");
    }
    
    /**
     * 获取容器CPU限制（核心数）
     * 支持 cgroup v1 和 cgroup v2
     * 
     * @return 容器CPU核心数限制，无限制或无法检测时返回JVM可见的CPU核数
     */
    private double getContainerCpuLimit() {
        try {
            // 尝试读取 cgroup v2
            File cgroupV2File = new File(CGROUP_V2_CPU_MAX);
            // cgroup v2 is tried first. Its single file holds "quota period", or "max period" when
            // unlimited, e.g. "50000 100000" gives 0.5 cores.
            if (cgroupV2File.exists()) {
                String content = readCgroupFile(cgroupV2File);
                if (content != null) {
                    String[] parts = content.split(" ");
                    // A "max" quota or a line with fewer than two fields moves on to the v1 files
                    // instead of returning.
                    if (parts.length >= 2 && !"max".equals(parts[0])) {
                        // A parse failure here throws into the outer catch, which skips the v1
                        // attempt and returns the processor count.
                        long quota = Long.parseLong(parts[0]);
                        long period = Long.parseLong(parts[1]);
                        if (quota > 0 && period > 0) {
                            double limit = (double) quota / period;
                            LogManager.info("systemResourceMonitor.containerCpuLimit", 
                                "Detected cgroup v2 CPU limit: " + limit + " cores");
                            return limit;
                        }
                    }
                }
            }
            
            // 尝试读取 cgroup v1
            File quotaFile = new File(CGROUP_V1_CPU_QUOTA);
            File periodFile = new File(CGROUP_V1_CPU_PERIOD);
            if (quotaFile.exists() && periodFile.exists()) {
                String quotaStr = readCgroupFile(quotaFile);
                String periodStr = readCgroupFile(periodFile);
                if (quotaStr != null && periodStr != null) {
                    // v1 writes -1 for an unlimited quota, which fails quota > 0 and falls
                    // through; e.g. 200000 over 100000 gives 2.0 cores.
                    long quota = Long.parseLong(quotaStr);
                    long period = Long.parseLong(periodStr);
                    if (quota > 0 && period > 0) {
                        double limit = (double) quota / period;
                        LogManager.info("systemResourceMonitor.containerCpuLimit", 
                            "Detected cgroup v1 CPU limit: " + limit + " cores");
                        return limit;
                    }
                }
            }
            
            // 无容器限制，使用JVM可见的CPU核数
            int hostCpuCount = Runtime.getRuntime().availableProcessors();
            // With no cgroup quota found, the visible processor count stands in as the limit,
            // which makes the core ratio in computeCpuUsage 1 at detection time.
            LogManager.info("systemResourceMonitor.containerCpuLimit", 
                "No container CPU limit detected, using host CPU count: " + hostCpuCount);
            return hostCpuCount;
            
        } catch (Exception e) {
            LogManager.warn("systemResourceMonitor.getContainerCpuLimit", 
                "Failed to read container CPU limit, fallback to host mode: " + e.getMessage());
            // 异常时也使用JVM可见的CPU核数
            return Runtime.getRuntime().availableProcessors();
        }
    }
    
    /**
     * 读取 cgroup 文件内容
     * 
     * @param file cgroup 文件
     * @return 文件内容，读取失败返回 null
     */
    private String readCgroupFile(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            // Only the first line is read and trimmed; an empty file yields null, which callers
            // treat like a missing file.
            String line = reader.readLine();
            return line != null ? line.trim() : null;
        } catch (Exception e) {
            LogManager.warn("systemResourceMonitor.readCgroupFile", 
                "Failed to read file " + file.getPath() + ": " + e.getMessage());
            return null;
        } finally {
            if (reader != null) {
                try {
                    // Closed in finally, so the reader is released on the error path too.
                    reader.close();
                } catch (Exception e) {
                    // 忽略关闭异常
                }
            }
        }
    }
    
    /**
     * 获取宿主机CPU核数
     * 优先读取 /sys/devices/system/cpu/online，其次读取 /proc/cpuinfo
     * 
     * @return 宿主机CPU核数，无法检测时返回JVM可见的CPU核数
     */
    private int getHostCpuCount() {
        try {
            // 尝试读取 /sys/devices/system/cpu/online
            File cpuOnlineFile = new File("/sys/devices/system/cpu/online");
            // The result only feeds the CPU log line; the usage calculation does not use it.
            if (cpuOnlineFile.exists()) {
                String content = readCgroupFile(cpuOnlineFile);
                if (content != null) {
                    // 格式：0-5 或 0-3,8-11 等
                    int count = parseCpuRange(content);
                    // parseCpuRange returns -1 on malformed text, so the method goes on to
                    // /proc/cpuinfo.
                    if (count > 0) {
                        LogManager.info("systemResourceMonitor.getHostCpuCount", 
                            "Detected host CPU count from /sys/devices/system/cpu/online: " + count);
                        return count;
                    }
                }
            }
            
            // 尝试读取 /proc/cpuinfo
            File cpuInfoFile = new File("/proc/cpuinfo");
            if (cpuInfoFile.exists()) {
                int count = countProcessorsInCpuInfo(cpuInfoFile);
                // countProcessorsInCpuInfo returns 0 when no line matches and -1 on a read error,
                // and both fall through to the fallback.
                if (count > 0) {
                    LogManager.info("systemResourceMonitor.getHostCpuCount", 
                        "Detected host CPU count from /proc/cpuinfo: " + count);
                    return count;
                }
            }
        } catch (Exception e) {
            LogManager.warn("systemResourceMonitor.getHostCpuCount", 
                "Failed to read host CPU count: " + e.getMessage());
        }
        
        // 兜底方案：返回JVM可见的CPU数量（可能是容器CPU限制）
        int fallbackCount = Runtime.getRuntime().availableProcessors();
        // The fallback reuses availableProcessors, so inside a container the logged host count may
        // equal the container-visible count.
        LogManager.warn("systemResourceMonitor.getHostCpuCount", 
            "Unable to detect host CPU count, using container-aware count: " + fallbackCount);
        return fallbackCount;
    }
    
    /**
     * 解析 CPU 范围字符串，如 "0-5" 或 "0-3,8-11"
     * 
     * @param content CPU 范围字符串
     * @return CPU 核数，解析失败返回 -1
     */
    private int parseCpuRange(String content) {
        try {
            int count = 0;
            // Each comma piece is either "a-b", which counts b − a + 1, or a single CPU id, which
            // counts 1: "0-3,8-11" gives 4 + 4 = 8, and "0-5,7" gives 7.
            String[] parts = content.split(",");
            for (String part : parts) {
                part = part.trim();
                if (part.contains("-")) {
                    String[] range = part.split("-");
                    // Non-numeric text, or a dangling "3-" whose split has no second element,
                    // lands in the catch and returns -1.
                    int start = Integer.parseInt(range[0].trim());
                    int end = Integer.parseInt(range[1].trim());
                    count += (end - start + 1);
                } else {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            LogManager.warn("systemResourceMonitor.parseCpuRange", 
                "Failed to parse CPU range '" + content + "': " + e.getMessage());
            return -1;
        }
    }
    
    /**
     * 从 /proc/cpuinfo 统计处理器数量
     * 
     * @param file /proc/cpuinfo 文件
     * @return 处理器数量，读取失败返回 -1
     */
    private int countProcessorsInCpuInfo(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            int count = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                // Counts each line that starts with "processor" after trimming, matching the one
                // entry per logical CPU in the usual cpuinfo layout.
                if (line.trim().startsWith("processor")) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            LogManager.warn("systemResourceMonitor.countProcessorsInCpuInfo", 
                "Failed to count processors in " + file.getPath() + ": " + e.getMessage());
            return -1;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // 忽略关闭异常
                }
            }
        }
    }
    
}
