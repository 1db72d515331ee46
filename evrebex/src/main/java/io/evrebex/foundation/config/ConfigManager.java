package io.evrebex.foundation.config;

/**
 * Holds the resource-monitoring settings and the current record rate, the fraction of requests
 * (0 to 1) that may be recorded. The rate starts at 1 and is lowered and restored by
 * {@link io.evrebex.foundation.healthy.HealthManager}.
 */
public class ConfigManager {

    public static final ConfigManager INSTANCE = new ConfigManager();

    private static final double FULL_RECORD_RATE = 1.0;

    private final SystemResourceConfig systemResourceConfig = new SystemResourceConfig();

    private volatile double recordRate = FULL_RECORD_RATE;

    private ConfigManager() {
    }

    public SystemResourceConfig getSystemResourceConfig() {
        return systemResourceConfig;
    }

    public double getRecordRate() {
        return recordRate;
    }

    public void setRecordRate(double recordRate) {
        this.recordRate = recordRate;
    }

    public double getFullRecordRate() {
        return FULL_RECORD_RATE;
    }
}
