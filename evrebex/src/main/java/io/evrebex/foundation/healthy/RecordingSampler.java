/*
 * Decides per operation name whether a request is recorded, keeping one pair of counters per name
 * in a shared concurrent map. With a positive limit, each operation skips its first SKIP_FIRST_N
 * requests, then samples about one in five until it reaches MAX_SAMPLES. Otherwise every request
 * is recorded. The limit is read from a system property at class load and can be changed later
 * through updateCount.
 */
package io.evrebex.foundation.healthy;

import io.evrebex.inst.runtime.log.LogManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

// A recording sampler per operation with max count and skip first N.
public class RecordingSampler {
    // 不为0的话，前N次不录制
    private static final int SKIP_FIRST_N = Integer.getInteger("recording.skipFirst", 10);
    private static volatile int MAX_SAMPLES;
    private static volatile boolean SWITCH_ON;

    static {
        final int sampleCount = Integer.parseInt(System.getProperty("sp.samples.count", "-1"));
        LogManager.info("[Recording Sampler]", "MaxSample: " + sampleCount);
        SWITCH_ON = sampleCount > 0;
        MAX_SAMPLES = Math.max(0, sampleCount);
    }

    private static final ConcurrentHashMap<String, OperationState> stateMap = new ConcurrentHashMap<>();

    private static class OperationState {
        private final AtomicInteger totalRequests = new AtomicInteger(0);
        private final AtomicInteger sampledCount = new AtomicInteger(0);

        // 采样前先检查操作是否已达最大采样请求数
        // 前 SKIP_FIRST_N 次请求不采样
        // 其他情况采样概率为 20%
        boolean trySample() {
            if (sampledCount.get() >= MAX_SAMPLES) {
                return false;
            }

            // Requests are counted only below the cap; with SKIP_FIRST_N of 10, call 11 is the
            // first that may be sampled.
            long currentTotal = totalRequests.incrementAndGet();

            if (currentTotal <= SKIP_FIRST_N) {
                return false;
            }

            boolean shouldSample = !(Math.random() > 0.2);
            if (shouldSample) {
                // getAndUpdate returns the prior count and never raises it past MAX_SAMPLES, so a
                // thread that loses the race at the cap gets false.
                if (sampledCount.getAndUpdate(c -> c < MAX_SAMPLES ? c + 1 : c) >= MAX_SAMPLES) {
                    return false;
                }
                LogManager.info("[Recording Sampler]", "Sampled " + sampledCount.get() + " requests");
                return true;
            }

            return false;
        }
    }

    public static boolean shouldSample(String operation) {
        if (!SWITCH_ON) {
            return true;
        }
        return stateMap
                .computeIfAbsent(operation, k -> new OperationState())
                .trySample();
    }

    /**
     * Per-operation counts are kept, so a higher limit lets each operation continue from its
     * current tally.
     */
    public static void updateCount(int count) {
        // Zero or negative turns sampling off; a positive count turns it on.
        MAX_SAMPLES = Math.max(0, count);
        SWITCH_ON = count > 0;
        LogManager.info("[Recording Sampler]", "Change MaxSample: " + MAX_SAMPLES);
    }
}
