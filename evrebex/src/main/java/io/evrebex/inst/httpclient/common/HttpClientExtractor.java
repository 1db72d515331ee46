package io.evrebex.inst.httpclient.common;

import io.evrebex.agent.bootstrap.TraceContextManager;
import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.trace.SpTraceState;
import io.evrebex.agent.bootstrap.trace.TraceContextPropagator;
import io.evrebex.inst.common.util.MultiServiceSupport;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.util.IgnoreUtils;
import io.evrebex.inst.runtime.util.MockUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Records a client call as an HTTP_CLIENT mocker (operation = URI path, request body as text,
 * response body as Base64 with status, status line and headers as attributes) and answers the
 * replayed call from it. Building it adds the trace headers to the outgoing request.
 */
public class HttpClientExtractor<TRequest, TResponse> {
    private static final String WRAPPER_TYPE = HttpResponseWrapper.class.getName();

    private final HttpClientAdapter<TRequest, TResponse> adapter;

    /**
     * Sent downstream in traceparent and used as the mocker's span id, which links the two.
     */
    protected final String preGeneratedSpanId;

    public HttpClientExtractor(@Nonnull HttpClientAdapter<TRequest, TResponse> adapter) {
        this.adapter = adapter;
        SpContext context = ContextManager.currentContext();
        if (context == null || context.getTraceId() == null) {
            preGeneratedSpanId = null;
            return;
        }
        preGeneratedSpanId = TraceContextManager.generateId();
        SpTraceState spState = null;
        // Replay state is only sent in replay mode.
        if (context.isReplay()) {
            Object msConfigId = context.getAttachment("sp-ms-config-id");
            spState = SpTraceState.builder()
                    .mode(context.getMode())
                    .configId(msConfigId != null ? msConfigId.toString() : null)
                    .recordTraceId(context.getTraceId())
                    .replayId(context.getReplayId())
                    .build();
        }
        TraceContextPropagator.INSTANCE.inject(context.getTraceId(), preGeneratedSpanId, spState,
                adapter::setRequestHeader, adapter.getRequestHeader("tracestate"));
    }

    public void record(TResponse response) {
        HttpResponseWrapper wrapped = adapter.wrap(response);
        // Nothing to record without a response.
        if (wrapped == null) {
            return;
        }
        Mocker mocker = makeMocker();
        Mocker.Target target = mocker.getTargetResponse();
        byte[] content = wrapped.getContent() != null ? wrapped.getContent() : HttpClientAdapter.ZERO_BYTE;
        target.setBody(Base64.getEncoder().encodeToString(content));
        target.setType(WRAPPER_TYPE);
        target.setAttribute("status", wrapped.getStatusCode());
        target.setAttribute("statusLine", wrapped.getStatusLine());
        target.setAttribute("reason", wrapped.getReason());
        List<List<String>> headers = new ArrayList<>();
        if (wrapped.getHeaders() != null) {
            for (HttpResponseWrapper.StringTuple header : wrapped.getHeaders()) {
                headers.add(Arrays.asList(header.name(), header.value()));
            }
        }
        target.setAttribute("headers", headers);
        MockUtils.recordMocker(mocker);
    }

    /**
     * The recorded response rebuilt by the adapter. A miss gives an IOException whose message holds
     * "httpClientReplay miss", so no real call reaches the upstream; an answer that names the call
     * as excluded (or an excluded operation) gives an ignored result, and the real call runs.
     */
    public MockResult replay() {
        Mocker mocker = makeMocker();
        Mocker responseMocker = MockUtils.replayMocker(mocker);
        Mocker.Target target = responseMocker != null ? responseMocker.getTargetResponse() : null;
        if (target != null && !WRAPPER_TYPE.equals(target.getType())
                && shouldSkipMock(MockUtils.replayBodyFromMocker(responseMocker, mocker, false))) {
            return MockResult.success(true, null);
        }
        if (target == null || !WRAPPER_TYPE.equals(target.getType())) {
            String text = "method=" + adapter.getMethod() + ", url=" + mocker.getTargetRequest().getAttribute("URL");
            LogManager.warn("[sp]httpClientReplay miss", text);
            return MockResult.success(false, new IOException("httpClientReplay miss, " + text));
        }
        byte[] content = target.getBody() != null ? Base64.getDecoder().decode(target.getBody()) : HttpClientAdapter.ZERO_BYTE;
        List<HttpResponseWrapper.StringTuple> headers = new ArrayList<>();
        Object recordedHeaders = target.getAttribute("headers");
        if (recordedHeaders instanceof List) {
            for (Object header : (List<?>) recordedHeaders) {
                List<?> pair = (List<?>) header;
                headers.add(new HttpResponseWrapper.StringTuple(String.valueOf(pair.get(0)), String.valueOf(pair.get(1))));
            }
        }
        Object statusLine = target.getAttribute("statusLine");
        Object reason = target.getAttribute("reason");
        Object status = target.getAttribute("status");
        HttpResponseWrapper wrapped = new HttpResponseWrapper(statusLine != null ? statusLine.toString() : null,
                content, null, headers);
        wrapped.setStatusCode(status instanceof Number ? ((Number) status).intValue() : 200);
        wrapped.setReason(reason != null ? reason.toString() : null);
        boolean ignoreMockResult = IgnoreUtils.ignoreMockResult("http", mocker.getOperationName());
        return MockResult.success(ignoreMockResult, adapter.unwrap(wrapped));
    }

    /**
     * Whether the replayed answer tells the call to run for real; a Map answer carries the
     * exclusions to send along, which go out as a request header.
     */
    protected boolean shouldSkipMock(Object object) {
        return MultiServiceSupport.shouldSkipMock(object, adapter::setRequestHeader);
    }

    private Mocker makeMocker() {
        URI uri = adapter.getUri();
        Mocker mocker = MockUtils.createHttpClient(uri != null && uri.getPath() != null ? uri.getPath() : "");
        if (preGeneratedSpanId != null) {
            mocker.setSpanId(preGeneratedSpanId);
        }
        Mocker.Target request = mocker.getTargetRequest();
        byte[] body = adapter.getRequestBytes();
        request.setBody(body != null ? new String(body, StandardCharsets.UTF_8) : "");
        request.setType(String.class.getName());
        request.setAttribute("HttpMethod", adapter.getMethod());
        request.setAttribute("URL", uri != null ? uri.toString() : "");
        request.setAttribute("ContentType", adapter.getRequestContentType());
        return mocker;
    }
}
