package io.evrebex.agent.bootstrap.trace;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Value object representing a W3C Trace Context identifier set as defined by
 * <a href="https://www.w3.org/TR/trace-context/">W3C Trace Context Level 1</a>.
 *
 * <p>The {@code traceparent} wire format is:
 * <pre>
 *   traceparent: &lt;version&gt;-&lt;trace-id&gt;-&lt;span-id&gt;-&lt;flags&gt;
 *   e.g. 00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01
 * </pre>
 *
 * <p>This class is purely infrastructure: it parses, serializes, and provides
 * immutable access. No framework-specific header access is embedded here.
 */
public final class W3CTraceContext {

  /** W3C Trace Context version selector. {@code 00} is the only defined version. */
  private static final String VERSION = "00";

  /** Sampled flag bit (bit 0). Indicates this span was selected for recording. */
  public static final byte FLAG_SAMPLED = 0x01;

  /** Length requirements from the W3C spec. */
  private static final int TRACE_ID_HEX_LEN = 32;
  /**
   * traceparent length is 2 + 1 + 32 + 1 + 16 + 1 + 2 = 55.
   */
  private static final int SPAN_ID_HEX_LEN = 16;

  /** Lookup table for lowercase hex encoding, avoids {@link String#format}. */
  private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

  private final String traceId;
  private final String spanId;
  private final byte flags;

  /**
   * Does no validation; only parse checks ids, so instances from of may hold any strings.
   */
  private W3CTraceContext(String traceId, String spanId, byte flags) {
    this.traceId = traceId;
    this.spanId = spanId;
    this.flags = flags;
  }

  // ---------------------------------------------------------------------------
  // Factory methods
  // ---------------------------------------------------------------------------

  /**
   * Creates a new context with freshly generated random trace-id and span-id,
   * sampled flag set, suitable for starting a new trace.
   *
   * @return New {@link W3CTraceContext} with random identifiers.
   */
  public static W3CTraceContext create() {
    return new W3CTraceContext(generateTraceId(), generateSpanId(), FLAG_SAMPLED);
  }

  /**
   * Creates an instance wrapping the given identifiers without validation.
   *
   * @param traceId 32-character lowercase hex trace-id.
   * @param spanId  16-character lowercase hex span-id.
   * @param flags   W3C flags byte (e.g. {@link #FLAG_SAMPLED}).
   * @return New {@link W3CTraceContext} wrapping the given values.
   */
  public static W3CTraceContext of(String traceId, String spanId, byte flags) {
    // equals and hashCode dereference both ids, so null ids here make those methods throw.
    return new W3CTraceContext(traceId, spanId, flags);
  }

  /**
   * Parses a W3C {@code traceparent} header value per the version {@value #VERSION} grammar:
   *
   * <pre>
   *   traceparent = "00-&lt;trace-id&gt;-&lt;parent-id&gt;-&lt;flags&gt;"
   *   trace-id   = 32 hex digits, NOT all zeros
   *   parent-id  = 16 hex digits, NOT all zeros
   *   flags      = 2 hex digits
   * </pre>
   *
   * <p>Anything that does not match this exact shape returns {@code null}.
   * The input is lowercased before validation, so uppercase hex is accepted.
   * Leading / trailing whitespace is tolerated.
   *
   * <p>A malformed header never yields an invented trace-id; the caller
   * decides what to do when parse fails.
   *
   * @param traceparent Raw header value.
   * @return Valid {@link W3CTraceContext}, or {@code null} if malformed.
   */
  public static W3CTraceContext parse(String traceparent) {
    if (traceparent == null) {
      return null;
    }
    // Lowercasing first lets isLowerHex accept uppercase input. Locale.ROOT keeps case mapping
    // independent of the default locale.
    String trimmed = traceparent.trim().toLowerCase(Locale.ROOT);
    // Fast-path reject: must start with version "00-" and have the W3C length.
    // The expected length is 2 + 1 + 32 + 1 + 16 + 1 + 2 = 55.
    if (!trimmed.startsWith("00-")) {
      return null;
    }
    // Requires exactly 55 characters, so input carrying extra fields after the flags is rejected.
    if (trimmed.length() != 2 + 1 + TRACE_ID_HEX_LEN + 1 + SPAN_ID_HEX_LEN + 1 + 2) {
      return null;
    }
    // Dashes fall at 2, 35 (3 + 32) and 52 (36 + 16).
    if (trimmed.charAt(2) != '-'
        || trimmed.charAt(35) != '-'
        || trimmed.charAt(52) != '-') {
      return null;
    }
    String traceId = trimmed.substring(3, 35);
    String spanId = trimmed.substring(36, 52);
    String flagsHex = trimmed.substring(53, 55);
    if (!isLowerHex(traceId, TRACE_ID_HEX_LEN) || !isLowerHex(spanId, SPAN_ID_HEX_LEN)) {
      return null;
    }
    // All-zero ids are invalid per the spec and are rejected, never replaced.
    if (isAllZeros(traceId) || isAllZeros(spanId)) {
      return null;
    }
    byte flags;
    try {
      // parseInt rejects non-hex digits, and two hex digits cover 0 to 255. The cast maps values
      // above 127 to negative bytes: "ff" gives 255, stored as -1.
      flags = (byte) Integer.parseInt(flagsHex, 16);
    } catch (NumberFormatException e) {
      return null;
    }
    return new W3CTraceContext(traceId, spanId, flags);
  }

  // ---------------------------------------------------------------------------
  // Accessors
  // ---------------------------------------------------------------------------

  /** @return 32-character lowercase hex trace-id. */
  public String getTraceId() {
    return traceId;
  }

  /** @return 16-character lowercase hex span-id of this (current) span. */
  public String getSpanId() {
    return spanId;
  }

  /** @return W3C flags byte. */
  public byte getFlags() {
    return flags;
  }

  /** @return {@code true} if the sampled flag bit is set. */
  public boolean isSampled() {
    // Tests bit 0 only; other flag bits are kept but not interpreted.
    return (flags & FLAG_SAMPLED) != 0;
  }

  // ---------------------------------------------------------------------------
  // Serialization
  // ---------------------------------------------------------------------------

  /**
   * Serializes this context to a W3C {@code traceparent} header value.
   *
   * <p>Format: {@code 00-<trace-id>-<span-id>-<flags-hex>}
   *
   * @return W3C traceparent string.
   */
  public String toTraceparent() {
    // Capacity is 2 + 1 + 32 + 1 + 16 + 3 = 55; the 3 covers the last dash and two flag digits.
    StringBuilder sb = new StringBuilder(VERSION.length() + 1 + TRACE_ID_HEX_LEN + 1 + SPAN_ID_HEX_LEN + 3);
    sb.append(VERSION).append('-').append(traceId).append('-').append(spanId).append('-');
    // encode flags byte as 2 lowercase hex digits
    sb.append(HEX_CHARS[(flags >> 4) & 0x0F]);
    sb.append(HEX_CHARS[flags & 0x0F]);
    return sb.toString();
  }

  // ---------------------------------------------------------------------------
  // Span hierarchy
  // ---------------------------------------------------------------------------

  /**
   * Creates a child {@link W3CTraceContext} that shares this context's
   * trace-id and flags but receives a fresh random span-id.
   *
   * @return Child context sharing trace-id, with new span-id.
   */
  public W3CTraceContext createChild() {
    // Keeps trace id and flags; only the span id changes.
    return new W3CTraceContext(traceId, generateSpanId(), flags);
  }

  // ---------------------------------------------------------------------------
  // ID generation
  // ---------------------------------------------------------------------------

  /**
   * Generates a random 32-character lowercase hex trace-id.
   *
   * @return 32-char lowercase hex string.
   */
  public static String generateTraceId() {
    return randomHex(TRACE_ID_HEX_LEN);
  }

  /**
   * Generates a random 16-character lowercase hex span-id.
   *
   * @return 16-char lowercase hex string.
   */
  public static String generateSpanId() {
    return randomHex(SPAN_ID_HEX_LEN);
  }

  /**
   * Validates a trace-id string: must be exactly 32 lowercase hex characters
   * and must not be the W3C invalid sentinel (all zeros).
   *
   * @param value Candidate trace-id string.
   * @return {@code true} if the value is a structurally valid non-zero trace-id.
   */
  public static boolean isValidTraceId(String value) {
    return value != null && isLowerHex(value, TRACE_ID_HEX_LEN) && !isAllZeros(value);
  }

  /**
   * Validates a span-id string: must be exactly 16 lowercase hex characters
   * and must not be the W3C invalid sentinel (all zeros).
   *
   * @param value Candidate span-id string.
   * @return {@code true} if the value is a structurally valid non-zero span-id.
   */
  public static boolean isValidSpanId(String value) {
    return value != null && isLowerHex(value, SPAN_ID_HEX_LEN) && !isAllZeros(value);
  }

  // ---------------------------------------------------------------------------
  // Private helpers
  // ---------------------------------------------------------------------------

  /** Generates a random lowercase hex string of the given length. */
  private static String randomHex(int length) {
    char[] chars = new char[length];
    ThreadLocalRandom rng = ThreadLocalRandom.current();
    for (int i = 0; i < length; i++) {
      // Each character carries 4 random bits, so a trace id has 128 and a span id 64.
      chars[i] = HEX_CHARS[rng.nextInt(16)];
    }
    return new String(chars);
  }

  /** Returns {@code true} if {@code s} is exactly {@code expectedLen} lowercase hex chars. */
  private static boolean isLowerHex(String s, int expectedLen) {
    // Accepts lowercase only, so isValidTraceId and isValidSpanId reject uppercase input that
    // parse would accept after lowercasing.
    if (s.length() != expectedLen) {
      return false;
    }
    for (int i = 0; i < expectedLen; i++) {
      char c = s.charAt(i);
      if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
        return false;
      }
    }
    return true;
  }

  /** Returns {@code true} if every character in {@code s} is {@code '0'}. */
  private static boolean isAllZeros(String s) {
    // Returns true for an empty string; callers check the length first.
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) != '0') {
        return false;
      }
    }
    return true;
  }

  // ---------------------------------------------------------------------------
  // Object overrides
  // ---------------------------------------------------------------------------

  @Override
  public String toString() {
    return toTraceparent();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof W3CTraceContext)) return false;
    W3CTraceContext that = (W3CTraceContext) o;
    // Compares the same three fields hashCode mixes, keeping the two consistent.
    return flags == that.flags
        && traceId.equals(that.traceId)
        && spanId.equals(that.spanId);
  }

  @Override
  public int hashCode() {
    int result = traceId.hashCode();
    result = 31 * result + spanId.hashCode();
    // The cast keeps the sign, so flags 0xff contribute -1, just as equals compares the signed
    // byte.
    result = 31 * result + (int) flags;
    return result;
  }
}
