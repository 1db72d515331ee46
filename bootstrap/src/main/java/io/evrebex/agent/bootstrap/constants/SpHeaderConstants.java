/*
 * Declares shared string constants with no state or logic: mostly lower-case, hyphenated names
 * beginning with sp-, plus traceparent and two names built on the X- prefix. Code elsewhere refers
 * to these names instead of repeating the literals.
 */
package io.evrebex.agent.bootstrap.constants;

public class SpHeaderConstants {

  public static final String TRACEPARENT = "traceparent";

  public static final String HEADER_X_PREFIX = "X-";

  public static final String RECORD_ID = "sp-record-id";

  public static final String REPLAY_ID = "sp-replay-id";

  public static final String REPLAY_ID_MARK = "sp-replay-id-mark";

  public static final String REPLAY_WARM_UP = "sp-replay-warm-up";

  public static final String FORCE_RECORD = "sp-force-record";

  public static final String SP_MULTISERVICE_TRANS_ID = "sp-trans-id";

  public static final String SP_MULTISERVICE_REPLAY_CONFIG_ID = "sp-ms-config-id";

  public static final String TARGET_RECORD_ID = "sp-target-record-id";

  /**
   * Built from HEADER_X_PREFIX, so the value is X-SP-Exclusion-Operations, and HEADER_INCLUDE_MOCK
   * is built the same way. Changing the prefix renames both together.
   */
  public static final String HEADER_EXCLUDE_MOCK = HEADER_X_PREFIX + "SP-Exclusion-Operations";

  public static final String HEADER_INCLUDE_MOCK = HEADER_X_PREFIX + "SP-Inclusion-Operations";

  public static final String REPLAY_ORIGINAL_MOCKER = "sp-replay-original-mocker";

  public static final String APP_ID = "sp-app-id";

  public static final String SERVICE_NAME = "sp-service-name";

  public static final String FROM_GATEWAY = "sp-from-gateway";

  public static final String SP_PARENT_SPAN_ID = "sp-parent-span-id";

  public static final String CAPTURE_LOG = "sp-capture-log";
}
