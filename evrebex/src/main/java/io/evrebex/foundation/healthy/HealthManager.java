package io.evrebex.foundation.healthy;

import io.evrebex.foundation.config.ConfigManager;
import io.evrebex.foundation.model.DecelerateReasonEnum;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Lowers the record rate while a system resource is degraded and restores it once every reason
 * has recovered. While any reason is active the rate is the configured degradation rate. Both
 * callbacks run under the class lock, which guards the set of active reasons.
 */
public final class HealthManager {

    private static final Set<DecelerateReasonEnum> ACTIVE_REASONS = EnumSet.noneOf(DecelerateReasonEnum.class);

    private HealthManager() {
    }

    public static synchronized void onSystemResourceDegradation(DecelerateReasonEnum reason) {
        ACTIVE_REASONS.add(reason);
        ConfigManager configManager = ConfigManager.INSTANCE;
        configManager.setRecordRate(configManager.getSystemResourceConfig().getDegradationRate());
        LogManager.warn("healthManager.degrade", "reason: " + reason + ", record rate: " + configManager.getRecordRate());
    }

    public static synchronized void onSystemResourceRecovery(DecelerateReasonEnum reason) {
        ACTIVE_REASONS.remove(reason);
        if (!ACTIVE_REASONS.isEmpty()) {
            LogManager.info("healthManager.recover", "reason: " + reason + " recovered, still degraded by " + ACTIVE_REASONS);
            return;
        }
        ConfigManager configManager = ConfigManager.INSTANCE;
        configManager.setRecordRate(configManager.getFullRecordRate());
        LogManager.info("healthManager.recover", "reason: " + reason + " recovered, record rate: " + configManager.getRecordRate());
    }
}
