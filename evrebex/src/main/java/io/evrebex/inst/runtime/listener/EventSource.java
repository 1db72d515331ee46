package io.evrebex.inst.runtime.listener;

import io.evrebex.agent.bootstrap.trace.TraceContextHolder;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents the source of a trace event for automated testing and multi-service support.
 * Indicates how the trace context was created and any associated metadata.
 */
public class EventSource {

  // One-shot guard so a replay-mode request without a recordTraceId doesn't
  // flood the log on every inbound request; the warning is emitted only once.
  private static final AtomicBoolean WARNED_REPLAY_WITHOUT_TID = new AtomicBoolean(false);

  private final String traceId;
  private final String mode;
  private final String msConfigId;
  private final String excludeMockTemplate;
  private final String includeMockTemplate;
  private final String replayId;
  private String parentSpanId;

  /**
   * Shared by empty() and by a null holder. The factories set parentSpanId, botMode and callsite
   * only on fresh instances, so this instance keeps its all-null, -1, false state.
   */
  private static final EventSource EMPTY = new EventSource(null, null, null, null, null, null);

  /**
   * Stays -1 unless built by the boolean of(), which sets 1 for job replay and 0 otherwise.
   */
  private int botMode = -1;

  private boolean callsite;

  private EventSource(
      String traceId,
      String mode,
      String msConfigId,
      String excludeMockTemplate,
      String includeMockTemplate,
      String replayId) {
    this.traceId = traceId;
    this.mode = mode;
    this.msConfigId = msConfigId;
    this.excludeMockTemplate = excludeMockTemplate;
    this.includeMockTemplate = includeMockTemplate;
    this.replayId = replayId;
  }

  /**
   * Creates an EventSource from trace context parameters.
   *
   * @param traceId The trace identifier
   * @param mode The trace mode (replay, record, etc.)
   * @param msConfigId Multi-service configuration ID
   * @param excludeMockTemplate Exclude mock template
   * @return EventSource instance
   */
  public static EventSource of(
      String traceId, String mode, String msConfigId, String excludeMockTemplate) {
    // includeMockTemplate, replayId and parentSpanId are left null.
    return new EventSource(traceId, mode, msConfigId, excludeMockTemplate, null, null);
  }

  public static EventSource of(
      String traceId,
      String mode,
      String msConfigId,
      String excludeMockTemplate,
      String includeMockTemplate) {
    return new EventSource(traceId, mode, msConfigId, excludeMockTemplate, includeMockTemplate, null);
  }

  /** Creates an EventSource with parentSpanId. */
  public static EventSource ofWithParentSpan(
      String traceId,
      String mode,
      String msConfigId,
      String excludeMockTemplate,
      String parentSpanId) {
    EventSource es = new EventSource(traceId, mode, msConfigId, excludeMockTemplate, null, null);
    es.parentSpanId = parentSpanId;
    return es;
  }

  public static EventSource ofWithParentSpanAndInclude(
      String traceId,
      String mode,
      String msConfigId,
      String excludeMockTemplate,
      String includeMockTemplate,
      String parentSpanId) {
    EventSource es =
        new EventSource(traceId, mode, msConfigId, excludeMockTemplate, includeMockTemplate, null);
    es.parentSpanId = parentSpanId;
    return es;
  }

  /**
   * Creates an EventSource carrying exclude-mock, include-mock, parent span and replay id.
   */
  @Deprecated
  public static EventSource ofTraceContext(
      String traceId,
      String mode,
      String msConfigId,
      String excludeMockTemplate,
      String includeMockTemplate,
      String parentSpanId,
      String replayId) {
    EventSource es =
        new EventSource(
            traceId, mode, msConfigId, excludeMockTemplate, includeMockTemplate, replayId);
    // parentSpanId is not a constructor argument, so every factory that carries it sets it right
    // after construction.
    es.parentSpanId = parentSpanId;
    return es;
  }

  /**
   * Creates an EventSource from a W3C Trace Context holder.
   *
   * @param holder The parsed trace context holder
   * @return EventSource instance, or EMPTY if holder is null
   */
  public static EventSource fromTraceContextHolder(TraceContextHolder holder) {
    if (holder == null) {
      return EMPTY;
    }

    String mode = holder.getMode();
    // The record-side traceId is preferred; the W3C traceId is only a fallback.
    String recordTraceId = holder.getRecordTraceId();
    String w3cTraceId = holder.getTraceId();
    // Only the replay modes warn here. Any other mode without a recordTraceId falls back to the
    // W3C traceId without a log line.
    if (isReplayMode(mode) && recordTraceId == null) {
      // Replay mode without a recordTraceId: warn once, then fall back to the W3C traceId.
      if (WARNED_REPLAY_WITHOUT_TID.compareAndSet(false, true)) {
        LogManager.warn(
            "EventSource.fromTraceContextHolder",
            "Incoming tracestate has mode=" + mode
                + " but no `tid:` (recordTraceId). Falling back to the W3C traceparent traceId for backend"
                + " mock lookup. If an OTEL / service-mesh agent in front rewrote traceparent, ReplayUtil.queryMockers"
                + " will miss and real downstream traffic will fire. Upgrade the upstream agent so it emits"
                + " `sp=mode:replay;tid:<recorded>;rid:<replay>` (see docs/design/replay-id-contract.md).");
      }
    }
    // A recordTraceId always wins, whatever the mode. For example, tid "a" with traceparent "b"
    // gives "a". If both are null, the traceId is null.
    String traceIdForContext = recordTraceId != null ? recordTraceId : w3cTraceId;

    EventSource es = new EventSource(
        traceIdForContext,
        mode,
        holder.getConfigId(),
        holder.getExcludeMock(),
        holder.getIncludeMock(),
        holder.getReplayId()
    );
    es.parentSpanId = holder.getParentSpanId();
    // Only this factory sets callsite; the other factories leave it false.
    es.callsite = holder.isCallsite();
    return es;
  }

  /** Replay and full-replay are treated the same. */
  private static boolean isReplayMode(String mode) {
    // The match is exact and case-sensitive, and a null mode gives false.
    return "replay".equals(mode) || "full-replay".equals(mode);
  }

  /**
   * This overload takes no mode, so mode stays null. It differs from the four-String of() only by
   * its boolean last argument.
   */
  public static EventSource of(
      String traceId, String msConfigId, String excludeMockTemplate, boolean isJobReplay) {
    EventSource eventSource =
        new EventSource(traceId, null, msConfigId, excludeMockTemplate, null, null);
    eventSource.botMode = isJobReplay ? 1 : 0;
    return eventSource;
  }

  /**
   * Gets an empty event source for default scenarios.
   *
   * @return Empty EventSource instance
   */
  public static EventSource empty() {
    return EMPTY;
  }

  public String getTraceId() {
    return traceId;
  }

  public String getMode() {
    return mode;
  }

  public String getMultiServiceConfigId() {
    return msConfigId;
  }

  public String getExcludeMockTemplate() {
    return excludeMockTemplate;
  }

  /** Include mock template. */
  public String getIncludeMockTemplate() {
    return includeMockTemplate;
  }

  public String getParentSpanId() {
    return parentSpanId;
  }

  /** Replay event id; may be null. */
  public String getReplayId() {
    return replayId;
  }

  public int getBotMode() {
    return botMode;
  }

  /**
   * Whether the trace context holder marked this event as a callsite.
   */
  public boolean isCallsite() {
    return callsite;
  }
}
