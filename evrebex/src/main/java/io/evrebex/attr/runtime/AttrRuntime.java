package io.evrebex.attr.runtime;

import com.google.auto.service.AutoService;

import io.evrebex.extension.attr.AttrExtractorRegistry;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.spi.AgentExtension;

/**
 * SPI entrypoint for the {@code attr} slice, registered via
 * {@code @AutoService}.
 *
 * <p>Installs an {@link AttrExtractorRegistryImpl} as the global
 * {@link AttrExtractorRegistry} and owns the background
 * {@link AttrConfigService} that polls for extraction rules.
 */
@AutoService(AgentExtension.class)
public final class AttrRuntime implements AgentExtension {
    private static volatile AttrRuntime INSTANCE;

    private AttrExtractorRegistryImpl registry;
    private ExtractionRuleManager manager;
    private AttrConfigService configService;

    /** Returns the initialised instance, or null until {@link #onInit()} succeeds. */
    public static AttrRuntime instance() {
        return INSTANCE;
    }

    @Override
    public void onInit() {
        try {
            registry = new AttrExtractorRegistryImpl();
            // The global registry is installed before polling starts, so rules from the first poll
            // land in the registry callers already use.
            AttrExtractorRegistry.install(registry);
            manager = new ExtractionRuleManager(registry,
                    (name, reason) -> LogManager.warn("AttrRule",
                            "rule " + name + " skipped: " + reason));
            configService = new AttrConfigService(manager);
            configService.start();
            // This is set only after everything above succeeds. An earlier throw leaves instance()
            // null even though the registry may already be installed globally.
            INSTANCE = this;
            LogManager.info("AttrRuntime", "initialised; rule polling started");
        } catch (Throwable t) {
            LogManager.warn("AttrRuntime.onInit", t);
        }
    }

    @Override
    public void onShutdown() {
        // If onInit failed before creating the service, shutdown does nothing.
        AttrConfigService cs = configService;
        if (cs != null) {
            cs.stop();
        }
    }

    /** The installed registry. */
    public AttrExtractorRegistryImpl registry() {
        return registry;
    }

    /** The rule manager feeding the registry. */
    public ExtractionRuleManager manager() {
        return manager;
    }
}
