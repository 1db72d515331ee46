package io.evrebex.inst.httpservlet;

import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.ctx.RecordLimiter;
import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.trace.TraceContextHolder;
import io.evrebex.agent.bootstrap.trace.TraceContextPropagator;
import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.inst.common.util.MultiServiceSupport;
import io.evrebex.inst.common.util.PaBlackWhiteChecker;
import io.evrebex.inst.httpservlet.adapter.ServletAdapter;
import io.evrebex.inst.httpservlet.converter.DefaultHttpMessageConverter;
import io.evrebex.inst.httpservlet.converter.HttpMessageConverter;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.listener.CaseEvent;
import io.evrebex.inst.runtime.listener.CaseEventDispatcher;
import io.evrebex.inst.runtime.listener.EventProcessor;
import io.evrebex.inst.runtime.listener.EventSource;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.request.RequestHandlerManager;
import io.evrebex.inst.runtime.spi.RecordDecider;
import io.evrebex.inst.runtime.util.FilterStatsCollector;
import io.evrebex.inst.runtime.util.IgnoreUtils;
import io.evrebex.inst.runtime.util.MockUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * The servlet entry, shared by the javax and jakarta advices: onServiceEnter opens the record or
 * replay context of an incoming request and wraps it to cache the bodies, onServiceExit builds the
 * SERVLET entry mocker, records or replays it, and closes the context.
 */
public class ServletAdviceHelper {

    /**
     * Set on the request by the outermost entry, so nested filter chains and the servlet's own
     * service method pass it by.
     */
    private static final String PROCESSED_FLAG = "sp-servlet-processed-flag";

    private static final List<HttpMessageConverter<Object, Object>> CONVERTERS =
            Collections.<HttpMessageConverter<Object, Object>>singletonList(new DefaultHttpMessageConverter<>());

    private ServletAdviceHelper() {
    }

    /**
     * @return the wrapped request and response to hand on, or null when this request is not
     *         recorded or replayed here
     */
    @SuppressWarnings("unchecked")
    public static <Req, Resp> Object[] onServiceEnter(ServletAdapter<Req, Resp> adapter, Object rawRequest, Object rawResponse) {
        Req request = (Req) rawRequest;
        Resp response = (Resp) rawResponse;
        if (adapter.getAttribute(request, PROCESSED_FLAG) != null) {
            return null;
        }
        adapter.setAttribute(request, PROCESSED_FLAG, Boolean.TRUE);

        // The enter event fires before the skip checks, so it is sent for every request.
        CaseEventDispatcher.onEvent(CaseEvent.ofEnterEvent());
        // The deciders run on every request, before sampling, and also clear what an earlier
        // request left in their thread-local state.
        boolean forceRecord = decideForceRecord(adapter, request) || adapter.forceRecord(request);
        String path = adapter.getRequestURI(request);
        TraceContextHolder holder = TraceContextPropagator.INSTANCE.extract(name -> adapter.getRequestHeader(request, name));
        if (shouldSkip(adapter, request, holder, path, forceRecord)) {
            return null;
        }

        String handlerName = adapter.getHandlerName();
        RequestHandlerManager.preHandle(request, handlerName);
        CaseEventDispatcher.onEvent(CaseEvent.ofCreateEvent(EventSource.fromTraceContextHolder(holder)));
        SpContext context = ContextManager.currentContext();
        if (context == null) {
            return null;
        }
        addAttachmentsToContext(adapter, request, context, forceRecord);
        RequestHandlerManager.handleAfterCreateContext(request, handlerName);

        // The ids go on the response now, before the application can commit it.
        setResponseHeader(adapter, response, context);
        return new Object[]{adapter.wrapRequest(request), adapter.wrapResponse(response)};
    }

    @SuppressWarnings("unchecked")
    public static <Req, Resp> void onServiceExit(ServletAdapter<Req, Resp> adapter, Object rawRequest, Object rawResponse) {
        Req request = (Req) rawRequest;
        Resp response = (Resp) rawResponse;
        adapter.removeAttribute(request, PROCESSED_FLAG);
        if (!ContextManager.needRecordOrReplay()) {
            return;
        }
        try {
            SpContext context = ContextManager.currentContext();
            RequestHandlerManager.postHandle(request, response, adapter.getHandlerName());
            Mocker mocker = makeMocker(adapter, request, response, context);
            if (context.isReplay()) {
                MockUtils.replayMocker(mocker);
            } else {
                MockUtils.markSpanStart(mocker, context.getCreateTime());
                MockUtils.recordMocker(mocker);
            }
        } finally {
            CaseEventDispatcher.onEvent(CaseEvent.ofExitEvent());
        }
    }

    private static <Req, Resp> boolean decideForceRecord(ServletAdapter<Req, Resp> adapter, Req request) {
        boolean force = false;
        for (RecordDecider decider : Deciders.DECIDERS) {
            try {
                force |= decider.shouldForceRecord(adapter, request);
            } catch (Throwable t) {
                LogManager.warn("ServletAdviceHelper.decideForceRecord", t);
            }
        }
        return force;
    }

    /**
     * The order matters here, as in the other entries: a replay is accepted unless replay is
     * disabled, a multi-service record and a forced record bypass the rest, and the limiter is
     * asked last.
     */
    private static <Req, Resp> boolean shouldSkip(ServletAdapter<Req, Resp> adapter, Req request,
                                                  TraceContextHolder holder, String path, boolean forceRecord) {
        if (!EventProcessor.dependencyInitComplete()) {
            return true;
        }
        if (holder.isReplay()) {
            return Config.get().getBoolean("sp.disable.replay", false);
        }
        if (StringUtil.isNotEmpty(holder.getConfigId())) {
            return false;
        }
        if (forceRecord) {
            return false;
        }
        if (adapter.replayWarmUp(request)) {
            return true;
        }
        if (StringUtil.isEmpty(path)) {
            return true;
        }
        if (!IgnoreUtils.includeOperation(path) && !Config.get().getIncludeServiceOperations().isEmpty()) {
            FilterStatsCollector.record(path, "not_in_includeList");
            return true;
        }
        if (IgnoreUtils.excludeOperation(path) || IgnoreUtils.excludeEntranceOperation(path)) {
            FilterStatsCollector.record(path, "excludeList");
            return true;
        }
        if (!RecordLimiter.sample(path)) {
            return true;
        }
        if (Config.get().invalidRecord(RecordLimiter::acquire, path, adapter.isMultiServiceRecord(request))) {
            FilterStatsCollector.record(path, "rateLimited");
            return true;
        }
        return PaBlackWhiteChecker.shouldSkip(path);
    }

    private static <Req, Resp> void addAttachmentsToContext(ServletAdapter<Req, Resp> adapter, Req request,
                                                            SpContext context, boolean forceRecord) {
        context.setAttachment("sp-force-record", forceRecord);
        context.setAttachment("sp-schedule-replay", adapter.getRequestHeader(request, "sp-schedule-replay"));
        context.setAttachment("sp-ignore-dependencies", adapter.getRequestHeader(request, "sp-ignore-dependencies"));
    }

    private static <Req, Resp> void setResponseHeader(ServletAdapter<Req, Resp> adapter, Resp response, SpContext context) {
        if (context.isRecord()) {
            adapter.setResponseHeader(response, "sp-record-id", context.getTraceId());
        }
        if (context.isReplay()) {
            adapter.setResponseHeader(response, "sp-replay-id", context.getReplayId());
            adapter.setResponseHeader(response, "sp-replay-id-mark", context.getReplayId());
        }
        TraceContextPropagator.INSTANCE.injectResponse(context.getTraceId(), context.getSpanId(),
                (name, value) -> adapter.setResponseHeader(response, name, value));
    }

    private static <Req, Resp> Mocker makeMocker(ServletAdapter<Req, Resp> adapter, Req request, Resp response,
                                                 SpContext context) {
        String path = adapter.getRequestURI(request);
        Mocker mocker = MockUtils.create(MockCategoryType.SERVLET, path, context);

        Map<String, Object> requestAttributes = new HashMap<>();
        requestAttributes.put("HttpMethod", adapter.getMethod(request));
        String query = adapter.getQueryString(request);
        requestAttributes.put("RequestPath", StringUtil.isNotEmpty(query) ? path + "?" + query : path);
        requestAttributes.put("QueryString", query);
        requestAttributes.put("Headers", requestHeaders(adapter, request));
        requestAttributes.put("configBatchNo", adapter.getConfigVersion(request));
        mocker.getTargetRequest().setAttributes(requestAttributes);

        Map<String, Object> responseAttributes = new HashMap<>();
        responseAttributes.put("Headers", responseHeaders(adapter, response));
        responseAttributes.put("StatusCode", adapter.getStatus(response));
        mocker.getTargetResponse().setAttributes(responseAttributes);

        HttpMessageConverter<Object, Object> converter = converter(adapter, request);
        if (converter != null) {
            ServletAdapter<Object, Object> any = (ServletAdapter<Object, Object>) (ServletAdapter<?, ?>) adapter;
            setBody(mocker.getTargetRequest(), converter.getRequest(request, any), adapter.getContentType(request));
            setBody(mocker.getTargetResponse(), converter.getResponse(response, any),
                    adapter.getResponseContentType(response));
        }
        MultiServiceSupport.tryInitMultiServiceQueryAttribute(mocker.getTargetRequest(), mocker.getOperationName());
        return mocker;
    }

    @SuppressWarnings("unchecked")
    private static <Req, Resp> HttpMessageConverter<Object, Object> converter(ServletAdapter<Req, Resp> adapter, Req request) {
        ServletAdapter<Object, Object> any = (ServletAdapter<Object, Object>) (ServletAdapter<?, ?>) adapter;
        for (HttpMessageConverter<Object, Object> converter : CONVERTERS) {
            if (converter.support(request, any)) {
                return converter;
            }
        }
        return null;
    }

    /**
     * Text bodies are kept as UTF-8 text; any other body is base64 with ContentEncoding=base64.
     */
    private static void setBody(Mocker.Target target, byte[] body, String contentType) {
        if (body == null) {
            return;
        }
        if (isText(contentType)) {
            target.setBody(new String(body, StandardCharsets.UTF_8));
            target.setType(String.class.getName());
        } else {
            target.setBody(Base64.getEncoder().encodeToString(body));
            target.setType("byte[]");
            target.setAttribute("ContentEncoding", "base64");
        }
    }

    private static boolean isText(String contentType) {
        if (contentType == null) {
            return true;
        }
        String type = contentType.toLowerCase(Locale.ROOT);
        return type.startsWith("text/") || type.contains("json") || type.contains("xml")
                || type.contains("x-www-form-urlencoded") || type.contains("javascript");
    }

    private static <Req, Resp> Map<String, String> requestHeaders(ServletAdapter<Req, Resp> adapter, Req request) {
        Map<String, String> headers = new HashMap<>();
        Enumeration<String> names = adapter.getRequestHeaderNames(request);
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            headers.put(name, adapter.getRequestHeader(request, name));
        }
        return headers;
    }

    private static <Req, Resp> Map<String, String> responseHeaders(ServletAdapter<Req, Resp> adapter, Resp response) {
        Map<String, String> headers = new HashMap<>();
        for (String name : adapter.getResponseHeaderNames(response)) {
            headers.put(name, adapter.getResponseHeader(response, name));
        }
        return headers;
    }

    /**
     * The RecordDecider SPIs, loaded on first use.
     */
    private static final class Deciders {
        private static final List<RecordDecider> DECIDERS = load();

        private static List<RecordDecider> load() {
            List<RecordDecider> deciders = new ArrayList<>();
            Iterator<RecordDecider> iterator =
                    ServiceLoader.load(RecordDecider.class, RecordDecider.class.getClassLoader()).iterator();
            while (iterator.hasNext()) {
                try {
                    deciders.add(iterator.next());
                } catch (Throwable t) {
                    LogManager.warn("ServletAdviceHelper.loadDeciders", t);
                }
            }
            return Collections.unmodifiableList(deciders);
        }
    }
}
