package io.evrebex.inst.runtime.context;

import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.runtime.diagnostics.CallSiteRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The state of one case (one entry request) being recorded or replayed: its ids, its mode,
 * attachments set by the entry and read by the dependencies, and the mockers waiting to be saved
 * together.
 */
public class SpContext {

    private static final String MODE_RECORD = "record";

    private static final String MODE_REPLAY = "replay";

    /**
     * Bound of the merge queue; a mocker that finds it full is dropped.
     */
    private static final int MERGE_QUEUE_CAPACITY = 2048;

    /**
     * At most this many replay-miss call sites are kept per case.
     */
    private static final int MAX_CALL_SITES = 100;

    private final String traceId;
    private final String spanId;
    private final String clusterId;
    private final String replayId;
    private final long createTime;

    /**
     * Set by the record and replay factories; null for a subclass that decides its mode by
     * overriding isRecord/isReplay.
     */
    private String mode;

    /**
     * The caller's span id taken from the inbound traceparent, the parent of the entry span.
     */
    private String parentSpanId;

    private boolean callSiteEnabled;

    private final Map<String, Object> attachments = new ConcurrentHashMap<>();

    private final LinkedBlockingQueue<Mocker> mergeRecordQueue = new LinkedBlockingQueue<>(MERGE_QUEUE_CAPACITY);

    private final List<CallSiteRecord> callSites = new ArrayList<>();

    protected SpContext(String traceId, String spanId, String clusterId, String replayId) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.clusterId = clusterId;
        this.replayId = replayId;
        this.createTime = System.currentTimeMillis();
    }

    public static SpContext record(String traceId, String spanId) {
        SpContext context = new SpContext(traceId, spanId, null, null);
        context.mode = MODE_RECORD;
        return context;
    }

    /**
     * @param mode the replay mode the case arrived with ("replay" or "full-replay"), passed on to
     *             downstream services
     */
    public static SpContext replay(String traceId, String spanId, String mode, String replayId) {
        SpContext context = new SpContext(traceId, spanId, null, replayId);
        context.mode = mode != null ? mode : MODE_REPLAY;
        return context;
    }

    public boolean isRecord() {
        return MODE_RECORD.equals(mode);
    }

    public boolean isReplay() {
        return mode != null && !MODE_RECORD.equals(mode);
    }

    public String getMode() {
        if (mode != null) {
            return mode;
        }
        return isReplay() ? MODE_REPLAY : MODE_RECORD;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getReplayId() {
        return replayId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getParentSpanId() {
        return parentSpanId;
    }

    public void setParentSpanId(String parentSpanId) {
        this.parentSpanId = parentSpanId;
    }

    public Object getAttachment(String key) {
        return key == null ? null : attachments.get(key);
    }

    /**
     * A null value removes the attachment, so getAttachment returns null for it as for a key never
     * set.
     */
    public void setAttachment(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            attachments.remove(key);
        } else {
            attachments.put(key, value);
        }
    }

    /**
     * The removed value, or null.
     */
    public Object removeAttachment(String key) {
        return key != null ? attachments.remove(key) : null;
    }

    /**
     * Mockers marked needMerge wait here until they are saved together with the entry mocker.
     */
    public LinkedBlockingQueue<Mocker> getMergeRecordQueue() {
        return mergeRecordQueue;
    }

    /**
     * Whether the inbound request asked for replay-miss call sites to be collected (cs:1).
     */
    public boolean isCallSiteEnabled() {
        return callSiteEnabled;
    }

    public void setCallSiteEnabled(boolean callSiteEnabled) {
        this.callSiteEnabled = callSiteEnabled;
    }

    public boolean callSiteIdsFull() {
        synchronized (callSites) {
            return callSites.size() >= MAX_CALL_SITES;
        }
    }

    /**
     * A record beyond the limit is dropped.
     */
    public void addCallSite(CallSiteRecord record) {
        synchronized (callSites) {
            if (callSites.size() < MAX_CALL_SITES) {
                callSites.add(record);
            }
        }
    }
}
