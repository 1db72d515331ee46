package io.evrebex.agent;

import io.evrebex.agent.bootstrap.ApiUrl;
import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.DataCollector;
import io.evrebex.agent.bootstrap.InstrumentationHolder;
import io.evrebex.agent.bootstrap.TraceContextManager;
import io.evrebex.agent.bootstrap.bot.HttpInvoker;
import io.evrebex.agent.bootstrap.bot.HttpService;
import io.evrebex.agent.bootstrap.ctx.RecordLimiter;
import io.evrebex.agent.bootstrap.util.NumberUtil;
import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.foundation.config.AppIdResolver;
import io.evrebex.foundation.config.ConfigManager;
import io.evrebex.foundation.config.PaConfigLoader;
import io.evrebex.foundation.config.SystemResourceConfig;
import io.evrebex.foundation.healthy.RecordingSampler;
import io.evrebex.foundation.healthy.SystemResourceMonitor;
import io.evrebex.foundation.model.ShutdownStats;
import io.evrebex.foundation.services.AgentReportService;
import io.evrebex.foundation.services.DataCollectorService;
import io.evrebex.inst.runtime.config.listener.ConfigListener;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.spi.AgentExtension;
import io.evrebex.inst.runtime.util.FilterStatsCollector;
import io.evrebex.inst.runtime.util.MockUtils;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The start: premain creates the agent's parts and sets them going, in order.
 */
public class EvreBexAgent {

    private static final String LOG_TITLE = "[EvreBex]start";
    private static final long SHUTDOWN_DRAIN_TIMEOUT_MS = 5_000;

    public static void premain(String args, Instrumentation inst) throws Exception {
        File agentJar = new File(EvreBexAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        InstrumentationHolder.set(inst, agentJar);

        String appId = AppIdResolver.resolve();
        System.setProperty("sp.app.id", appId);
        ApiUrl.require();
        PaConfigLoader.load(NumberUtil.toInt(System.getProperty("sp.ms.category")));
        updateConfig(appId);

        RecordLimiter.init(path -> ThreadLocalRandom.current().nextDouble() < ConfigManager.INSTANCE.getRecordRate(),
                RecordingSampler::shouldSample);
        HttpService.setInvoker(ServiceLoader.load(HttpInvoker.class, loader()).iterator().next());
        String host = localAddress();
        TraceContextManager.init(host);

        DataCollector collector = firstByOrder(ServiceLoader.load(DataCollector.class, loader()));
        collector.start();
        MockUtils.setDataCollector(collector);

        if (resourceConfig().isEnabled()) {
            SystemResourceMonitor.getInstance().startMonitoring();
        }
        AgentReportService reports = new AgentReportService(appId, host);
        reports.start(Long.getLong("sp.report.intervalSeconds", 60));

        AgentInstallerImpl installer = new AgentInstallerImpl(inst);
        installer.install();

        List<AgentExtension> extensions = new ArrayList<>();
        for (AgentExtension extension : ServiceLoader.load(AgentExtension.class, loader())) {
            extension.onInit();
            extensions.add(extension);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> shutdown(collector, reports, extensions), "sp-shutdown"));
        LogManager.info(LOG_TITLE, "agent started, appId=" + appId + ", api=" + ApiUrl.resolve());
    }

    /**
     * Config from the system properties: every "sp." key and includeServiceOperations /
     * excludeServiceOperations, with sp.during.work and sp.agent.enabled on unless set.
     */
    private static void updateConfig(String appId) {
        Map<String, String> properties = new HashMap<>();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("sp.") || key.equals("includeServiceOperations") || key.equals("excludeServiceOperations")) {
                properties.put(key, System.getProperty(key));
            }
        }
        properties.putIfAbsent("sp.during.work", "true");
        properties.putIfAbsent("sp.agent.enabled", "true");
        Set<String> excludeOperations = StringUtil.splitToSet(properties.get("excludeServiceOperations"), ',');
        Config.update(Boolean.parseBoolean(properties.get("sp.enable.debug")), appId, null, properties,
                excludeOperations, Collections.emptySet(), 0, 0, false,
                PaConfigLoader.getUrls(), PaConfigLoader.getServices(), false);

        Config config = Config.get();
        for (ConfigListener listener : ServiceLoader.load(ConfigListener.class, loader())) {
            listener.load(config);
        }
        FilterStatsCollector.updateFilterRules(config.getBlockUrls(), config.getWhiteServiceCodes(),
                excludeOperations, config.getIncludeServiceOperations());
    }

    /**
     * The resource monitor's settings: sp.resource.enabled, sp.resource.intervalSeconds and the
     * thresholds sp.resource.cpuThreshold / sp.resource.memoryThreshold (fractions of 1).
     */
    private static SystemResourceConfig resourceConfig() {
        SystemResourceConfig config = ConfigManager.INSTANCE.getSystemResourceConfig();
        config.setEnabled(!"false".equalsIgnoreCase(System.getProperty("sp.resource.enabled")));
        config.setMonitorIntervalSeconds(Long.getLong("sp.resource.intervalSeconds", config.getMonitorIntervalSeconds()));
        config.setCpuThreshold(Double.parseDouble(System.getProperty("sp.resource.cpuThreshold",
                String.valueOf(config.getCpuThreshold()))));
        config.setMemoryThreshold(Double.parseDouble(System.getProperty("sp.resource.memoryThreshold",
                String.valueOf(config.getMemoryThreshold()))));
        return config;
    }

    private static void shutdown(DataCollector collector, AgentReportService reports, List<AgentExtension> extensions) {
        ShutdownStats stats = collector instanceof DataCollectorService
                ? ((DataCollectorService) collector).shutdown(SHUTDOWN_DRAIN_TIMEOUT_MS) : ShutdownStats.disabled();
        LogManager.info(LOG_TITLE, "shutdown drain: " + stats.getReason() + ", drained " + stats.getDrained());
        reports.shutdown(stats);
        for (AgentExtension extension : extensions) {
            extension.onShutdown();
        }
    }

    private static DataCollector firstByOrder(Iterable<DataCollector> collectors) {
        List<DataCollector> list = new ArrayList<>();
        collectors.forEach(list::add);
        list.sort(Comparator.comparingInt(DataCollector::order));
        return list.get(0);
    }

    private static String localAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    static ClassLoader loader() {
        return EvreBexAgent.class.getClassLoader();
    }
}
