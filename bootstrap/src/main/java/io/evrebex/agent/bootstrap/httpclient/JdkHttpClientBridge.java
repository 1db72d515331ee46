/*
 * Links instrumented HttpURLConnection code to a pluggable Handler that decides on record and
 * replay, and holds per-connection state between hooks. Each static delegate tolerates a missing
 * handler. A thread-local guard marks the outermost advice entry on a thread. Request bytes
 * written through captureOutputStream are teed into a per-connection buffer, which encodeRequest
 * later takes. Replayed statuses and error bodies are kept per connection in weak maps, and the
 * status is also written reflectively into the connection's response code.
 */
package io.evrebex.agent.bootstrap.httpclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class JdkHttpClientBridge {

  private JdkHttpClientBridge() {}

  /**
   * Installed through setHandler. Each static method below copies the handler into a local first,
   * so a concurrent setHandler cannot swap it between the null check and the call.
   */
  public interface Handler {
    boolean isActive();
    boolean isReplay();
    boolean isRecord();
    void enter();
    boolean exitAndValidate();
    ReplayResult tryReplay(String method, String url, String requestBodyBase64);
    void record(String method, String url, String requestBodyBase64, byte[] body, int status);
  }

  /**
   * A hit carries a body and status. A miss has a null body and status -1, so isError is false for
   * a miss.
   */
  public static final class ReplayResult {
    private final byte[] body;
    private final int status;
    private final boolean miss;

    private ReplayResult(byte[] body, int status, boolean miss) {
      this.body = body;
      this.status = status;
      this.miss = miss;
    }

    public static ReplayResult hit(byte[] body, int status) {
      return new ReplayResult(body, status, false);
    }

    public static ReplayResult miss() {
      return new ReplayResult(null, -1, true);
    }

    public byte[] getBody() {
      return body;
    }

    public int getStatus() {
      return status;
    }

    public boolean isError() {
      return status >= 400;
    }

    public boolean isMiss() {
      return miss;
    }
  }

  /**
   * Volatile so that a handler set on one thread is seen by threads running the advice.
   */
  private static volatile Handler handler;

  public static void setHandler(Handler h) {
    handler = h;
  }

  public static Handler getHandler() {
    return handler;
  }

  public static boolean isActive() {
    Handler h = handler;
    return h != null && h.isActive();
  }

  private static final ThreadLocal<Boolean> ADVICE_REENTRY = new ThreadLocal<>();

  /**
   * Returns true only for the first entry on a thread; nested entries get false. exitAdvice
   * removes the flag outright instead of counting, so a call from a nested level would also end
   * the outer guard.
   */
  public static boolean enterAdvice() {
    if (Boolean.TRUE.equals(ADVICE_REENTRY.get())) {
      return false;
    }
    ADVICE_REENTRY.set(Boolean.TRUE);
    return true;
  }

  public static void exitAdvice() {
    ADVICE_REENTRY.remove();
  }

  public static boolean isReplay() {
    Handler h = handler;
    return h != null && h.isReplay();
  }

  public static boolean isRecord() {
    Handler h = handler;
    return h != null && h.isRecord();
  }

  public static void enter() {
    Handler h = handler;
    if (h != null) h.enter();
  }

  /**
   * With no handler installed this reports true.
   */
  public static boolean exitAndValidate() {
    Handler h = handler;
    return h == null || h.exitAndValidate();
  }

  /**
   * Null here means no handler is installed, which is distinct from a ReplayResult whose isMiss is
   * true.
   */
  public static ReplayResult tryReplay(
      String method, String url, String requestBodyBase64) {
    Handler h = handler;
    if (h == null) return null;
    return h.tryReplay(method, url, requestBodyBase64);
  }

  public static void record(
      String method, String url, String requestBodyBase64, byte[] body, int status) {
    Handler h = handler;
    if (h != null) h.record(method, url, requestBodyBase64, body, status);
  }

  // --- request body capture ---------------------------------------------

  private static final Map<Object, ByteArrayOutputStream> REQUEST_BODY =
      Collections.synchronizedMap(new WeakHashMap<Object, ByteArrayOutputStream>());

  /**
   * Caps captured request bytes at 1 << 20 = 1,048,576 per connection. Bytes beyond the cap still
   * reach the real stream.
   */
  private static final int MAX_CAPTURE_BYTES = 1 << 20;

  /**
   * The original stream comes back unchanged when either argument is null or no handler is set.
   * Otherwise a fresh buffer replaces any earlier one for this connection. Weak keys let an
   * untaken buffer disappear once the connection is collected.
   */
  public static OutputStream captureOutputStream(Object conn, OutputStream original) {
    if (conn == null || original == null) return original;
    if (handler == null) return original;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    REQUEST_BODY.put(conn, buf);
    return new TeeOutputStream(original, buf);
  }

  /**
   * Removes the entry, so a body can be taken once; a second call returns null.
   */
  public static byte[] takeRequestBody(Object conn) {
    if (conn == null) return null;
    ByteArrayOutputStream buf = REQUEST_BODY.remove(conn);
    if (buf == null) return null;
    return buf.toByteArray();
  }

  private static final class TeeOutputStream extends FilterOutputStream {
    private final ByteArrayOutputStream buffer;

    TeeOutputStream(OutputStream out, ByteArrayOutputStream buffer) {
      super(out);
      this.buffer = buffer;
    }

    @Override
    public void write(int b) throws IOException {
      out.write(b);
      if (buffer.size() < MAX_CAPTURE_BYTES) {
        buffer.write(b);
      }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
      // Example: with 1,048,000 bytes already buffered and len 1000, remaining is 576, so only 576
      // bytes are copied while all 1000 go to out.
      int remaining = MAX_CAPTURE_BYTES - buffer.size();
      if (remaining > 0) {
        buffer.write(b, off, Math.min(len, remaining));
      }
    }
  }

  // --- encoding helpers ---------------------------------------------------

  private static final List<String> BODY_METHODS =
      Collections.unmodifiableList(java.util.Arrays.asList("POST", "PUT", "PATCH", "DELETE"));

  private static volatile java.lang.reflect.Field RESPONSE_CODE_FIELD;
  private static volatile boolean RESPONSE_CODE_FIELD_RESOLVED;

  public static String encodeRequest(HttpURLConnection conn, String method) {
    if (conn == null) return null;
    String body = null;
    // Only POST, PUT, PATCH and DELETE consume the captured body, encoded as Base64. For other
    // methods, or an empty or absent body, the URL query is used instead, for example a=1 for
    // ?a=1, and it may be null.
    if (method != null && BODY_METHODS.contains(method)) {
      byte[] out = takeRequestBody(conn);
      if (out != null && out.length > 0) {
        body = Base64.getEncoder().encodeToString(out);
      }
    }
    if (body == null && conn.getURL() != null) {
      body = conn.getURL().getQuery();
    }
    return body;
  }

  /**
   * Reads in 4096-byte chunks until end of stream. A null stream yields an empty array, and the
   * stream is not closed here.
   */
  public static byte[] readAll(InputStream is) throws IOException {
    if (is == null) return new byte[0];
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] tmp = new byte[4096];
    int n;
    while ((n = is.read(tmp)) != -1) {
      buf.write(tmp, 0, n);
    }
    return buf.toByteArray();
  }

  /**
   * Reads the reflected field first; a positive value, such as one seeded by putReplayStatus,
   * avoids getResponseCode, which connects and reads the response if needed. Returns -1 when both
   * attempts fail.
   */
  public static int responseCode(HttpURLConnection conn) {
    if (conn == null) return -1;
    java.lang.reflect.Field f = responseCodeField();
    if (f != null) {
      try {
        int code = f.getInt(conn);
        if (code > 0) return code;
      } catch (Throwable ignore) {
        // fall through to getResponseCode
      }
    }
    try {
      return conn.getResponseCode();
    } catch (Throwable t) {
      return -1;
    }
  }

  /**
   * A null stream and any thrown error both collapse to an empty array.
   */
  public static byte[] readErrorStream(HttpURLConnection conn) {
    if (conn == null) return new byte[0];
    try {
      InputStream err = conn.getErrorStream();
      if (err == null) return new byte[0];
      return readAll(err);
    } catch (Throwable t) {
      return new byte[0];
    }
  }

  /**
   * Every read throws IOException with the given message. Bulk reads inherited from InputStream
   * call read() first, so they throw too.
   */
  public static InputStream failingStream(String message) {
    return new FailingInputStream(message);
  }

  private static java.lang.reflect.Field responseCodeField() {
    // Lazy lookup with double-checked locking: the field is stored before the volatile flag is
    // set, so a thread seeing the flag also sees the field. A failed lookup is cached as null and
    // never retried.
    if (RESPONSE_CODE_FIELD_RESOLVED) return RESPONSE_CODE_FIELD;
    synchronized (JdkHttpClientBridge.class) {
      if (!RESPONSE_CODE_FIELD_RESOLVED) {
        java.lang.reflect.Field f = null;
        try {
          f = HttpURLConnection.class.getDeclaredField("responseCode");
          f.setAccessible(true);
        } catch (Throwable t) {
          f = null;
        }
        RESPONSE_CODE_FIELD = f;
        RESPONSE_CODE_FIELD_RESOLVED = true;
      }
    }
    return RESPONSE_CODE_FIELD;
  }

  private static void preseatResponseCode(Object conn, int status) {
    if (!(conn instanceof HttpURLConnection)) return;
    // Skips non-positive statuses, non-HttpURLConnection objects and an unresolved field, leaving
    // the connection untouched.
    if (status <= 0) return;
    java.lang.reflect.Field f = responseCodeField();
    if (f == null) return;
    try {
      f.setInt(conn, status);
    } catch (Throwable ignore) {
      // best-effort
    }
  }

  /**
   * Keyed weakly by connection, so entries disappear with collected connections without explicit
   * removal.
   */
  private static final Map<Object, Integer> REPLAY_STATUS =
      Collections.synchronizedMap(new WeakHashMap<Object, Integer>());
  private static final Map<Object, byte[]> REPLAY_ERROR_BODY =
      Collections.synchronizedMap(new WeakHashMap<Object, byte[]>());

  public static void putReplayStatus(Object conn, int status, byte[] errorBody) {
    if (conn == null || status <= 0) return;
    REPLAY_STATUS.put(conn, status);
    // Only statuses of 400 and above keep an error body: a 404 with a body is stored, while a body
    // passed with 200 is dropped. Statuses of zero or below are ignored entirely.
    if (status >= 400 && errorBody != null) {
      REPLAY_ERROR_BODY.put(conn, errorBody);
    }
    preseatResponseCode(conn, status);
  }

  public static int peekReplayStatus(Object conn) {
    if (conn == null) return -1;
    // Returns -1 when no status was stored for this connection.
    Integer s = REPLAY_STATUS.get(conn);
    return s == null ? -1 : s.intValue();
  }

  public static boolean hasReplayStatus(Object conn) {
    return conn != null && REPLAY_STATUS.containsKey(conn);
  }

  public static InputStream peekReplayErrorStream(Object conn) {
    if (conn == null) return null;
    byte[] body = REPLAY_ERROR_BODY.get(conn);
    // Each call wraps the stored bytes in a new stream, so the error body can be read again.
    return body == null ? null : new ByteArrayInputStream(body);
  }

  public static boolean hasReplayErrorBody(Object conn) {
    return conn != null && REPLAY_ERROR_BODY.containsKey(conn);
  }

  static final class FailingInputStream extends InputStream {
    private final String message;

    FailingInputStream(String message) {
      this.message = message;
    }

    @Override
    public int read() throws IOException {
      throw new IOException(message);
    }
  }
}
