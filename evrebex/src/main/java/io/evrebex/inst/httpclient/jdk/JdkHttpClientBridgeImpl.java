/*
 * Implements the JDK HTTP bridge handler that the HttpURLConnection advice calls into: mode
 * checks, the reentrancy guard, and recording or replaying one outbound call as a mocker. Record
 * and replay both build the request mocker in buildRequestMocker, keyed on the URL path, with the
 * method, full URL and request body stored as attributes. This lets a replayed call find what the
 * recorded call stored. The response body is stored as Base64 text with the HTTP status under a
 * status attribute, and tryReplay reverses both.
 */
package io.evrebex.inst.httpclient.jdk;

import io.evrebex.agent.bootstrap.httpclient.JdkHttpClientBridge;
import io.evrebex.agent.bootstrap.model.MockStrategyEnum;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.model.SpMocker;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.RepeatedCollectManager;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.util.MockUtils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Runtime handler for {@link JdkHttpClientBridge}.
 *
 * <p>Delegates to {@link io.evrebex.inst.runtime.context.ContextManager} for mode checks, to
 * {@link io.evrebex.inst.runtime.context.RepeatedCollectManager} for the reentrancy guard, and to
 * {@link io.evrebex.inst.runtime.util.MockUtils} for recording and replaying mockers.
 */
public class JdkHttpClientBridgeImpl implements JdkHttpClientBridge.Handler {

    /**
     * Attribute key under which the request body is repeated alongside the request mocker's own
     * body.
     */
    private static final String ATTR_REQUEST_CONTENT = "RequestContent";

    // ------------------------------------------------------------------
    // Mode queries
    // ------------------------------------------------------------------

    @Override
    public boolean isActive() {
        // True while either recording or replaying; the advice skips all its work when this is
        // false.
        return ContextManager.needRecordOrReplay();
    }

    @Override
    public boolean isReplay() {
        return ContextManager.needReplay();
    }

    @Override
    public boolean isRecord() {
        return ContextManager.needRecord();
    }

    // ------------------------------------------------------------------
    // Reentrancy guard
    // ------------------------------------------------------------------

    @Override
    public void enter() {
        RepeatedCollectManager.enter();
    }

    @Override
    public boolean exitAndValidate() {
        // Paired with enter(); the advice acts on the call's outcome only when this returns true.
        return RepeatedCollectManager.exitAndValidate();
    }

    // ------------------------------------------------------------------
    // Replay
    // ------------------------------------------------------------------

    @Override
    public JdkHttpClientBridge.ReplayResult tryReplay(
            final String method, final String url, final String requestBody) {
        // Returns null rather than a miss when not replaying, so the caller falls through to the
        // real call.
        if (!ContextManager.needReplay()) {
            return null;
        }
        try {
            final SpMocker reqMocker = buildRequestMocker(method, url, requestBody);
            final Mocker resp = MockUtils.replayMocker(reqMocker, MockStrategyEnum.FIND_LAST);
            // A hit needs a response mocker with a target response. Anything else, including an
            // exception below, falls through to the miss path.
            if (resp != null && resp.getTargetResponse() != null) {
                // Stored as Base64 by record(); decode before returning to the caller.
                final String base64 = resp.getTargetResponse().getBody();
                byte[] bytes;
                // A null or empty stored body replays as zero bytes, for example a recorded
                // response that had no body.
                if (base64 != null && !base64.isEmpty()) {
                    try {
                        bytes = Base64.getDecoder().decode(base64);
                    } catch (final IllegalArgumentException iae) {
                        // Not valid Base64: use the raw UTF-8 bytes.
                        bytes = base64.getBytes(StandardCharsets.UTF_8);
                    }
                } else {
                    bytes = new byte[0];
                }
                // A status of -1 means the recorded status could not be read.
                final int status = readRecordedStatus(resp);
                return JdkHttpClientBridge.ReplayResult.hit(bytes, status);
            }
        } catch (final Throwable t) {
            LogManager.warn("[sp]jdkHttpReplay error", t);
        }
        LogManager.warn("[sp]jdkHttpReplay miss",
                "no recorded mocker matched this outbound HTTP call (not a real call -> short-circuited "
                        + "to avoid hitting the external system). method=" + method
                        + ", url=" + url);
        // Once replay is active, every non-hit becomes a miss. The advice turns a miss into a
        // failing stream instead of making a real network call.
        return JdkHttpClientBridge.ReplayResult.miss();
    }

    // ------------------------------------------------------------------
    // Record
    // ------------------------------------------------------------------

    @Override
    public void record(
            final String method, final String url, final String requestBody,
            final byte[] respBody, final int status) {
        // Outside record mode nothing is stored, even when the advice calls in.
        if (!ContextManager.needRecord()) {
            return;
        }
        try {
            final SpMocker m = buildRequestMocker(method, url, requestBody);
            // A null response body is stored as empty. Base64 keeps binary bodies intact in the
            // String-typed body; for example, bytes {0x48,0x69} become "SGk=".
            m.getTargetResponse().setBody(Base64.getEncoder().encodeToString(respBody == null ? new byte[0] : respBody));
            m.getTargetResponse().setType(String.class.getName());
            final Map<String, Object> respAttrs = new HashMap<>();
            // The status is stored as an Integer, which readRecordedStatus reads back through its
            // Number branch.
            respAttrs.put("status", status);
            m.getTargetResponse().setAttributes(respAttrs);
            // Any failure while building or storing is only logged, so recording does not break
            // the caller's request.
            MockUtils.recordMocker(m);
        } catch (final Throwable t) {
            LogManager.warn("[sp]jdkHttpRecord error", t);
        }
    }

    // ------------------------------------------------------------------
    // Private helpers
    // ------------------------------------------------------------------

    private SpMocker buildRequestMocker(
            final String method, final String url, final String requestBody) {
        // Mockers are created from the path only; the full URL, method and body go into
        // attributes.
        final String path = pathOf(url);
        final SpMocker m = MockUtils.createHttpClient(path);
        // Null inputs are stored as empty strings, so record and replay build equal attributes for
        // them.
        m.getTargetRequest().setBody(requestBody != null ? requestBody : "");
        m.getTargetRequest().setType(String.class.getName());
        final Map<String, Object> attrs = new HashMap<>();
        attrs.put("HttpMethod", method);
        attrs.put("URL", url != null ? url : "");
        attrs.put(ATTR_REQUEST_CONTENT, requestBody != null ? requestBody : "");
        m.getTargetRequest().setAttributes(attrs);
        return m;
    }

    /**
     * Best-effort extraction of the HTTP status code persisted alongside the response body
     * (stored under {@code attributes.status} when {@link #record} wrote the mocker). Returns
     * -1 when it is absent or unreadable.
     */
    private static int readRecordedStatus(final Mocker responseMocker) {
        try {
            if (responseMocker.getTargetResponse() == null
                    || responseMocker.getTargetResponse().getAttributes() == null) {
                return -1;
            }
            final Object v = responseMocker.getTargetResponse().getAttributes().get("status");
            // Numbers are accepted directly. A String such as " 404 " is trimmed and parsed to
            // 404, and an unparsable one reaches the catch and yields -1.
            if (v instanceof Number) {
                return ((Number) v).intValue();
            }
            if (v instanceof String) {
                return Integer.parseInt(((String) v).trim());
            }
            return -1;
        } catch (final Throwable ignored) {
            return -1;
        }
    }

    private static String pathOf(final String url) {
        if (url == null) {
            return "";
        }
        try {
            return new URL(url).getPath();
        } catch (final Exception ignored) {
            return url;
        }
    }
}
