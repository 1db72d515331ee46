package io.evrebex.inst.config.nacos;

import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.MockUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Helper for capturing Nacos configuration data during recording and replaying it during replay.
 *
 * <h3>Recording (all-config snapshot)</h3>
 * Observed Nacos configs are buffered in {@link #RECORDED_CONFIGS} by
 * {@link #captureConfig(String, String, String)}. {@link #recordAllConfigs()} persists every
 * buffered entry under a single shared batch number used as traceId, then stores a
 * configuration-file mocker holding the list of captured keys alongside.
 *
 * <h3>Replay</h3>
 * The captured-key list ({@link #CAPTURED_LIST_OP}) is looked up once per request and used as an
 * allowlist; each allowed config is then replayed through its own {@code nacos:<group>/<dataId>}
 * mocker.
 */
public class NacosConfigHelper {
    private static final String LOG_TITLE = "sp.nacos.config";

    /**
     * Config-file key reserved for the list of Nacos keys that were captured in a batch.
     */
    public static final String CAPTURED_LIST_OP = "nacos:_sp_captured_dataids";

    /**
     * Process-level config batch number. Once set, it persists for the lifetime of the process.
     * All recordAllConfigs() calls share the same batchNo so they appear as one logical group.
     */
    private static final AtomicReference<String> RECORD_CONFIG_BATCH_NO = new AtomicReference<>(null);

    /**
     * Guard against multiple threads racing on recordAllConfigs().
     */
    private static final AtomicBoolean RECORDED = new AtomicBoolean(false);

    /**
     * Per-request carrier for the replay-time batchNo. Stored as a context attachment.
     */
    private static final String REPLAY_BATCH_NO_ATTACHMENT = "sp.nacos.replayBatchNo";

    /**
     * Per-request memoization of the captured Nacos key allowlist for replay. Populated on first
     * read inside a request and reused thereafter.
     */
    private static final String CAPTURED_KEYS_ATTACHMENT = "sp.nacos.capturedKeys";

    /**
     * Sentinel for negative replay results ("no captured list recorded"). Held in the per-request
     * attachment so subsequent reads skip the lookup; callers see it as an empty set.
     */
    private static final Set<String> NEGATIVE_ALLOWLIST_SENTINEL = java.util.Collections.emptySet();

    // ==================== Recording API ====================

    /**
     * Process-level cache of observed Nacos configs. Keyed by {@code group/dataId}; valued by a
     * {@code Properties} holding the raw config text under {@code content}.
     */
    private static final ConcurrentHashMap<String, Properties> RECORDED_CONFIGS = new ConcurrentHashMap<>();

    /**
     * Capture one Nacos config snapshot. Adds it to {@link #RECORDED_CONFIGS} and resets the
     * {@link #RECORDED} flag so the next {@link #recordAllConfigs()} flush persists the new entry.
     *
     * <p>If the entry is already present and unchanged the flag is left as is, so repeat captures
     * of the same key do not re-trigger a flush.
     */
    public static void captureConfig(String dataId, String group, String content) {
        // Null and empty content are both stored as "", so they compare equal here and replay
        // returns "" for either.
        String key = buildKey(dataId, group);
        Properties props = new Properties();
        props.setProperty("content", content != null ? content : "");
        // put runs before the comparison so a changed entry always replaces the old one.
        // Properties compares by its key/value contents, so recapturing identical text leaves
        // RECORDED set and causes no new flush.
        Properties existing = RECORDED_CONFIGS.put(key, props);
        // Only unset the RECORDED flag if this is a NEW or CHANGED entry.
        if (existing == null || !existing.equals(props)) {
            RECORDED.set(false);
        }
        LogManager.info(LOG_TITLE, "Captured Nacos config snapshot: " + key);
    }

    /**
     * Persist every buffered Nacos config snapshot as individual mockers sharing the batchNo as
     * traceId, plus a configuration-file mocker for the captured key list itself.
     *
     * <p>The {@link #RECORDED} flag makes subsequent calls no-ops until fresh entries arrive via
     * {@link #captureConfig}.
     */
    public static void recordAllConfigs() {
        if (!ContextManager.needRecord()) {
            return;
        }
        // In an application with the Nacos client the batchNo exists before anything is
        // captured: the handler puts it on the request and the other config handlers of that
        // request adopt it, so all of them record under one batchNo whatever their order.
        if (RECORD_CONFIG_BATCH_NO.get() == null && nacosPresent()) {
            RECORD_CONFIG_BATCH_NO.compareAndSet(null, UUID.randomUUID().toString());
        }
        if (RECORDED_CONFIGS.isEmpty()) {
            // No Nacos config snapshots registered yet; leave the RECORDED flag untouched so the
            // next captureConfig call re-arms us.
            return;
        }
        // The flag is claimed before the loop. A captureConfig that arrives mid-flush clears it
        // again and triggers one more flush. An entry that throws below is not retried until some
        // capture clears the flag.
        if (!RECORDED.compareAndSet(false, true)) {
            // Another thread has already flushed this batch.
            return;
        }
        // The batchNo is created lazily once, unless adoptConfigBatchNo already set one. Every
        // later flush reuses it, so all snapshots and key lists share one traceId.
        if (RECORD_CONFIG_BATCH_NO.get() == null) {
            RECORD_CONFIG_BATCH_NO.compareAndSet(null, UUID.randomUUID().toString());
        }
        String batchNo = RECORD_CONFIG_BATCH_NO.get();
        // Holds only keys whose mocker was recorded without throwing. The list mocker therefore
        // never names a key that failed to record.
        Set<String> successKeys = new java.util.HashSet<>();
        // Iteration over the ConcurrentHashMap is weakly consistent, so an entry captured during
        // the flush may or may not be included.
        for (Map.Entry<String, Properties> entry : RECORDED_CONFIGS.entrySet()) {
            try {
                Mocker mocker = MockUtils.createConfigFile("nacos:" + entry.getKey());
                mocker.setTraceId(batchNo);
                mocker.setRecordEnvironment(1);
                mocker.getTargetResponse().setBody(Serializer.serialize(entry.getValue()));
                mocker.getTargetResponse().setType("java.util.Properties");
                MockUtils.recordMocker(mocker);
                successKeys.add(entry.getKey());
            } catch (Throwable e) {
                LogManager.warn(LOG_TITLE, "recordAllConfigs entry error for " + entry.getKey() + ": " + e.getMessage());
            }
        }
        if (!successKeys.isEmpty()) {
            LogManager.info(LOG_TITLE, "Recorded " + successKeys.size() + " Nacos config(s) under batchNo=" + batchNo);
        }
        // Emit a configuration-file mocker holding the successfully recorded keys; replay reads it
        // back as the allowlist (see replayCapturedKeys).
        if (!successKeys.isEmpty()) {
            try {
                Mocker listMocker = MockUtils.createConfigFile(CAPTURED_LIST_OP);
                listMocker.setTraceId(batchNo);
                listMocker.setRecordEnvironment(1);
                // Send as a single comma-separated string body.
                StringBuilder sb = new StringBuilder();
                for (String key : successKeys) {
                    if (sb.length() > 0) sb.append(',');
                    sb.append(key);
                }
                listMocker.getTargetResponse().setBody(Serializer.serialize(sb.toString()));
                listMocker.getTargetResponse().setType("java.lang.String");
                MockUtils.recordMocker(listMocker);
            } catch (Throwable e) {
                LogManager.warn(LOG_TITLE, "recordCapturedList error: " + e.getMessage());
            }
        }
    }

    // ==================== Replay API ====================

    /**
     * Look up a recorded Nacos config for the given Data ID and group.
     * Returns the config content (raw string), or null if not found or not in the captured list.
     */
    public static String replayConfig(String dataId, String group) {
        String key = buildKey(dataId, group);
        // Only keys present in the recorded captured list are replayed.
        Set<String> allowlist = replayCapturedKeys();
        // An empty allowlist rejects every key, so nothing is replayed.
        if (allowlist == null || allowlist.isEmpty() || !allowlist.contains(key)) {
            return null;
        }
        String batchNo = getReplayBatchNo();
        Mocker mocker = MockUtils.createConfigFile("nacos:" + key);
        if (mocker == null) {
            return null;
        }
        // The traceId is overridden only when setReplayBatchNo stored a batchNo on this request.
        if (batchNo != null) {
            mocker.setTraceId(batchNo);
        }
        mocker.setRecordEnvironment(1);
        Object body = MockUtils.replayBody(mocker);
        // Any other body, including null when nothing was recorded, yields null.
        if (body instanceof Properties) {
            return ((Properties) body).getProperty("content");
        }
        return null;
    }

    /**
     * Replay-time allowlist of captured Nacos keys. Looked up via {@link #CAPTURED_LIST_OP};
     * resolved at most once per request and cached as a context attachment.
     */
    @SuppressWarnings("unchecked")
    public static Set<String> replayCapturedKeys() {
        // Negative results are cached as NEGATIVE_ALLOWLIST_SENTINEL rather than null.
        SpContext ctx = ContextManager.currentContext();
        if (ctx != null) {
            Object cached = ctx.getAttachment(CAPTURED_KEYS_ATTACHMENT);
            // The sentinel is also a Set, so cached negative results return here without a second
            // lookup. With no current context nothing is cached, and every call looks the list up
            // again.
            if (cached instanceof Set) {
                Set<String> cachedKeys = (Set<String>) cached;
                return cachedKeys;
            }
        }

        // The result is cached for the whole request. setReplayBatchNo must run before the first
        // call, or the allowlist stays resolved without the batchNo.
        Set<String> resolved = doReplayCapturedKeys();
        if (ctx != null) {
            ctx.setAttachment(CAPTURED_KEYS_ATTACHMENT, resolved);
        }
        return resolved;
    }

    private static Set<String> doReplayCapturedKeys() {
        String batchNo = getReplayBatchNo();
        Mocker mocker = MockUtils.createConfigFile(CAPTURED_LIST_OP);
        if (mocker == null) {
            // Nothing to look up: return the negative-cache sentinel.
            return NEGATIVE_ALLOWLIST_SENTINEL;
        }
        if (batchNo != null) {
            mocker.setTraceId(batchNo);
        }
        mocker.setRecordEnvironment(1);
        Object body = MockUtils.replayBody(mocker);
        if (body instanceof String) {
            String csv = (String) body;
            if (csv.isEmpty()) {
                return NEGATIVE_ALLOWLIST_SENTINEL;
            }
            Set<String> keys = new java.util.HashSet<>();
            // "g1/a.yaml, ,g2/b.yaml" gives {"g1/a.yaml", "g2/b.yaml"}; blank parts are dropped.
            for (String k : csv.split(",")) {
                String trimmed = k.trim();
                if (!trimmed.isEmpty()) keys.add(trimmed);
            }
            return keys.isEmpty() ? NEGATIVE_ALLOWLIST_SENTINEL : keys;
        }
        return NEGATIVE_ALLOWLIST_SENTINEL;
    }

    // ==================== Helpers ====================

    /** Whether the application carries the Nacos client. */
    private static boolean nacosPresent() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            Class.forName("com.alibaba.nacos.api.config.ConfigService", false,
                    cl != null ? cl : NacosConfigHelper.class.getClassLoader());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    static String buildKey(String dataId, String group) {
        // A null or empty group maps to DEFAULT_GROUP, e.g. (app.yaml, null) becomes
        // "DEFAULT_GROUP/app.yaml". The rebinder builds the same key inline and must stay in this
        // format.
        return (group != null && !group.isEmpty() ? group : "DEFAULT_GROUP") + "/" + dataId;
    }

    // ==================== Record-batch identity helpers ====================

    /** Adopt an externally-supplied batchNo. No-op if null/empty. */
    public static void adoptConfigBatchNo(String batchNo) {
        if (batchNo != null && !batchNo.isEmpty()) {
            // This overrides any batchNo already in use, so later flushes record under the adopted
            // one.
            RECORD_CONFIG_BATCH_NO.set(batchNo);
        }
    }

    /** Returns the batchNo assigned to the current config-record batch, or null if none was set. */
    public static String getCurrentRecordConfigVersion() {
        return RECORD_CONFIG_BATCH_NO.get();
    }

    // ==================== Replay batchNo carrier ====================

    /**
     * Stash the replay batchNo on the current context; read back via {@link #getReplayBatchNo()}.
     * No-op if null/empty or if there is no current context.
     */
    public static void setReplayBatchNo(String batchNo) {
        // Without a current context the value is dropped and replay runs with no batchNo.
        if (batchNo != null && !batchNo.isEmpty()) {
            SpContext ctx = ContextManager.currentContext();
            if (ctx != null) {
                ctx.setAttachment(REPLAY_BATCH_NO_ATTACHMENT, batchNo);
            }
        }
    }

    private static String getReplayBatchNo() {
        SpContext ctx = ContextManager.currentContext();
        if (ctx == null) {
            return null;
        }
        Object val = ctx.getAttachment(REPLAY_BATCH_NO_ATTACHMENT);
        return (val instanceof String) ? (String) val : null;
    }
}
