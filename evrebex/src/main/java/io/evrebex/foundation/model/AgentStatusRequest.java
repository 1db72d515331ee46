/*
 * Mutable, Serializable carrier for an agent's status report: app id, host, status string, current
 * rate, two int codes, per-key filter snapshots, a filter-rule snapshot and a group of shutdown
 * figures. Every field is set through a setter or, for the first three, the constructor. Nothing
 * is derived or validated, so each getter returns exactly what was last stored, which is null for
 * an unset object field and 0 for an unset int.
 */
package io.evrebex.foundation.model;

import io.evrebex.inst.runtime.util.FilterRecord;
import io.evrebex.inst.runtime.util.FilterStatsCollector;

import java.io.Serializable;
import java.util.Map;

public class AgentStatusRequest implements Serializable {
    private String appId;
    private String host; // 对应字段名为 host
    private String agentStatus; // 对应字段名为 agentStatus
    private String currentRate;
    /**
     * decelerateCode and healthState are primitive ints, so an unset value reads as 0 and cannot
     * be told apart from an explicit 0.
     */
    private int decelerateCode;
    private int healthState;
    /**
     * The map is kept by reference, so later changes to the caller's map also show up in this
     * object.
     */
    private Map<String, FilterRecord.FilterRecordSnapshot> filterStats;
    /** 上报时刻 Filter 规则快照。 */
    private FilterStatsCollector.FilterRulesSnapshot filterRules;

    // ---- Graceful shutdown stats ----
    private Integer shutdownDrained;
    /**
     * The shutdown fields use boxed types so that null can mean no shutdown figure was set, unlike
     * the int codes above. They hold the same kinds of values as ShutdownStats, but nothing in
     * this class copies them from one.
     */
    private Integer shutdownFailed;
    private Integer shutdownBufferRemaining;
    private Long shutdownElapsedMs;
    private Long shutdownTimeoutMs;
    private String shutdownReason;
    private Long shutdownTimestamp;

    /**
     * Leaves every field null or 0, for code that fills the object through setters.
     */
    public AgentStatusRequest() {
    }

    /**
     * The ip argument is stored as host, and every field other than appId, host and agentStatus
     * stays null or 0.
     */
    public AgentStatusRequest(String appId, String ip, String agentStatus) {
        this.appId = appId;
        this.host = ip;
        this.agentStatus = agentStatus;
    }

    // Getters and Setters
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getAgentStatus() {
        return agentStatus;
    }

    public void setAgentStatus(String agentStatus) {
        this.agentStatus = agentStatus;
    }

    public String getCurrentRate() {
        return currentRate;
    }

    public void setCurrentRate(String currentRate) {
        this.currentRate = currentRate;
    }

    public int getDecelerateCode() {
        return decelerateCode;
    }

    public void setDecelerateCode(int decelerateCode) {
        this.decelerateCode = decelerateCode;
    }

    public int getHealthState() {
        return healthState;
    }

    public void setHealthState(int healthState) {
        this.healthState = healthState;
    }

    public Map<String, FilterRecord.FilterRecordSnapshot> getFilterStats() {
        return filterStats;
    }

    /**
     * Stores the given map itself, not a copy.
     */
    public void setFilterStats(Map<String, FilterRecord.FilterRecordSnapshot> filterStats) {
        this.filterStats = filterStats;
    }

    public FilterStatsCollector.FilterRulesSnapshot getFilterRules() {
        return filterRules;
    }

    public void setFilterRules(FilterStatsCollector.FilterRulesSnapshot filterRules) {
        this.filterRules = filterRules;
    }

    public Integer getShutdownDrained() {
        return shutdownDrained;
    }

    public void setShutdownDrained(Integer shutdownDrained) {
        this.shutdownDrained = shutdownDrained;
    }

    public Integer getShutdownFailed() {
        return shutdownFailed;
    }

    public void setShutdownFailed(Integer shutdownFailed) {
        this.shutdownFailed = shutdownFailed;
    }

    public Integer getShutdownBufferRemaining() {
        return shutdownBufferRemaining;
    }

    public void setShutdownBufferRemaining(Integer shutdownBufferRemaining) {
        this.shutdownBufferRemaining = shutdownBufferRemaining;
    }

    public Long getShutdownElapsedMs() {
        return shutdownElapsedMs;
    }

    public void setShutdownElapsedMs(Long shutdownElapsedMs) {
        this.shutdownElapsedMs = shutdownElapsedMs;
    }

    public Long getShutdownTimeoutMs() {
        return shutdownTimeoutMs;
    }

    public void setShutdownTimeoutMs(Long shutdownTimeoutMs) {
        this.shutdownTimeoutMs = shutdownTimeoutMs;
    }

    public String getShutdownReason() {
        return shutdownReason;
    }

    public void setShutdownReason(String shutdownReason) {
        this.shutdownReason = shutdownReason;
    }

    public Long getShutdownTimestamp() {
        return shutdownTimestamp;
    }

    public void setShutdownTimestamp(Long shutdownTimestamp) {
        this.shutdownTimestamp = shutdownTimestamp;
    }
}
