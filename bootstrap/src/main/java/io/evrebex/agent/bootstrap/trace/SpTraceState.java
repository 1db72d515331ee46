package io.evrebex.agent.bootstrap.trace;

/**
 * Immutable Evrebex-specific state carried alongside a trace.
 *
 * <p>The W3C {@code traceparent} only carries the instrumentation trace id.  This class holds the
 * additional state that is encoded inside the {@code tracestate sp=} field.
 *
 * <p>All fields are nullable; {@code callsite} defaults to {@code false}.
 *
 * <p>Use the {@link Builder} to construct instances:
 * <pre>{@code
 * SpTraceState state = SpTraceState.builder()
 *     .mode("replay")
 *     .replayId("abc")
 *     .build();
 * }</pre>
 */
public final class SpTraceState {

  public static final String MODE_RECORD = "record";
  public static final String MODE_REPLAY = "replay";
  /** Full replay mode; also counts as replay. */
  public static final String MODE_FULL_REPLAY = "full-replay";

  private final String mode;
  private final String configId;
  private final String recordTraceId;
  private final String replayId;
  private final String excludeMock;
  private final String includeMock;
  /**
   * A primitive, so it defaults to false, and isEmpty treats false as unset.
   */
  private final boolean callsite;

  /**
   * Values are copied at build time, so changing the builder afterwards never alters an instance
   * already built.
   */
  private SpTraceState(Builder builder) {
    this.mode = builder.mode;
    this.configId = builder.configId;
    this.recordTraceId = builder.recordTraceId;
    this.replayId = builder.replayId;
    this.excludeMock = builder.excludeMock;
    this.includeMock = builder.includeMock;
    this.callsite = builder.callsite;
  }

  /** @return The mode: {@code "record"}, {@code "replay"}, {@code "full-replay"}, or null. */
  public String getMode() {
    return mode;
  }

  /** @return Runtime config id for the replay run (correlation metadata only). */
  public String getConfigId() {
    return configId;
  }

  /** @return The record trace id carried in {@code sp=tid:}. */
  public String getRecordTraceId() {
    return recordTraceId;
  }

  /** @return Replay run id carried in {@code sp=rid:}. */
  public String getReplayId() {
    return replayId;
  }

  /** @return Operations excluded from mock replay. */
  public String getExcludeMock() {
    return excludeMock;
  }

  /** @return Operations included in mock replay. */
  public String getIncludeMock() {
    return includeMock;
  }

  /** Whether this span represents a downstream call-site (outgoing HTTP client span). */
  public boolean isCallsite() {
    return callsite;
  }

  /** Convenience: returns {@code true} for {@code replay} and {@code full-replay} modes. */
  public boolean isReplay() {
    // Full replay also counts here, so check isFullReplay first when the two modes need different
    // handling.
    return MODE_REPLAY.equals(mode) || MODE_FULL_REPLAY.equals(mode);
  }

  /** Convenience: returns {@code true} when mode is {@code full-replay}. */
  public boolean isFullReplay() {
    return MODE_FULL_REPLAY.equals(mode);
  }

  /** Convenience: returns {@code true} when mode is {@code record}. */
  public boolean isRecord() {
    return MODE_RECORD.equals(mode);
  }

  /** Returns {@code true} when no Evrebex-specific fields are set. */
  public boolean isEmpty() {
    // Callers use this to treat the state as absent, so a field added to the class must also be
    // added here. Otherwise a state holding only that field gets dropped.
    return mode == null
        && configId == null
        && recordTraceId == null
        && replayId == null
        && excludeMock == null
        && includeMock == null
        && !callsite;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public String toString() {
    // Leaves out excludeMock, includeMock and callsite.
    return "SpTraceState{"
        + "mode='" + mode + '\''
        + ", configId='" + configId + '\''
        + ", recordTraceId='" + recordTraceId + '\''
        + ", replayId='" + replayId + '\''
        + '}';
  }

  // ---------------------------------------------------------------------------
  // Builder
  // ---------------------------------------------------------------------------

  /** Fluent builder for {@link SpTraceState}. */
  public static final class Builder {

    private String mode;
    private String configId;
    private String recordTraceId;
    private String replayId;
    private String excludeMock;
    private String includeMock;
    private boolean callsite;

    private Builder() {
    }

    public Builder mode(String val) {
      this.mode = val;
      return this;
    }

    public Builder configId(String val) {
      this.configId = val;
      return this;
    }

    public Builder recordTraceId(String val) {
      this.recordTraceId = val;
      return this;
    }

    public Builder replayId(String val) {
      this.replayId = val;
      return this;
    }

    public Builder excludeMock(String val) {
      this.excludeMock = val;
      return this;
    }

    public Builder includeMock(String val) {
      this.includeMock = val;
      return this;
    }

    public Builder callsite(boolean val) {
      this.callsite = val;
      return this;
    }

    /**
     * Each call returns a new instance, so one builder can produce several states.
     */
    public SpTraceState build() {
      return new SpTraceState(this);
    }
  }
}
