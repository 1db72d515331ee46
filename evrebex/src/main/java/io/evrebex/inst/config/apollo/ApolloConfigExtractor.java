package io.evrebex.inst.config.apollo;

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
 * Stores and reads back Apollo namespace values as config-file mockers, the Apollo twin of
 * {@code SpringConfigExtractor}: one record per process under a batch number, a replay keyed by
 * the batch number a replay request carries, and a restore of the real values one minute after
 * the last replay.
 */
public class ApolloConfigExtractor {
    private static final String LOG_TITLE = "sp.apollo.config";

    /**
     * Cleared by the first tryCreateExtractor: the namespaces are recorded once per process.
     */
    private static final AtomicBoolean UPDATED = new AtomicBoolean(true);

    /**
     * The batch number the recorded mockers carry as trace id, shared with the other config
     * handlers through the request attribute "configBatchNo".
     */
    private static final AtomicReference<String> RECORD_CONFIG_BATCH_NO = new AtomicReference<>(null);

    /**
     * Pending restore, cancelled when a later replay schedules a new one.
     */
    private static volatile ScheduledFuture<?> restoreFuture;

    /**
     * Returns an extractor the first time only; null afterwards.
     */
    public static ApolloConfigExtractor tryCreateExtractor() {
        if (!UPDATED.compareAndSet(true, false)) {
            return null;
        }
        // A batch number adopted from the request attribute is kept.
        if (RECORD_CONFIG_BATCH_NO.get() == null) {
            RECORD_CONFIG_BATCH_NO.set(UUID.randomUUID().toString());
        }
        return new ApolloConfigExtractor();
    }

    public static boolean needRecord() {
        return UPDATED.get();
    }

    /**
     * Adopt the batch number of the request attribute. Null or empty values are ignored.
     */
    public static void adoptConfigBatchNo(String configBatchNo) {
        if (StringUtil.isNotEmpty(configBatchNo)) {
            RECORD_CONFIG_BATCH_NO.set(configBatchNo);
        }
    }

    public static String getCurrentRecordConfigVersion() {
        return RECORD_CONFIG_BATCH_NO.get();
    }

    /**
     * Record one namespace's values: operation = namespace, trace id = batch number.
     */
    public void record(String namespace, Properties properties) {
        Mocker mocker = MockUtils.createConfigFile(namespace);
        mocker.setTraceId(RECORD_CONFIG_BATCH_NO.get());
        mocker.setRecordEnvironment(1);
        mocker.getTargetResponse().setBody(Serializer.serialize(properties));
        mocker.getTargetResponse().setType("java.util.Properties");
        MockUtils.recordMocker(mocker);
    }

    /**
     * The values recorded for the namespace under the batch number, or null.
     */
    public static Properties replay(String namespace, String configBatchNo) {
        if (MockStateUtil.enableDisableMock()) {
            LogManager.info(LOG_TITLE, "Disable mock scenario, Apollo config mock ignored");
            return null;
        }
        if (IgnoreUtils.ignoreMockResult("config", namespace)) {
            LogManager.info(LOG_TITLE, StringUtil.format("Config mock ignored for: %s", namespace));
            return null;
        }
        Mocker mocker = MockUtils.createConfigFile(namespace);
        mocker.setTraceId(configBatchNo);
        mocker.setRecordEnvironment(1);
        Object body = MockUtils.replayBody(mocker);
        LogManager.info(LOG_TITLE, StringUtil.format("Replay Apollo config: %s, batchNo: %s", namespace, configBatchNo));
        return body instanceof Properties ? (Properties) body : null;
    }

    /**
     * Schedule the restore of the real values one minute from now, cancelling a pending one, so
     * it fires one minute after the last replay.
     */
    public static void scheduleConfigRestore() {
        ScheduledFuture<?> prev = restoreFuture;
        if (prev != null) {
            prev.cancel(false);
        }
        restoreFuture = TimerService.schedule(() -> {
            try {
                ApolloConfigHelper.restoreRealConfigs();
            } catch (Throwable e) {
                LogManager.warn(LOG_TITLE, "Apollo config restore failed: " + e.getMessage());
            }
        }, 1, TimeUnit.MINUTES);
    }
}
