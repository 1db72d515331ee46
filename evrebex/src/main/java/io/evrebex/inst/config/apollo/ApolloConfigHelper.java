package io.evrebex.inst.config.apollo;

import io.evrebex.inst.config.core.PropertySourceInjector;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * Apollo configuration record and replay, modelled on {@code SpringConfigHelper}.
 *
 * <h3>Record</h3>
 * {@link #recordAllConfigs()} reads every Apollo namespace from the Spring Environment
 * ({@link ApolloSpringConfigHelper#getAllConfigsFromSpring()}) and records one mocker per
 * namespace, once per process.
 *
 * <h3>Replay</h3>
 * {@link #replayConfigs(Supplier, Supplier)} reads the recorded namespaces of the batch number the
 * request carries, puts them ahead of every other source as one MapPropertySource, and refreshes
 * the {@code @Value} fields and {@code @ConfigurationProperties} beans. The real values come back
 * one minute after the last replay ({@link #restoreRealConfigs()}).
 */
public class ApolloConfigHelper {

    private static final String LOG_TITLE = "sp.apollo.config";

    /**
     * Holds "Apollo", so SpringConfigHelper's snapshot skips it like the Apollo sources.
     */
    private static final String REPLAY_PROPERTY_SOURCE_NAME = "sp-replay-ApolloConfig";

    public static void recordAllConfigs() {
        // A replay request records nothing.
        if (!ContextManager.needRecord() || !ApolloConfigExtractor.needRecord()) {
            return;
        }
        // Read before the one-shot extractor is taken, so an empty read leaves recording armed.
        Map<String, Properties> configs = ApolloSpringConfigHelper.getAllConfigsFromSpring();
        if (configs.isEmpty()) {
            return;
        }
        ApolloConfigExtractor extractor = ApolloConfigExtractor.tryCreateExtractor();
        if (extractor == null) {
            return;
        }
        for (Map.Entry<String, Properties> entry : configs.entrySet()) {
            try {
                extractor.record(entry.getKey(), entry.getValue());
            } catch (Throwable e) {
                LogManager.warn(LOG_TITLE, "Error recording namespace " + entry.getKey() + ": " + e.getMessage());
            }
        }
        LogManager.info(LOG_TITLE, "Recorded " + configs.size() + " Apollo namespace(s)");
    }

    public static void replayConfigs(Supplier<String> recordIdSupplier, Supplier<String> versionSupplier) {
        String recordId = recordIdSupplier.get();
        if (recordId == null || recordId.isEmpty()) {
            return;
        }
        String configVersion = versionSupplier.get();
        if (configVersion == null || configVersion.isEmpty()) {
            return;
        }
        try {
            // The namespaces the application reads now are the ones looked up.
            Map<String, Object> replayed = new HashMap<>();
            for (String namespace : ApolloSpringConfigHelper.getAllConfigsFromSpring().keySet()) {
                Properties recorded = ApolloConfigExtractor.replay(namespace, configVersion);
                if (recorded == null) {
                    continue;
                }
                for (String key : recorded.stringPropertyNames()) {
                    replayed.putIfAbsent(key, recorded.getProperty(key));
                }
            }
            if (replayed.isEmpty()) {
                LogManager.info(LOG_TITLE, "No recorded Apollo config found for replay");
                return;
            }
            PropertySourceInjector.inject(ApolloSpringConfigHelper.getEnvironment(), REPLAY_PROPERTY_SOURCE_NAME, replayed);
            refreshBeans();
            ApolloConfigExtractor.scheduleConfigRestore();
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Error replaying Apollo configs: " + e.getMessage());
        }
    }

    /**
     * Remove the replay source and refresh the beans with the real values.
     */
    static void restoreRealConfigs() {
        PropertySourceInjector.remove(ApolloSpringConfigHelper.getEnvironment(), REPLAY_PROPERTY_SOURCE_NAME);
        refreshBeans();
        LogManager.info(LOG_TITLE, "Apollo config restored");
    }

    private static void refreshBeans() {
        ApolloValueAnnotationRefresher.refreshAll();
        ApolloConfigurationPropertiesHelper.rebindAll();
    }
}
