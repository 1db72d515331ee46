package io.evrebex.agent.bootstrap.model;

import java.util.Map;

/**
 * The mocker bean the agent records, saves and replays.
 */
public class SpMocker implements Mocker {
    private MockCategoryType categoryType;
    private String appId;
    private String traceId;
    private String replayId;
    private String spanId;
    private String parentSpanId;
    private String spanKind;
    private String operationName;
    private int recordEnvironment;
    private String recordVersion;
    private long creationTime;
    private long startTimeUnixNano;
    private long endTimeUnixNano;
    private boolean needMerge;
    private Map<String, String> tags;
    private Target targetRequest;
    private Target targetResponse;

    public SpMocker() {
    }

    public SpMocker(MockCategoryType categoryType) {
        this.categoryType = categoryType;
    }

    @Override
    public MockCategoryType getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(MockCategoryType categoryType) {
        this.categoryType = categoryType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public String getTraceId() {
        return traceId;
    }

    @Override
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    @Override
    public String getReplayId() {
        return replayId;
    }

    @Override
    public void setReplayId(String replayId) {
        this.replayId = replayId;
    }

    @Override
    public String getSpanId() {
        return spanId;
    }

    @Override
    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    @Override
    public String getParentSpanId() {
        return parentSpanId;
    }

    @Override
    public void setParentSpanId(String parentSpanId) {
        this.parentSpanId = parentSpanId;
    }

    public String getSpanKind() {
        return spanKind;
    }

    public void setSpanKind(String spanKind) {
        this.spanKind = spanKind;
    }

    @Override
    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public int getRecordEnvironment() {
        return recordEnvironment;
    }

    @Override
    public void setRecordEnvironment(int recordEnvironment) {
        this.recordEnvironment = recordEnvironment;
    }

    public String getRecordVersion() {
        return recordVersion;
    }

    public void setRecordVersion(String recordVersion) {
        this.recordVersion = recordVersion;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getStartTimeUnixNano() {
        return startTimeUnixNano;
    }

    @Override
    public void setStartTimeUnixNano(long startTimeUnixNano) {
        this.startTimeUnixNano = startTimeUnixNano;
    }

    public long getEndTimeUnixNano() {
        return endTimeUnixNano;
    }

    @Override
    public void setEndTimeUnixNano(long endTimeUnixNano) {
        this.endTimeUnixNano = endTimeUnixNano;
    }

    public boolean isNeedMerge() {
        return needMerge;
    }

    @Override
    public void setNeedMerge(boolean needMerge) {
        this.needMerge = needMerge;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    @Override
    public Target getTargetRequest() {
        return targetRequest;
    }

    public void setTargetRequest(Target targetRequest) {
        this.targetRequest = targetRequest;
    }

    @Override
    public Target getTargetResponse() {
        return targetResponse;
    }

    public void setTargetResponse(Target targetResponse) {
        this.targetResponse = targetResponse;
    }
}
