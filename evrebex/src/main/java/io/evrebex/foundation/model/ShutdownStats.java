/*
 * Immutable record of a graceful shutdown: the drained, failed and buffer-remaining counts, the
 * elapsed and timeout durations in milliseconds, a reason string and a start time in epoch
 * milliseconds, all fixed in the constructor.
 */
package io.evrebex.foundation.model;

/**
 * Graceful shutdown stats.
 */
public final class ShutdownStats {

  private final int drained;
  private final int failed;
  private final int bufferRemaining;
  private final long elapsedMs;
  private final long timeoutMs;
  private final String reason;
  private final long startTimeEpochMs;

  public ShutdownStats(
      int drained,
      int failed,
      int bufferRemaining,
      long elapsedMs,
      long timeoutMs,
      String reason,
      long startTimeEpochMs) {
    this.drained = drained;
    this.failed = failed;
    this.bufferRemaining = bufferRemaining;
    this.elapsedMs = elapsedMs;
    this.timeoutMs = timeoutMs;
    this.reason = reason;
    this.startTimeEpochMs = startTimeEpochMs;
  }

  /**
   * All counts and durations are 0 and the reason is "DISABLED". The start time is taken at the
   * moment of the call, so two calls return different start times.
   */
  public static ShutdownStats disabled() {
    return new ShutdownStats(0, 0, 0, 0L, 0L, "DISABLED", System.currentTimeMillis());
  }

  public int getDrained() {
    return drained;
  }

  public int getFailed() {
    return failed;
  }

  public int getBufferRemaining() {
    return bufferRemaining;
  }

  public long getElapsedMs() {
    return elapsedMs;
  }

  public long getTimeoutMs() {
    return timeoutMs;
  }

  public String getReason() {
    return reason;
  }

  public long getStartTimeEpochMs() {
    return startTimeEpochMs;
  }
}
