/*
 * Holds constant JSON field names for log correlation, covering the trace id, replay, plan, plan
 * item and source; the class cannot be instantiated.
 */
package io.evrebex.agent.bootstrap.trace;

/**
 * Canonical JSON field names for Evrebex log correlation.
 */
public final class SpLogCorrelationFields {

  public static final String TRACE_ID = "trace_id";
  /**
   * Every key here except the trace id shares the sp. prefix.
   */
  public static final String SP_REPLAY_ID = "sp.replay_id";
  public static final String SP_PLAN_ID = "sp.plan_id";
  public static final String SP_PLAN_ITEM_ID = "sp.plan_item_id";
  public static final String SP_SOURCE = "sp.source";

  private SpLogCorrelationFields() {
  }
}
