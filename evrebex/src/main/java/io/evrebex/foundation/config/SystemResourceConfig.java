/*
 * Plain mutable holder of resource-monitoring settings. Defaults are CPU and memory thresholds of
 * 0.7, recover thresholds of 0.3, a 30-second interval, enabled set to true and a degradation rate
 * of 0.1. Setters store values unchanged, so nothing here keeps recover thresholds below the
 * others or values within 0 to 1.
 */
package io.evrebex.foundation.config;

public class SystemResourceConfig {

    private double cpuThreshold = 0.7;

    private double memoryThreshold = 0.7;

    private double cpuRecoverThreshold = 0.3;

    private double memoryRecoverThreshold = 0.3;

    private long monitorIntervalSeconds = 30;

    private boolean enabled = true;

    private double degradationRate = 0.1;

    /**
     * Leaves every field at its declared default, so a new instance is usable without any setter
     * calls.
     */
    public SystemResourceConfig() {
    }

    public double getCpuThreshold() {
        return cpuThreshold;
    }

    /**
     * No validation: negative values, NaN or values above 1 are stored as given.
     */
    public void setCpuThreshold(double cpuThreshold) {
        this.cpuThreshold = cpuThreshold;
    }

    public double getMemoryThreshold() {
        return memoryThreshold;
    }

    public void setMemoryThreshold(double memoryThreshold) {
        this.memoryThreshold = memoryThreshold;
    }

    public double getCpuRecoverThreshold() {
        return cpuRecoverThreshold;
    }

    public void setCpuRecoverThreshold(double cpuRecoverThreshold) {
        this.cpuRecoverThreshold = cpuRecoverThreshold;
    }

    public double getMemoryRecoverThreshold() {
        return memoryRecoverThreshold;
    }

    public void setMemoryRecoverThreshold(double memoryRecoverThreshold) {
        this.memoryRecoverThreshold = memoryRecoverThreshold;
    }

    public long getMonitorIntervalSeconds() {
        return monitorIntervalSeconds;
    }

    /**
     * Zero or negative intervals are accepted here too.
     */
    public void setMonitorIntervalSeconds(long monitorIntervalSeconds) {
        this.monitorIntervalSeconds = monitorIntervalSeconds;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public double getDegradationRate() {
        return degradationRate;
    }

    public void setDegradationRate(double degradationRate) {
        this.degradationRate = degradationRate;
    }
}
