/*
 * Records and replays outbound Armeria client calls as HTTP_CLIENT mockers. captureRequestBody
 * runs first: it splits the request with a duplicator, so one copy goes to the backend while
 * another is aggregated into a body future, which is then passed to the of factory. Each instance
 * fixes the current SpContext, the start time and the operation name when it is built. replay
 * looks up a recorded response for the request, while recordAsync and recordOnError store the real
 * response or the failure. recoverFromRoot and clearRestored bind and unbind the trace id taken
 * from the root server context around a client call. Response bodies are stored as Base64, with
 * the status kept in the attributes.
 */
package io.evrebex.inst.armeria;

import com.linecorp.armeria.client.ClientRequestContext;
import com.linecorp.armeria.common.AggregatedHttpRequest;
import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpHeaderNames;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpRequestDuplicator;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.common.SplitHttpResponse;
import com.linecorp.armeria.server.ServiceRequestContext;

import io.netty.util.AsciiString;
import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.TraceContextManager;
import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.MockStrategyEnum;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.model.SpMocker;
import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.util.MockUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Capture/consume extractor for Armeria client outbound replay.
 */
public class ArmeriaClientExtractor {

    /**
     * Request attribute key for the header map, stored beside "HttpMethod".
     */
    private static final String KEY_HEADERS = "Headers";
    private static final String KEY_STATUS = "status";
    /**
     * Marks the stored response body as Base64; replay decodes it on that basis.
     */
    private static final String KEY_BODY_BASE64 = "bodyBase64";
    /**
     * Turns epoch milliseconds into nanoseconds, e.g. 1500 ms becomes 1_500_000_000 ns; precision
     * stays at whole milliseconds.
     */
    private static final long NANOS_PER_MILLI = 1_000_000L;

    private final ClientRequestContext ctx;
    private final HttpRequest req;
    /**
     * Taken on the thread that builds the extractor; the recording paths use it later inside
     * future callbacks, which may run on other threads, whereas replay reads the current context
     * instead.
     */
    private final SpContext capturedContext;

    private final String operationName;
    private final long startMs;

    /**
     * Future of the aggregated client request body, as produced by {@link #captureRequestBody(HttpRequest)};
     * null if capture was disabled or failed.
     * Read by {@code makeMocker()} to fill the request body of the HTTP_CLIENT mocker.
     */
    private final CompletableFuture<AggregatedHttpRequest> requestBodyFuture;

    /**
     * Constructor with an optional body future.
     *
     * @param ctx client request context
     * @param req request
     * @param capturedContext captured sp-context
     * @param requestBodyFuture future of this request's body,
     *                          or null if not captured
     */
    private ArmeriaClientExtractor(ClientRequestContext ctx,
            HttpRequest req,
            SpContext capturedContext,
            CompletableFuture<AggregatedHttpRequest> requestBodyFuture) {
        this.ctx = ctx;
        this.req = req;
        this.capturedContext = capturedContext;
        // Worked out here because every mocker built later uses it as its operation name.
        this.operationName = buildOperationName(req);
        this.startMs = System.currentTimeMillis();
        this.requestBodyFuture = requestBodyFuture;
    }

    /** Factory without body capture. */
    public static ArmeriaClientExtractor of(ClientRequestContext ctx, HttpRequest req) {
        // With no body future, the request body of the mocker falls back to the operation name.
        return new ArmeriaClientExtractor(ctx, req, ContextManager.currentContext(), null);
    }

    /** Factory carrying a pre-captured body future. */
    public static ArmeriaClientExtractor of(ClientRequestContext ctx, HttpRequest req,
            CompletableFuture<AggregatedHttpRequest> requestBodyFuture) {
        return new ArmeriaClientExtractor(ctx, req, ContextManager.currentContext(), requestBodyFuture);
    }

    /**
     * Capture the client request body (duplicator).
     *
     * @return Object[] {@code {CompletableFuture<AggregatedHttpRequest> bodyFuture, HttpRequest reqForExecution}}
     */
    public static Object[] captureRequestBody(HttpRequest originalReq) {
        // When capture is off, the caller sends the original request and gets no body future.
        if (!isCaptureBodyEnabled()) {
            return new Object[] { null, originalReq };
        }

        HttpRequestDuplicator duplicator = null;
        HttpRequest reqForBackend = null;
        try {
            long maxBytes = getMaxCaptureBytes();
            // A body declared larger than the limit is sent as is and not recorded.
            if (originalReq.headers().getLong(HttpHeaderNames.CONTENT_LENGTH, -1L) > maxBytes) {
                return new Object[] { null, originalReq };
            }
            // The duplicator has no limit of its own, so the backend copy is never aborted; an
            // oversized body only leaves the recording empty.
            duplicator = originalReq.toDuplicator(Long.MAX_VALUE);
            // The first duplicate is the request actually sent to the backend.
            reqForBackend = duplicator.duplicate();
            // The second duplicate is buffered in full; with the 2 MiB default (2,097,152 bytes),
            // a 3 MB body completes the future with null, so nothing is recorded.
            CompletableFuture<AggregatedHttpRequest> bodyFuture = duplicator.duplicate().aggregate()
                .thenApply(agg -> agg.content().length() > maxBytes ? null : agg);
            // Closing only stops further duplicates from being taken; the two already taken still
            // receive the stream.
            duplicator.close();
            return new Object[] { bodyFuture, reqForBackend };
        } catch (Throwable t) {
            try {
                LogManager.warn("[sp]armeriaClient.captureRequestBody.fail",
                    "uri=" + safeUri(originalReq)
                        + " cause=" + t.getClass().getName() + ":" + t.getMessage()
                        + " duplicatorAcquired=" + (duplicator != null)
                        + " firstDupAcquired=" + (reqForBackend != null));
            } catch (Throwable ignore) {
                // ignore
            }
            // In every failure case the body future is null; the backend duplicate is returned
            // when one was taken, otherwise the original request.
            if (duplicator == null) {
                return new Object[] { null, originalReq };
            }
            if (reqForBackend != null) {
                return new Object[] { null, reqForBackend };
            }
            return new Object[] { null, originalReq };
        }
    }

    private static boolean isCaptureBodyEnabled() {
        try {
            // Capture stays on when the key is absent and when reading the config fails.
            return Config.get().getBoolean("sp.armeria.client.capture.body", true);
        } catch (Throwable t) {
            return true;
        }
    }

    private static long getMaxCaptureBytes() {
        final long defaultValue = 2L * 1024L * 1024L;
        try {
            String v = Config.get().getString("sp.armeria.client.capture.maxBytes");
            if (v == null || v.isEmpty()) return defaultValue;
            long parsed = Long.parseLong(v);
            // Only values from 4096 to 67,108,864 (64 MiB) are accepted; for example 1024 or a
            // non-numeric value, which throws NumberFormatException, falls back to 2 MiB.
            if (parsed < 4096L || parsed > 64L * 1024L * 1024L) return defaultValue;
            return parsed;
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    private static String safeUri(HttpRequest req) {
        try {
            // Used only in log text, so it never throws.
            return req == null ? "null" : String.valueOf(req.uri());
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /**
     * Recover the sp-context from the trace id stored on the root service request context,
     * and bind that trace id to the current thread.
     */
    public static SpContext recoverFromRoot(ClientRequestContext ctx) {
        try {
            // The root is the server request context the client call runs under; with none, no
            // context can be recovered.
            ServiceRequestContext root = ctx.root();
            if (root == null) return null;
            String traceId = root.attr(ArmeriaServerExtractor.SP_TRACE_ID);
            if (traceId == null || traceId.isEmpty()) return null;
            SpContext context = ContextManager.getContext(traceId);
            if (context == null) return null;
            // The trace id is bound to the thread only after a matching context is found; callers
            // pair this with clearRestored.
            TraceContextManager.set(traceId);
            return context;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Clear the trace id previously bound by {@link #recoverFromRoot(ClientRequestContext)}.
     */
    public static void clearRestored() {
        try {
            TraceContextManager.remove();
        } catch (Throwable ignore) {
        }
    }

    private static String buildOperationName(HttpRequest req) {
        try {
            String path = req.path();
            // A null or empty path, or any exception, gives the fixed name "armeria-client".
            if (path == null || path.isEmpty()) {
                return "armeria-client";
            }
            return path;
        } catch (Throwable t) {
            return "armeria-client";
        }
    }

    public HttpResponse replay() {
        // Unlike the recording paths, replay builds its lookup mocker from the context current at
        // replay time.
        Mocker mocker = this.makeMocker(ContextManager.currentContext());
        Mocker responseMocker = MockUtils.replayMocker(mocker, MockStrategyEnum.FIND_LAST);
        // A match counts only if it has a response with a non-empty body; anything else logs a
        // miss and returns null.
        if (responseMocker != null &&
                responseMocker.getTargetResponse() != null &&
                !StringUtil.isEmpty(responseMocker.getTargetResponse().getBody())) {

            String base64 = responseMocker.getTargetResponse().getBody();
            byte[] bytes;
            try {
                // A body that is not valid Base64, such as "hello world" with its space, is used
                // as raw UTF-8 bytes instead.
                bytes = Base64.getDecoder().decode(base64);
            } catch (IllegalArgumentException notBase64) {
                bytes = base64.getBytes(StandardCharsets.UTF_8);
            }
            int status = readStatus(responseMocker);

            // Only the status is restored; the replayed response carries no recorded headers.
            return HttpResponse.of(ResponseHeaders.of(status), HttpData.copyOf(bytes));
        }
        LogManager.warn("[sp]armeriaClientReplay miss", "operation:" + this.operationName);
        return null;
    }

    /**
     * Record the response of a client call.
     * For non-streaming responses: aggregates the body and records the mocker once it completes.
     * Streaming responses (SSE, gRPC) are passed through without being recorded.
     */
    public HttpResponse recordAsync(HttpResponse response) {
        if (response == null) {
            return null;
        }
        final SpContext capturedCtx = this.capturedContext;

        // Splitting exposes the headers first, so the content type can decide whether to buffer
        // the body.
        final SplitHttpResponse split = response.split();
        return HttpResponse.from(split.headers().thenCompose(respHeaders -> {
            // SSE and gRPC responses are joined back without aggregation and are never recorded.
            if (isEventStream(respHeaders) || isGrpc(respHeaders)) {
                return CompletableFuture.completedFuture(HttpResponse.of(respHeaders, split.body()));
            }
            HttpResponse recombined = HttpResponse.of(respHeaders, split.body());
            // Aggregation holds the whole body in memory; the caller gets a response rebuilt from
            // the aggregate, so it still sees the body.
            return recombined.aggregate().thenApply(agg -> {
                try {
                    int status = HttpStatus.OK.code();
                    // A missing or unreadable status is recorded as 200.
                    try { if (agg.status() != null) status = agg.status().code(); } catch (Throwable ignore) {}
                    byte[] body;
                    try {
                        body = agg.content() == null ? new byte[0] : agg.content().array();
                    } catch (Throwable t) {
                        body = new byte[0];
                    }
                    // Recording failures are only logged; the aggregated response is returned
                    // either way.
                    doRecord(capturedCtx, status, body);
                } catch (Throwable t) {
                    LogManager.warn("[sp]armeriaClientRecord error", t);
                }
                return agg.toHttpResponse();
            });
        }));
    }

    private static boolean isEventStream(ResponseHeaders headers) {
        try {
            if (headers == null) return false;
            MediaType ct = headers.contentType();
            if (ct == null) return false;
            return ct.is(MediaType.EVENT_STREAM) || ct.toString().toLowerCase().contains("text/event-stream");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Detects gRPC request content types (application/grpc[+proto|+json]).
     */
    public static boolean isGrpcRequest(HttpRequest req) {
        try {
            if (req == null) return false;
            MediaType ct = req.contentType();
            // Any content type containing "grpc" in any letter case matches, e.g.
            // application/grpc+proto.
            return ct != null && ct.toString().toLowerCase().contains("grpc");
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isGrpc(ResponseHeaders headers) {
        try {
            if (headers == null) return false;
            MediaType ct = headers.contentType();
            if (ct == null) return false;
            return ct.toString().toLowerCase().contains("grpc");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Record an outbound mocker when the call failed before producing a response.
     */
    public void recordOnError(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        final SpContext capturedCtx = this.capturedContext;
        // With no captured context (the call ran outside a trace), no failure is recorded.
        if (capturedCtx == null) {
            return;
        }
        Mocker mocker = this.makeMocker(capturedCtx);
        mocker.setStartTimeUnixNano(this.startMs * NANOS_PER_MILLI);
        mocker.setEndTimeUnixNano(System.currentTimeMillis() * NANOS_PER_MILLI);
        Map<String, Object> responseAttributes = new HashMap<>();
        // A failure is stored as a synthetic 500 whose Base64 body is the throwable's toString,
        // e.g. "java.io.IOException: reset", encoded with the platform default charset.
        responseAttributes.put(KEY_STATUS, 500);
        responseAttributes.put(KEY_BODY_BASE64, Boolean.TRUE);
        responseAttributes.put("sp.throwableClass", throwable.getClass().getName());
        mocker.getTargetResponse().setAttributes(responseAttributes);
        mocker.getTargetResponse().setBody(Base64.getEncoder().encodeToString(String.valueOf(throwable).getBytes()));
        mocker.getTargetResponse().setType(String.class.getName());
        MockUtils.recordMocker(mocker);
    }

    private void doRecord(SpContext capturedCtx, int status, byte[] body) {
        // Calls without a captured context are not recorded.
        if (capturedCtx == null) {
            return;
        }
        Mocker mocker = this.makeMocker(capturedCtx);
        mocker.setStartTimeUnixNano(this.startMs * NANOS_PER_MILLI);
        mocker.setEndTimeUnixNano(System.currentTimeMillis() * NANOS_PER_MILLI);
        Map<String, Object> responseAttributes = new HashMap<>();
        responseAttributes.put(KEY_STATUS, status);
        responseAttributes.put(KEY_BODY_BASE64, Boolean.TRUE);
        mocker.getTargetResponse().setAttributes(responseAttributes);
        // Base64 lets binary bodies be stored as text; replay reverses the encoding.
        mocker.getTargetResponse().setBody(Base64.getEncoder().encodeToString(body));
        mocker.getTargetResponse().setType(String.class.getName());
        MockUtils.recordMocker(mocker);
    }

    /**
     * Build the HTTP_CLIENT mocker.
     *
     * <p>The request carries the headers and HTTP method as attributes; its body is the
     * captured request body as UTF-8 text, or the operation name when no body is available.
     */
    private Mocker makeMocker(SpContext context) {
        SpMocker mocker = MockUtils.create(MockCategoryType.HTTP_CLIENT, this.operationName, context);
        Map<String, Object> requestAttributes = new HashMap<>();
        requestAttributes.put(KEY_HEADERS, this.headersToMap());
        requestAttributes.put("HttpMethod", safeMethod());

        // Use the captured body only if its future has already completed
        String bodyContent = "";
        if (requestBodyFuture != null) {
            try {
                // getNow never blocks: a body still in flight, or one dropped as oversized (null),
                // leaves bodyContent empty; a failed future throws here and is logged.
                AggregatedHttpRequest agg = requestBodyFuture.getNow(null);
                if (agg != null) {
                    bodyContent = agg.contentUtf8();
                }
            } catch (Throwable t) {
                try {
                    LogManager.warn("[sp]armeriaClient.makeMocker.readBody.fail",
                        "operation=" + this.operationName + " cause=" + t.getClass().getName());
                } catch (Throwable ignore) {}
            }
        }

        // An empty body, as with a typical GET, is replaced by the operation name, e.g.
        // "/user/login".
        if (bodyContent.isEmpty()) {
            bodyContent = this.operationName;
        }

        mocker.getTargetRequest().setAttributes(requestAttributes);
        mocker.getTargetRequest().setBody(bodyContent);
        mocker.getTargetRequest().setType(String.class.getName());
        return mocker;
    }

    private static boolean isBinaryContentType(MediaType ct) {
        if (ct == null) return false;
        try {
            // The match is case-insensitive on substrings, so "application/x-protobuf" counts as
            // binary.
            String type = ct.toString().toLowerCase();
            return type.contains("octet-stream")
                    || type.contains("hessian")
                    || type.contains("protobuf")
                    || type.contains("grpc")
                    || type.contains("application/x-hessian");
        } catch (Throwable t) {
            return false;
        }
    }

    private int readStatus(Mocker mocker) {
        try {
            // A Number is used as is and any other value is parsed as text, e.g. "404" gives 404;
            // a missing or unparsable value gives 200.
            Object s = mocker.getTargetResponse().getAttributes().get(KEY_STATUS);
            if (s instanceof Number) {
                return ((Number) s).intValue();
            }
            if (s != null) {
                return Integer.parseInt(s.toString());
            }
        } catch (Throwable ignore) {
        }
        return HttpStatus.OK.code();
    }

    private String safeMethod() {
        try {
            return this.req.method().name();
        } catch (Throwable t) {
            // An empty method string is recorded when the method cannot be read.
            return "";
        }
    }

    private Map<String, String> headersToMap() {
        Map<String, String> map = new HashMap<>();
        try {
            for (Map.Entry<AsciiString, String> e : this.req.headers()) {
                String name = e.getKey().toString();
                // Pseudo-headers such as ":path" are skipped; for a repeated header name the last
                // value wins, and an error midway keeps the headers collected so far.
                if (name.startsWith(":")) {
                    continue;
                }
                map.put(name, e.getValue());
            }
        } catch (Throwable ignore) {
        }
        return map;
    }
}
