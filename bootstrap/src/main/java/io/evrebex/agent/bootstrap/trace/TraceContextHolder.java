package io.evrebex.agent.bootstrap.trace;

/**
 * Immutable container that holds all extracted trace context for a single
 * inbound request: the W3C {@link W3CTraceContext} (if present) and the
 * Evrebex-specific {@link SpTraceState} decoded from the
 * {@code tracestate sp=} field (if present).
 *
 * <p>Either field may be null when the inbound carrier does not contain the
 * corresponding headers.
 *
 * <p>Build instances via {@link Builder}:
 * <pre>{@code
 * TraceContextHolder holder = TraceContextHolder.builder()
 *     .w3cContext(W3CTraceContext.parse(traceparent))
 *     .spState(SpTraceStateCodec.decode(spValue))
 *     .build();
 * }</pre>
 */
public final class TraceContextHolder {

  private final W3CTraceContext w3cContext;
  private final SpTraceState spState;

  /**
   * Both parts are immutable, so a holder can be shared across threads once built.
   */
  private TraceContextHolder(Builder builder) {
    this.w3cContext = builder.w3cContext;
    this.spState = builder.spState;
  }

  // ---------------------------------------------------------------------------
  // Accessors
  // ---------------------------------------------------------------------------

  /**
   * Returns the W3C trace context parsed from the {@code traceparent} header,
   * or {@code null} if the header was absent or invalid.
   */
  public W3CTraceContext getW3cContext() {
    return w3cContext;
  }

  /**
   * Returns the Evrebex-specific state decoded from the {@code tracestate sp=}
   * field, or {@code null} if the field was absent or empty.
   */
  public SpTraceState getSpState() {
    // When built by the propagator's extract, an empty decoded state is stored as null, so a
    // non-null value has at least one field set.
    return spState;
  }

  /** Returns {@code true} if a valid W3C {@code traceparent} was extracted. */
  public boolean hasW3cContext() {
    return w3cContext != null;
  }

  /**
   * Returns the 32-hex-character trace ID from the W3C {@code traceparent},
   * or {@code null} if absent.
   */
  public String getTraceId() {
    // This is the traceparent trace id, not the sp=tid record trace id; use getRecordTraceId for
    // that.
    return w3cContext != null ? w3cContext.getTraceId() : null;
  }

  /**
   * Returns the 16-hex-character <em>parent</em> span ID from the W3C
   * {@code traceparent} (the {@code parent-id} field), or {@code null} if absent.
   * When the inbound {@code traceparent: 00-<traceId>-<parentSpanId>-01} arrives,
   * the value here is {@code <parentSpanId>}.
   */
  public String getParentSpanId() {
    // The parsed context keeps the inbound parent-id in its spanId field, so this is the caller's
    // span, not one created here.
    return w3cContext != null ? w3cContext.getSpanId() : null;
  }

  /**
   * Returns the mode from {@code sp=} state, or {@code null} if {@code sp=} was absent.
   */
  public String getMode() {
    return spState != null ? spState.getMode() : null;
  }

  /** Convenience: {@code true} when mode is {@code replay} or {@code full-replay}. */
  public boolean isReplay() {
    // False whenever no sp= state was decoded, even when a traceparent is present.
    return spState != null && spState.isReplay();
  }

  /** Convenience: {@code true} when mode is {@code full-replay}. */
  public boolean isFullReplay() {
    return spState != null && spState.isFullReplay();
  }

  /** Runtime config id (correlation metadata only). */
  public String getConfigId() {
    return spState != null ? spState.getConfigId() : null;
  }

  /** Operations excluded from mock replay. */
  public String getExcludeMock() {
    return spState != null ? spState.getExcludeMock() : null;
  }

  /** Operations included in mock replay. */
  public String getIncludeMock() {
    return spState != null ? spState.getIncludeMock() : null;
  }

  /** Callsite flag: {@code cs:1}. */
  public boolean isCallsite() {
    // False when no state is present, the same as an explicit absence of cs:1.
    return spState != null && spState.isCallsite();
  }

  /**
   * The record trace ID passed through {@code sp=tid:}, if present.
   */
  public String getRecordTraceId() {
    return spState != null ? spState.getRecordTraceId() : null;
  }

  /** Replay run id from {@code sp=rid:}, if present. */
  public String getReplayId() {
    return spState != null ? spState.getReplayId() : null;
  }

  // ---------------------------------------------------------------------------
  // Builder
  // ---------------------------------------------------------------------------

  /** Fluent builder for {@link TraceContextHolder}. */
  public static final class Builder {

    private W3CTraceContext w3cContext;
    private SpTraceState spState;

    private Builder() {
    }

    public Builder w3cContext(W3CTraceContext val) {
      this.w3cContext = val;
      return this;
    }

    public Builder spState(SpTraceState val) {
      this.spState = val;
      return this;
    }

    public TraceContextHolder build() {
      return new TraceContextHolder(this);
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
