package io.evrebex.agent.bootstrap.trace;

/**
 * Codec for the Evrebex-specific {@code sp=} entry inside the W3C {@code tracestate} header.
 *
 * <p>Encoding format (compact, human-readable):
 * <pre>
 * sp=mode:record;cfg:run_xyz;tid:ext-123
 * sp=mode:replay;cfg:run_xyz;rid:r_abc
 * </pre>
 *
 * <p>Fields are colon-delimited key-value pairs separated by {@code ;}.
 * Unknown keys are ignored for forward compatibility.
 */
public final class SpTraceStateCodec {

  /** Vendor key used in the W3C tracestate header. */
  static final String VENDOR_KEY = "sp";

  private static final char ENTRY_SEPARATOR = ';';
  private static final char KV_SEPARATOR = ':';

  private static final String KEY_MODE = "mode";
  private static final String KEY_CONFIG_ID = "cfg";
  private static final String KEY_RECORD_TRACE_ID = "tid";
  private static final String KEY_REPLAY_ID = "rid";
  private static final String KEY_CALLSITE = "cs";

  /** Boolean value used for {@code cs} (callsite) flag. */
  private static final String VALUE_CALLSITE_ON = "1";

  /**
   * Legacy keys. Their values are ignored; their presence only implies replay mode
   * when no explicit mode is given.
   */
  private static final String KEY_LEGACY_SID = "sid";
  private static final String KEY_LEGACY_PID = "pid";

  private SpTraceStateCodec() {
  }

  // ---------------------------------------------------------------------------
  // Encode
  // ---------------------------------------------------------------------------

  /**
   * Serializes {@code state} into the compact {@code sp=} value string (without the
   * {@code sp=} prefix and without any W3C vendor separator).
   *
   * @param state The state to encode; null or empty yields an empty string.
   * @return Encoded string, e.g. {@code mode:record;cfg:run_xyz}.
   */
  public static String encode(SpTraceState state) {
    // Only mode, cfg, tid, rid and cs are written, so excludeMock and includeMock are lost in a
    // round trip. A state holding only those encodes to an empty string.
    if (state == null || state.isEmpty()) {
      return "";
    }
    // Fields come out in a fixed order. For example, mode record, config run_xyz and callsite true
    // give mode:record;cfg:run_xyz;cs:1.
    StringBuilder sb = new StringBuilder(64);
    appendField(sb, KEY_MODE, state.getMode());
    appendField(sb, KEY_CONFIG_ID, state.getConfigId());
    appendField(sb, KEY_RECORD_TRACE_ID, state.getRecordTraceId());
    appendField(sb, KEY_REPLAY_ID, state.getReplayId());
    // callsite flag: only emit when true
    appendField(sb, KEY_CALLSITE, state.isCallsite() ? VALUE_CALLSITE_ON : null);
    return sb.toString();
  }

  // ---------------------------------------------------------------------------
  // Decode
  // ---------------------------------------------------------------------------

  /**
   * Deserializes the inner value of an {@code sp=} tracestate entry into a
   * {@link SpTraceState}. The input must be the raw value without the {@code sp=} prefix.
   * Unknown keys are silently ignored for forward compatibility.
   *
   * @param vendorValue The raw value, e.g. {@code mode:replay;cfg:run_xyz}.
   * @return Decoded state; never null.
   */
  public static SpTraceState decode(String vendorValue) {
    // Returns an empty state rather than null, so callers can call isEmpty without a null check.
    if (vendorValue == null || vendorValue.isEmpty()) {
      return SpTraceState.builder().build();
    }
    SpTraceState.Builder builder = SpTraceState.builder();
    boolean hasMode = false;
    boolean hasLegacySidOrPid = false;
    int len = vendorValue.length();
    int pos = 0;
    while (pos < len) {
      // Values are not escaped, so a value holding ';' is cut at that character. A value may hold
      // ':', because only the first colon splits key from value: cfg:a:b yields cfg = a:b.
      int sepIdx = vendorValue.indexOf(ENTRY_SEPARATOR, pos);
      String entry;
      if (sepIdx < 0) {
        entry = vendorValue.substring(pos);
        pos = len;
      } else {
        entry = vendorValue.substring(pos, sepIdx);
        pos = sepIdx + 1;
      }
      int kvIdx = entry.indexOf(KV_SEPARATOR);
      // Drops entries with no colon, an empty key or an empty value. For example, "mode:", ":x"
      // and the blank between ";;" are all skipped.
      if (kvIdx <= 0 || kvIdx >= entry.length() - 1) {
        continue;
      }
      String key = entry.substring(0, kvIdx);
      String value = entry.substring(kvIdx + 1);
      // Set for any mode value, even an unrecognised one, which then suppresses the replay default
      // below.
      if (KEY_MODE.equals(key)) {
        hasMode = true;
      }
      // rid sets this flag too, despite its name.
      if (KEY_LEGACY_SID.equals(key) || KEY_LEGACY_PID.equals(key) || KEY_REPLAY_ID.equals(key)) {
        hasLegacySidOrPid = true;
      }
      // A repeated key overwrites the earlier value, so the last occurrence wins.
      applyField(builder, key, value);
    }
    // An explicit mode always wins. "rid:r_abc" alone decodes as replay, while
    // "mode:record;rid:r_abc" stays record.
    if (!hasMode && hasLegacySidOrPid) {
      // When no explicit mode is set, default to replay if sid, pid or rid are present.
      builder.mode(SpTraceState.MODE_REPLAY);
    }
    return builder.build();
  }

  // ---------------------------------------------------------------------------
  // W3C tracestate helpers
  // ---------------------------------------------------------------------------

  /**
   * Extracts the {@code sp=} entry value from a raw W3C {@code tracestate} header string.
   *
   * @param tracestate The raw header value, e.g. {@code sp=mode:record,otel=abc}.
   * @return The {@code sp=} inner value (e.g. {@code mode:record;cfg:run_xyz}), or
   *     {@code null} if no {@code sp=} entry is present.
   */
  public static String extractSpEntry(String tracestate) {
    // Returns the first entry whose trimmed text starts with exactly "sp=", so "spx=1" does not
    // match. "sp=" alone yields an empty string, not null.
    if (tracestate == null || tracestate.isEmpty()) {
      return null;
    }
    int len = tracestate.length();
    int pos = 0;
    while (pos < len) {
      while (pos < len && tracestate.charAt(pos) == ' ') {
        pos++;
      }
      int commaIdx = tracestate.indexOf(',', pos);
      String entry;
      if (commaIdx < 0) {
        entry = tracestate.substring(pos);
        pos = len;
      } else {
        entry = tracestate.substring(pos, commaIdx);
        pos = commaIdx + 1;
      }
      entry = entry.trim();
      if (entry.startsWith(VENDOR_KEY + "=")) {
        return entry.substring(VENDOR_KEY.length() + 1);
      }
    }
    return null;
  }

  /**
   * Returns an updated {@code tracestate} with the {@code sp=} entry set to {@code spValue},
   * preserving all other vendor entries verbatim.
   *
   * <p>The {@code sp=} entry is placed first in the resulting string.
   *
   * @param existingTracestate The existing {@code tracestate} header (may be null or empty).
   * @param spValue            The encoded {@code sp=} value (not including the {@code sp=} prefix).
   * @return Updated {@code tracestate} header string; never null.
   */
  public static String upsertSpEntry(String existingTracestate, String spValue) {
    String spEntry = VENDOR_KEY + "=" + spValue;
    if (existingTracestate == null || existingTracestate.isEmpty()) {
      return spEntry;
    }
    StringBuilder result = new StringBuilder(existingTracestate.length() + spEntry.length() + 1);
    // sp= goes first
    result.append(spEntry);
    // Re-emit all non-sp entries from the existing tracestate
    int len = existingTracestate.length();
    int pos = 0;
    while (pos < len) {
      while (pos < len && existingTracestate.charAt(pos) == ' ') {
        pos++;
      }
      int commaIdx = existingTracestate.indexOf(',', pos);
      String entry;
      if (commaIdx < 0) {
        entry = existingTracestate.substring(pos);
        pos = len;
      } else {
        entry = existingTracestate.substring(pos, commaIdx);
        pos = commaIdx + 1;
      }
      entry = entry.trim();
      // Drops every existing sp= entry, duplicates included, and collapses blank entries. For
      // example, " otel=abc , sp=old,,x=1" with mode:record gives sp=mode:record,otel=abc,x=1.
      if (!entry.isEmpty() && !entry.startsWith(VENDOR_KEY + "=")) {
        result.append(',').append(entry);
      }
    }
    return result.toString();
  }

  // ---------------------------------------------------------------------------
  // Internal helpers
  // ---------------------------------------------------------------------------

  private static void appendField(StringBuilder sb, String key, String value) {
    // Null and empty values are both omitted, matching decode, which drops empty values.
    if (value == null || value.isEmpty()) {
      return;
    }
    // Puts a separator only between fields, never a leading one.
    if (sb.length() > 0) {
      sb.append(ENTRY_SEPARATOR);
    }
    sb.append(key).append(KV_SEPARATOR).append(value);
  }

  private static void applyField(SpTraceState.Builder builder, String key, String value) {
    switch (key) {
      case KEY_MODE:
        builder.mode(value);
        break;
      case KEY_CONFIG_ID:
        builder.configId(value);
        break;
      case KEY_RECORD_TRACE_ID:
        builder.recordTraceId(value);
        break;
      case KEY_REPLAY_ID:
        builder.replayId(value);
        break;
      case KEY_CALLSITE:
        // Any value other than "1" sets callsite to false; a later cs entry overrides an earlier
        // one.
        builder.callsite(VALUE_CALLSITE_ON.equals(value));
        break;
      // decode has already recorded the presence of these keys; their values are not kept.
      case KEY_LEGACY_SID:
      case KEY_LEGACY_PID:
      default:
        // ignore legacy and unknown fields
        break;
    }
  }
}
