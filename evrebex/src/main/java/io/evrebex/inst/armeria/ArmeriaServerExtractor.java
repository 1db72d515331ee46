package io.evrebex.inst.armeria;

import com.linecorp.armeria.common.AggregatedHttpRequest;
import com.linecorp.armeria.common.AggregatedHttpResponse;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpRequestDuplicator;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.server.HttpService;
import com.linecorp.armeria.server.ServerBuilder;
import com.linecorp.armeria.server.ServiceRequestContext;

import io.netty.util.AttributeKey;
import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.TraceContextManager;
import io.evrebex.agent.bootstrap.ctx.RecordLimiter;
import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.trace.TraceContextHolder;
import io.evrebex.agent.bootstrap.trace.TraceContextPropagator;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.listener.CaseEvent;
import io.evrebex.inst.runtime.listener.CaseEventDispatcher;
import io.evrebex.inst.runtime.listener.EventProcessor;
import io.evrebex.inst.runtime.listener.EventSource;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.request.RequestHandlerManager;
import io.evrebex.inst.runtime.util.IgnoreUtils;
import io.evrebex.inst.runtime.util.MockUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Server entry for Armeria: a decorator, added to every server when it is built, opens a case when
 * a request enters and builds and emits the entry mocker when its response completes. The same
 * sequence as SofaRpcProviderExtractor. The case's session key is kept on the request context
 * ({@link #SP_TRACE_ID}) so that client calls made on other threads find the case again.
 */
public class ArmeriaServerExtractor {

    public static final AttributeKey<String> SP_TRACE_ID =
            AttributeKey.valueOf(ArmeriaServerExtractor.class, "SP_TRACE_ID");

    private static final String NAME = "Armeria";

    /**
     * Called from the ServerBuilder.build advice.
     */
    public static void install(ServerBuilder builder) {
        builder.decorator(ArmeriaServerExtractor::serve);
    }

    static HttpResponse serve(HttpService delegate, ServiceRequestContext ctx, HttpRequest req) throws Exception {
        CompletableFuture<AggregatedHttpRequest> requestBody = onServiceEnter(ctx, req);
        if (requestBody == null) {
            return delegate.serve(ctx, req);
        }
        HttpRequest forService = ctx.request();
        HttpResponse response;
        try {
            response = delegate.serve(ctx, forService);
        } catch (Throwable t) {
            ContextManager.remove();
            throw t;
        }
        return onServiceExit(ctx, forService, requestBody, response);
    }

    /**
     * @return the future of the request body when a case was opened, else null
     */
    public static CompletableFuture<AggregatedHttpRequest> onServiceEnter(ServiceRequestContext ctx, HttpRequest req) {
        CaseEventDispatcher.onEvent(CaseEvent.ofEnterEvent());
        ArmeriaAdapter adapter = ArmeriaAdapter.of(ctx, req);
        if (shouldSkip(adapter)) {
            return null;
        }
        Map<String, String> headers = adapter.getRequestHeaders();
        RequestHandlerManager.preHandle(headers, NAME);

        TraceContextHolder holder = TraceContextPropagator.INSTANCE.extract(adapter::getRequestHeader);
        CaseEventDispatcher.onEvent(CaseEvent.ofCreateEvent(EventSource.fromTraceContextHolder(holder)));
        SpContext context = ContextManager.currentContext();
        if (context == null) {
            return null;
        }
        context.setAttachment("sp-force-record", adapter.getRequestHeader("sp-force-record"));
        context.setAttachment("sp-schedule-replay", adapter.getRequestHeader("sp-schedule-replay"));
        RequestHandlerManager.handleAfterCreateContext(headers, NAME);
        ctx.setAttr(SP_TRACE_ID, TraceContextManager.get());

        // The body is read through a duplicate, so the service still gets all of it.
        HttpRequestDuplicator duplicator = req.toDuplicator();
        ctx.updateRequest(duplicator.duplicate());
        CompletableFuture<AggregatedHttpRequest> body = duplicator.duplicate().aggregate();
        duplicator.close();
        return body;
    }

    /**
     * Sets the id headers, leaves this thread (the event loop serves other requests), and records or
     * replays the entry mocker when the response is complete.
     */
    public static HttpResponse onServiceExit(ServiceRequestContext ctx, HttpRequest req,
            CompletableFuture<AggregatedHttpRequest> requestBody, HttpResponse response) {
        SpContext context = ContextManager.currentContext();
        if (context == null) {
            return response;
        }
        if (context.isRecord()) {
            ctx.addAdditionalResponseHeader("sp-record-id", context.getTraceId());
        }
        if (context.isReplay()) {
            ctx.addAdditionalResponseHeader("sp-replay-id", context.getReplayId());
            ctx.addAdditionalResponseHeader("sp-replay-id-mark", context.getReplayId());
        }
        TraceContextManager.remove();
        ArmeriaAdapter adapter = ArmeriaAdapter.of(ctx, req);
        return HttpResponse.from(response.aggregate().handle((agg, error) -> {
            ContextManager.setContext(context);
            try {
                if (agg != null) {
                    Map<String, String> responseHeaders = new HashMap<>();
                    agg.headers().forEach((name, value) -> responseHeaders.put(name.toString(), value));
                    RequestHandlerManager.postHandle(adapter.getRequestHeaders(), responseHeaders, NAME);
                    doExecute(context, makeMocker(adapter, requestBody, agg, responseHeaders));
                }
            } catch (Throwable t) {
                LogManager.warn("[sp]armeriaServer.exit", t);
            } finally {
                CaseEventDispatcher.onEvent(CaseEvent.ofExitEvent());
            }
            return agg != null ? agg.toHttpResponse() : HttpResponse.ofFailure(error);
        }));
    }

    private static Mocker makeMocker(ArmeriaAdapter adapter, CompletableFuture<AggregatedHttpRequest> requestBody,
            AggregatedHttpResponse agg, Map<String, String> responseHeaders) {
        Mocker mocker = MockUtils.create(MockCategoryType.SERVLET, adapter.getRequestPath());
        AggregatedHttpRequest request = requestBody.getNow(null);
        mocker.getTargetRequest().setAttribute("HttpMethod", adapter.getMethod());
        mocker.getTargetRequest().setAttribute("RequestPath", adapter.getRequestPath());
        mocker.getTargetRequest().setAttribute("Headers", adapter.getRequestHeaders());
        mocker.getTargetRequest().setBody(request != null ? request.contentUtf8() : null);
        mocker.getTargetResponse().setAttribute("Headers", responseHeaders);
        mocker.getTargetResponse().setAttribute("StatusCode", agg.status().code());
        mocker.getTargetResponse().setBody(agg.contentUtf8());
        return mocker;
    }

    private static void doExecute(SpContext context, Mocker mocker) {
        if (context.isReplay()) {
            MockUtils.replayMocker(mocker);
        } else {
            MockUtils.markSpanStart(mocker, context.getCreateTime());
            MockUtils.recordMocker(mocker);
        }
    }

    /**
     * Same order as the SOFA provider: replay first, then force-record, warm-up, entrance exclusion
     * and the limiter.
     */
    private static boolean shouldSkip(ArmeriaAdapter adapter) {
        if (!EventProcessor.dependencyInitComplete()) {
            return true;
        }
        boolean multiService = adapter.getRequestHeader("traceparent") != null;
        if (multiService && adapter.getRequestHeader("tracestate") != null) {
            return Config.get().getBoolean("sp.disable.replay", false);
        }
        String forceRecord = adapter.getRequestHeader("sp-force-record");
        if (Boolean.parseBoolean(forceRecord != null ? forceRecord : adapter.getRequestHeader("X-sp-force-record"))) {
            return false;
        }
        if (Boolean.parseBoolean(adapter.getRequestHeader("sp-replay-warm-up"))) {
            return true;
        }
        if (IgnoreUtils.excludeEntranceOperation(adapter.getRequestPath())) {
            return true;
        }
        return Config.get().invalidRecord(RecordLimiter::acquire, adapter.getRequestPath(), multiService);
    }
}
