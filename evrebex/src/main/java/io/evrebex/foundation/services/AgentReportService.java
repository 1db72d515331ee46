package io.evrebex.foundation.services;

import io.evrebex.agent.bootstrap.ApiUrl;
import io.evrebex.foundation.config.ConfigManager;
import io.evrebex.foundation.healthy.SystemResourceMonitor;
import io.evrebex.foundation.model.AgentStatusRequest;
import io.evrebex.foundation.model.DecelerateReasonEnum;
import io.evrebex.foundation.model.HttpClientResponse;
import io.evrebex.foundation.model.ShutdownStats;
import io.evrebex.foundation.util.httpclient.BotReplayHttpClientUtil;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.FilterStatsCollector;
import io.evrebex.inst.runtime.util.drop.DropSnapshot;
import io.evrebex.inst.runtime.util.drop.DropTracker;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Sends the agent's reports to SP, each period on the {@link TimerService} and once more, the last, at shutdown:
 * the status ({@code POST /api/agent/status}, an {@link AgentStatusRequest} as JSON: record rate,
 * decelerate code, health state, filter stats and rules, and at shutdown the {@link ShutdownStats}),
 * and what {@link DropTracker} drained ({@code POST /api/agent/drops} with the stats JSON,
 * {@code POST /api/agent/drops/details} with the details JSON; nothing when the window was empty).
 */
public class AgentReportService {

    private static final String LOG_TITLE = "[EvreBex]report";
    private static final long SEND_TIMEOUT_MS = 5_000;

    private final String appId;
    private final String host;
    private ScheduledFuture<?> periodic;

    public AgentReportService(String appId, String host) {
        this.appId = appId;
        this.host = host;
    }

    public synchronized void start(long periodSeconds) {
        periodic = TimerService.scheduleAtFixedRate(() -> {
            synchronized (this) {
                if (periodic.isCancelled()) {
                    return;
                }
                try {
                    sendDrops();
                    send("/api/agent/status", Serializer.serialize(status("RUNNING")));
                } catch (Throwable t) {
                    LogManager.warn(LOG_TITLE, "report failed", t);
                }
            }
        }, periodSeconds, periodSeconds, TimeUnit.SECONDS);
    }

    /**
     * Stops the periodic report (one under way ends first), then sends the last drops and the status with the
     * shutdown stats from the calling thread.
     */
    public synchronized void shutdown(ShutdownStats stats) {
        periodic.cancel(false);
        sendDrops();
        AgentStatusRequest request = status("SHUTDOWN");
        request.setShutdownDrained(stats.getDrained());
        request.setShutdownFailed(stats.getFailed());
        request.setShutdownBufferRemaining(stats.getBufferRemaining());
        request.setShutdownElapsedMs(stats.getElapsedMs());
        request.setShutdownTimeoutMs(stats.getTimeoutMs());
        request.setShutdownReason(stats.getReason());
        request.setShutdownTimestamp(stats.getStartTimeEpochMs());
        send("/api/agent/status", Serializer.serialize(request));
    }

    /**
     * healthState is 1 while a resource is degraded, else 0; the decelerate code is the degraded
     * resource's (CPU first), else 0.
     */
    private AgentStatusRequest status(String agentStatus) {
        SystemResourceMonitor monitor = SystemResourceMonitor.getInstance();
        AgentStatusRequest request = new AgentStatusRequest(appId, host, agentStatus);
        request.setCurrentRate(String.valueOf(ConfigManager.INSTANCE.getRecordRate()));
        request.setDecelerateCode(monitor.isCpuDegraded() ? DecelerateReasonEnum.CPU_HIGH.getCode()
                : monitor.isMemoryDegraded() ? DecelerateReasonEnum.MEMORY_HIGH.getCode() : 0);
        request.setHealthState(monitor.isAnyResourceDegraded() ? 1 : 0);
        request.setFilterStats(FilterStatsCollector.snapshotStats());
        request.setFilterRules(FilterStatsCollector.getActiveFilterRules());
        return request;
    }

    private void sendDrops() {
        DropSnapshot snapshot = DropTracker.drain();
        String stats = snapshot.toStatsJson();
        if (stats != null) {
            send("/api/agent/drops", stats);
        }
        String details = snapshot.toDetailsJson();
        if (details != null) {
            send("/api/agent/drops/details", details);
        }
    }

    private void send(String path, String json) {
        try {
            HttpClientResponse response = BotReplayHttpClientUtil.postAsyncWithJson(ApiUrl.url(path), json, null)
                    .get(SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (response == null) {
                LogManager.warn(LOG_TITLE, path + " not accepted");
            }
        } catch (Exception e) {
            LogManager.warn(LOG_TITLE, path + " failed", e);
        }
    }
}
