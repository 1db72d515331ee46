package io.evrebex.inst.config.spring;

import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.foundation.services.TimerService;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.IgnoreUtils;
import io.evrebex.inst.runtime.util.MockStateUtil;
import io.evrebex.inst.runtime.util.MockUtils;

import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Extracts and manages Spring configuration from environment.
 *
 * Two-Layer Cache:
 * - RECORD_CONFIG_BATCH_NO: batch-level cache (fallback, shared across requests)
 * - REPLAY_STATE: per-thread state (startReplay + timestamp + configBatchNo)
 *   - initialValue: new ReplayState()
 */
public class SpringConfigExtractor {
    private static final String LOG_TITLE = "sp.spring.config";
    /**
     * Only ever cleared, never set back: once tryCreateExtractor succeeds, needRecord returns
     * false for the rest of the process.
     */
    private static final AtomicBoolean UPDATED = new AtomicBoolean(true);

    /**
     * Batch-level cache (fallback). New requests fallback to batch config unless REPLAY_STATE is active.
     */
    private static final AtomicReference<String> RECORD_CONFIG_BATCH_NO = new AtomicReference<>(null);

    /**
     * Replay state for per-thread control.
     */
    private static class ReplayState {
        boolean startReplay = false;
        long replayStartTime = 0;
        String configBatchNo = null; // Per-thread config batch number
    }

    /**
     * One minute in nanoseconds (60,000,000,000). It is compared against System.nanoTime
     * differences, so wall-clock changes do not affect expiry.
     */
    private static final long ONE_MINUTE_EXPIRED_NANOS_TIME = TimeUnit.MINUTES.toNanos(1L);

    /**
     * Pending scheduled config restore, cancelled when a new one is scheduled.
     */
    private static volatile ScheduledFuture<?> restoreFuture;

    /**
     * Replay state per thread.
     * - startReplay: whether in replay mode
     * - replayStartTime: when replay started (for timeout)
     * - configBatchNo: config batch number used for replay
     */
    private static final ThreadLocal<ReplayState> REPLAY_STATE =
        ThreadLocal.withInitial(ReplayState::new);

    /**
     * Try to create extractor for current batch.
     * Sets UPDATED to false after first creation to avoid duplicate extraction.
     */
    public static SpringConfigExtractor tryCreateExtractor() {
        // compareAndSet makes creation one-shot across threads. Of any number of concurrent
        // callers, exactly one gets an extractor and the rest get null.
        if (!UPDATED.compareAndSet(true, false)) {
            return null;
        }
        // A batch number already adopted from a request attribute is kept. A random UUID is
        // generated only when none exists yet.
        if (RECORD_CONFIG_BATCH_NO.get() == null) {
            RECORD_CONFIG_BATCH_NO.set(UUID.randomUUID().toString());
        }
        return new SpringConfigExtractor();
    }

    /**
     * Adopt configBatchNo from request attribute (for thread reuse).
     * Updates AtomicReference directly (not ThreadLocal).
     * Called by postHandle.
     */
    public static void adoptConfigBatchNo(String configBatchNo) {
        // Null or empty values are ignored, so this never clears the batch number. The update is
        // process-wide and affects every thread, not just the caller.
        if (StringUtil.isNotEmpty(configBatchNo)) {
            RECORD_CONFIG_BATCH_NO.set(configBatchNo);
        }
    }

    /**
     * Record Spring configuration to mock storage via MockUtils.
     */
    public void record(String fileName, Properties properties) {
        Mocker mocker = MockUtils.createConfigFile(fileName);
        // The recorded mock is keyed by the batch number and environment 1. replay builds its
        // lookup mocker the same way, using the thread's configBatchNo.
        mocker.setTraceId(RECORD_CONFIG_BATCH_NO.get());
        mocker.setRecordEnvironment(1);
        mocker.getTargetResponse().setBody(Serializer.serialize(properties));
        mocker.getTargetResponse().setType("java.util.Properties");
        MockUtils.recordMocker(mocker);
    }

    /**
     * Check if currently in replay.
     *
     * REPLAY_STATE is a plain ThreadLocal; replay expires one minute after the last update.
     */
    public static boolean duringReplay() {
        ReplayState state = REPLAY_STATE.get();
        // Uses a nanoTime difference, which stays valid even if nanoTime wraps. Example: last
        // update at t and a check at t+61s gives false, even though startReplay is still true.
        // Expiry clears nothing.
        return state.startReplay && (System.nanoTime() - state.replayStartTime < ONE_MINUTE_EXPIRED_NANOS_TIME);
    }

    /**
     * Should we record Spring config?
     * True if not in replay AND config has been updated.
     */
    public static boolean needRecord() {
        // Always false after the first extractor is created, and false on a thread whose replay
        // has not yet expired.
        return UPDATED.get() && !duringReplay();
    }

    /**
     * Update replay state when handling a request.
     *
     * 2 scenarios:
     * 1. configBatchNo present: start replay, set timestamp, store configBatchNo in REPLAY_STATE
     *    - New version: store configBatchNo and set startReplay=true
     *    - Same version: just update timestamp to keep timeout fresh
     * 2. No configBatchNo but recordId present while replaying: clear the replay state
     *
     * @param recordId Record ID of the current context
     * @param configBatchNo Config batch number from sp_replay_prepare_dependency header (for replay mode)
     */
    public static void updateReplayState(String recordId, String configBatchNo) {
        ReplayState state = REPLAY_STATE.get();
        // equalsIgnoreCase(null) is false, so on a fresh or cleared thread the first batch number
        // is always treated as new.
        if (StringUtil.isNotEmpty(configBatchNo)) {
            // Scenario 1: sp_replay_prepare_dependency header present
            // Start replay: set timestamp and store configBatchNo
            if (!configBatchNo.equalsIgnoreCase(state.configBatchNo)) {
                // Start of new replay request (different version)
                state.startReplay = true;
                state.configBatchNo = configBatchNo;  // Override with new version
            }
            // Refreshed on every request carrying the header, so a steady stream of replay
            // requests keeps duringReplay true indefinitely.
            state.replayStartTime = System.nanoTime();
            // The replayed values are process-wide: the real ones come back one minute after the
            // last replay request.
            scheduleConfigRestore();
            LogManager.info(LOG_TITLE, StringUtil.format(
                "Spring config replay version: %s (thread: %s)",
                configBatchNo, Thread.currentThread().getName()
            ));
        } else if (StringUtil.isNotEmpty(recordId) && state.startReplay) {
            // Scenario 2: record request on a thread still marked as replaying
            state.startReplay = false;
            // With configBatchNo cleared, a later replay request with the same batch is seen as
            // new and sets startReplay again.
            state.configBatchNo = null;
            LogManager.info(LOG_TITLE, StringUtil.format(
                "Spring config replay state cleared for record request (thread: %s)",
                Thread.currentThread().getName()
            ));
        }
    }

    /**
     * Schedule Spring config restore after 1 minute, cancelling any pending restore.
     */
    private static synchronized void scheduleConfigRestore() {
        // The volatile field is read once into a local. cancel(false) does not interrupt a restore
        // that is already running. Only the most recently scheduled restore stays pending, so it
        // fires one minute after the last call.
        ScheduledFuture<?> prev = restoreFuture;
        if (prev != null) {
            prev.cancel(false);
        }
        restoreFuture = TimerService.schedule(() -> {
            try {
                LogManager.info(LOG_TITLE, "Spring config restore triggered");
                SpringConfigHelper.restoreRealConfigs();
                LogManager.info(LOG_TITLE, "Spring config restore completed, all beans refreshed");
            } catch (Throwable e) {
                LogManager.warn(LOG_TITLE, "Spring config restore failed: " + e.getMessage());
            }
        }, 1, TimeUnit.MINUTES);
    }

    /**
     * Replay Spring configuration using configBatchNo from REPLAY_STATE.
     *
     * @param fileName Config file name
     * @return Properties from mock, or null if not found
     */
    public static Properties replay(String fileName) {
        // Every early return yields null, meaning no mocked properties for this file.
        if (MockStateUtil.enableDisableMock()) {
            LogManager.info(LOG_TITLE, "Disable mock scenario, Spring config mock ignored");
            return null;
        }

        if (IgnoreUtils.ignoreMockResult("config", fileName)) {
            LogManager.info(LOG_TITLE, StringUtil.format("Config mock ignored for: %s", fileName));
            return null;
        }

        // Use configBatchNo from ReplayState (set during updateReplayState)
        ReplayState state = REPLAY_STATE.get();
        // Only configBatchNo is checked. Neither startReplay nor the one-minute expiry is
        // consulted here.
        if (state.configBatchNo == null) {
            LogManager.warn(LOG_TITLE, "No configBatchNo set for current thread: " + Thread.currentThread().getName());
            return null;
        }

        Mocker mocker = MockUtils.createConfigFile(fileName);
        mocker.setTraceId(state.configBatchNo);
        mocker.setRecordEnvironment(1);

        Object body = MockUtils.replayBody(mocker);
        LogManager.info(LOG_TITLE, StringUtil.format(
            "Replay Spring config: %s, batchNo: %s, thread: %s",
            fileName, state.configBatchNo, Thread.currentThread().getName()
        ));
        // The cast throws ClassCastException if the stored body is not a Properties.
        return body == null ? null : (Properties) body;
    }

    /**
     * Get current record batch number.
     */
    public static String getCurrentRecordConfigVersion() {
        return RECORD_CONFIG_BATCH_NO.get();
    }

    /**
     * Get current replay configBatchNo of this thread.
     */
    public static String currentReplayConfigBatchNo() {
        // Null when this thread has no replay batch.
        return REPLAY_STATE.get().configBatchNo;
    }

    /**
     * Reset replay state of the current thread.
     *
     * <p>After the reset {@link #duringReplay()} returns false.
     */
    public static void resetReplayState() {
        ReplayState state = REPLAY_STATE.get();
        state.startReplay = false;
        state.configBatchNo = null;
        // The ReplayState object stays attached to the thread, unlike cleanup.
        state.replayStartTime = 0;
    }

    /**
     * Clean up replay state for current thread.
     */
    public static void cleanup() {
        // The next REPLAY_STATE.get on this thread creates a fresh ReplayState via withInitial.
        REPLAY_STATE.remove();
    }
}
