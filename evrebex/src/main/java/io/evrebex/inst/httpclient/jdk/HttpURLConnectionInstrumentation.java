package io.evrebex.inst.httpclient.jdk;

import io.evrebex.agent.bootstrap.httpclient.JdkHttpClientBridge;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.method.MethodDescription;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Byte Buddy instrumentation for {@link HttpURLConnection} covering three code paths:
 *
 * <ul>
 *   <li><strong>getInputStream</strong> — handles replay short-circuit and records the response,
 *       including the error case on a thrown exception.
 *   <li><strong>getOutputStream</strong> — wraps the stream to capture written body bytes for recording.
 *   <li><strong>getErrorStream</strong> — restores the HTTP error body when replay synthesized an
 *       error status or recording drained the error stream.
 * </ul>
 *
 * <p>Each advice talks to SP only through {@code JdkHttpClientBridge}.
 */
public class HttpURLConnectionInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        // Matches the JDK's concrete HTTP implementation class rather than the abstract
        // java.net.HttpURLConnection.
        return ElementMatchers.named("sun.net.www.protocol.http.HttpURLConnection");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        final ElementMatcher<MethodDescription> inputMatcher =
                ElementMatchers.named("getInputStream").and(ElementMatchers.takesArguments(0))
                        .and(ElementMatchers.returns(InputStream.class));
        final ElementMatcher<MethodDescription> outputMatcher =
                ElementMatchers.named("getOutputStream").and(ElementMatchers.takesArguments(0))
                        .and(ElementMatchers.returns(OutputStream.class));
        final ElementMatcher<MethodDescription> errorStreamMatcher =
                ElementMatchers.named("getErrorStream").and(ElementMatchers.takesArguments(0))
                        .and(ElementMatchers.returns(InputStream.class));

        return Arrays.asList(
                new MethodInstrumentation(inputMatcher, GetInputStreamAdvice.class.getName()),
                new MethodInstrumentation(outputMatcher, GetOutputStreamAdvice.class.getName()),
                new MethodInstrumentation(errorStreamMatcher, GetErrorStreamAdvice.class.getName()));
    }

    // -------------------------------------------------------------------------
    // Advice: getInputStream (combined OnMethodEnter + OnThrowable)
    // -------------------------------------------------------------------------

    public static class GetInputStreamAdvice {

        /**
         * OnMethodEnter: reentrancy guard + replay short-circuit.
         * {@code skipOn = Advice.OnNonDefaultValue.class} skips the method body when enter returns true.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(
                @Advice.This HttpURLConnection conn,
                @Advice.Local("replayBody") byte[] replayBody,
                @Advice.Local("replayError") boolean replayError,
                @Advice.Local("replayMiss") boolean replayMiss,
                @Advice.Local("outermost") boolean outermost,
                @Advice.FieldValue("inputStream") InputStream answered,
                @Advice.FieldValue("rememberedException") Exception failed) {
            // When inactive, outermost stays false, so onExit returns at once and exitAdvice is
            // not called for this invocation. A connection that has already answered (e.g.
            // getResponseCode() read it first) hands back its kept stream or exception, which was
            // recorded then.
            if (!JdkHttpClientBridge.isActive() || answered != null || failed != null) {
                return false;
            }
            // Only the outermost advice invocation does any work. It is paired with exitAdvice in
            // the finally block of onExit, so nested calls neither replay nor record twice.
            outermost = JdkHttpClientBridge.enterAdvice();
            if (!outermost) {
                return false;
            }
            // Paired with exitAndValidate at the start of onExit.
            JdkHttpClientBridge.enter();
            if (!JdkHttpClientBridge.isReplay()) {
                return false;
            }
            final String method = conn.getRequestMethod();
            final String url = conn.getURL() != null ? conn.getURL().toString() : "";
            final String requestBody = JdkHttpClientBridge.encodeRequest(conn, method);

            final JdkHttpClientBridge.ReplayResult rr = JdkHttpClientBridge.tryReplay(method, url, requestBody);
            // Null means no replay decision was made, and the real method body runs.
            if (rr == null) {
                return false;
            }
            // Returning true skips the original body, so no network call is made. onExit then
            // supplies a stream built from the miss.
            if (rr.isMiss()) {
                replayMiss = true;
                return true;
            }
            if (rr.isError()) {
                // The status and error body are stored on the connection so that getErrorStream
                // can hand the body back later. onExit then throws an IOException, matching how
                // getInputStream reports an error status.
                JdkHttpClientBridge.putReplayStatus(conn, rr.getStatus(), rr.getBody());
                replayError = true;
                return true;
            }
            // On success only the status is stored. The body is kept in a local for onExit to
            // wrap.
            JdkHttpClientBridge.putReplayStatus(conn, rr.getStatus(), null);
            replayBody = rr.getBody();
            return true;
        }

        /**
         * OnMethodExit + OnThrowable:
         * - Replay success / miss / error short-circuit
         * - Record path (both normal return and exception)
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.This HttpURLConnection conn,
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) InputStream result,
                @Advice.Thrown(readOnly = false, typing = Assigner.Typing.DYNAMIC) Throwable thrown,
                @Advice.Local("replayBody") byte[] replayBody,
                @Advice.Local("replayError") boolean replayError,
                @Advice.Local("replayMiss") boolean replayMiss,
                @Advice.Local("outermost") boolean outermost,
                @Advice.FieldValue(value = "inputStream", readOnly = false) InputStream answered) {

            if (!outermost) {
                return;
            }
            // The finally block runs exitAdvice on every path, including the early returns, which
            // keeps the enterAdvice pairing balanced.
            try {
                // When validation fails, nothing is substituted or recorded.
                if (!JdkHttpClientBridge.exitAndValidate()) {
                    return;
                }

                // --- Replay miss: return a failing stream ---
                if (replayMiss) {
                    // The miss is reported through the returned stream instead of through
                    // getInputStream itself. This is why any exception is cleared.
                    thrown = null;
                    result = JdkHttpClientBridge.failingStream(
                            "[sp]jdkHttpReplay miss: no recorded response for "
                                    + (conn.getURL() != null ? conn.getURL().toString() : "unknown URL"));
                    return;
                }

                // --- Replay recorded HTTP error: surface it as an IOException ---
                if (replayError) {
                    result = null;
                    // This replaces the null result from the skipped body with an exception
                    // carrying the stored status.
                    thrown = new IOException("[sp]jdkHttpReplay recorded HTTP error "
                            + JdkHttpClientBridge.peekReplayStatus(conn)
                            + " for "
                            + (conn.getURL() != null ? conn.getURL().toString() : "unknown URL"));
                    return;
                }

                // --- Replay success ---
                if (replayBody != null) {
                    thrown = null;
                    // Each successful replay hands back a fresh in-memory stream over the recorded
                    // bytes.
                    result = new ByteArrayInputStream(replayBody);
                    return;
                }

                // --- Record path ---
                if (!JdkHttpClientBridge.isRecord()) {
                    return;
                }
                final String method = conn.getRequestMethod();
                final String url = conn.getURL() != null ? conn.getURL().toString() : "";
                final String requestBody = JdkHttpClientBridge.encodeRequest(conn, method);

                // A null result with nothing thrown records nothing.
                if (thrown == null && result != null) {
                    // Reading the body for the recording consumes the original stream, so the
                    // caller gets an in-memory copy of the same bytes instead, also kept as the
                    // connection's stream for its later getInputStream() calls.
                    final byte[] body = JdkHttpClientBridge.readAll(result);
                    result = new ByteArrayInputStream(body);
                    answered = result;
                    final int status = JdkHttpClientBridge.responseCode(conn);
                    JdkHttpClientBridge.record(method, url, requestBody, body, status);
                } else if (thrown != null) {
                    // Record the HTTP error response body read from the error stream.
                    final byte[] errorBody = JdkHttpClientBridge.readErrorStream(conn);
                    final int status = JdkHttpClientBridge.responseCode(conn);
                    // Reading it here drains the connection's error stream, so getErrorStream
                    // hands the caller these bytes instead.
                    JdkHttpClientBridge.putReplayStatus(conn, status, errorBody);
                    JdkHttpClientBridge.record(method, url, requestBody, errorBody, status);
                }
            } catch (Throwable ignored) {
                // suppress — never let SP advice disrupt the caller
            } finally {
                JdkHttpClientBridge.exitAdvice();
            }
        }
    }

    // -------------------------------------------------------------------------
    // Advice: getOutputStream (request body capture)
    // -------------------------------------------------------------------------

    public static class GetOutputStreamAdvice {

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(
                @Advice.This HttpURLConnection conn,
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) OutputStream result) {
            // The stream is wrapped in both record and replay modes whenever SP is active. A null
            // stream is left as is.
            if (result == null || !JdkHttpClientBridge.isActive()) {
                return;
            }
            result = JdkHttpClientBridge.captureOutputStream(conn, result);
        }
    }

    // -------------------------------------------------------------------------
    // Advice: getErrorStream (replayed error body)
    // -------------------------------------------------------------------------

    public static class GetErrorStreamAdvice {

        /**
         * When OnEnter synthesized an error-status replay, or the record path drained the error
         * stream, restore the body here. Otherwise the original result is left untouched.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(
                @Advice.This HttpURLConnection conn,
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) InputStream result) {
            // Outside record and replay the real error stream is always returned.
            if (!JdkHttpClientBridge.isActive()) {
                return;
            }
            if (JdkHttpClientBridge.hasReplayErrorBody(conn)) {
                final InputStream replayed = JdkHttpClientBridge.peekReplayErrorStream(conn);
                // If no stored stream is available, the original error stream is kept.
                if (replayed != null) {
                    result = replayed;
                }
            }
        }
    }
}
