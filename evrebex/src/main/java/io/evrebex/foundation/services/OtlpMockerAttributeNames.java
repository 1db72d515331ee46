/*
 * Defines string key constants, each prefixed with sp_, in one holder so that every key is spelled
 * in a single place.
 */
package io.evrebex.foundation.services;

/**
 * The class is package-private, so only code in io.evrebex.foundation.services can refer to these
 * keys.
 */
final class OtlpMockerAttributeNames {

  static final String CATEGORY_TYPE = "sp_category_type";
  static final String TRACE_ID = "sp_trace_id";
  static final String SPAN_ID = "sp_span_id";
  static final String PARENT_SPAN_ID = "sp_parent_span_id";
  static final String SPAN_KIND = "sp_span_kind";
  static final String APP_ID = "sp_app_id";
  static final String OPERATION_NAME = "sp_operation_name";
  static final String RECORD_ENV = "sp_record_environment";
  static final String RECORD_VERSION = "sp_record_version";
  static final String CREATION_TIME = "sp_creation_time";
  static final String TARGET_REQUEST_JSON = "sp_target_request_json";
  static final String TARGET_RESPONSE_JSON = "sp_target_response_json";
  static final String TAGS_JSON = "sp_tags_json";

  /**
   * The private constructor prevents instances, so the constants are used only statically.
   */
  private OtlpMockerAttributeNames() {}
}
