package io.evrebex.inst.apusic.inst;

import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.ctx.RecordLimiter;
import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.trace.TraceContextHolder;
import io.evrebex.agent.bootstrap.trace.TraceContextPropagator;
import io.evrebex.inst.apusic.adapter.ServletAdapter;
import io.evrebex.inst.apusic.adapter.ServletAdapterImplV3;
import io.evrebex.inst.common.util.PaBlackWhiteChecker;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.listener.CaseEvent;
import io.evrebex.inst.runtime.listener.CaseEventDispatcher;
import io.evrebex.inst.runtime.listener.EventProcessor;
import io.evrebex.inst.runtime.listener.EventSource;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.request.RequestHandlerManager;
import io.evrebex.inst.runtime.spi.RecordDecider;
import io.evrebex.inst.runtime.util.IgnoreUtils;
import io.evrebex.inst.runtime.util.MockUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;

/**
 * The Apusic entry, shared by the filter, servlet component and servlet advices: the outermost of
 * them on a request opens the case (record or replay) and, when the request is done, records or
 * replays the servlet entry mocker and closes the case.
 */
public class ApusicServletAdviceHelper {

    /**
     * Set on the request by the outermost advice, so the nested filters and the servlet pass.
     */
    private static final String ENTERED = "sp-apusic-entered";

    private static final String HANDLER_NAME = "ServletV3";

    private static final ServletAdapter<HttpServletRequest, HttpServletResponse> ADAPTER = ServletAdapterImplV3.INSTANCE;

    /**
     * The context attachment ApusicInvocableHandlerInstrumentation sets: the Spring handler method.
     */
    public static final String HANDLER_METHOD = "sp-handler-method";

    private ApusicServletAdviceHelper() {
    }

    /**
     * The advice of the three entry points: the outermost one swaps in the wrapped request and
     * response and closes the case when the call returns or throws.
     */
    public static class EntryAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
                @Advice.Argument(value = 0, readOnly = false, typing = Assigner.Typing.DYNAMIC) Object request,
                @Advice.Argument(value = 1, readOnly = false, typing = Assigner.Typing.DYNAMIC) Object response,
                @Advice.Local("wrapped") Object[] wrapped) {
            wrapped = ApusicServletAdviceHelper.onEnter((ServletRequest) request, (ServletResponse) response);
            if (wrapped != null) {
                request = wrapped[0];
                response = wrapped[1];
            }
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Local("wrapped") Object[] wrapped) {
            ApusicServletAdviceHelper.onExit(wrapped);
        }
    }

    /**
     * Opens the case when this is the outermost entry of the request and it is to be recorded or
     * replayed.
     *
     * @return the request and response wrapped to cache their bodies, to be used instead of the
     *         originals; null when nothing was opened
     */
    public static Object[] onEnter(ServletRequest servletRequest, ServletResponse servletResponse) {
        if (!(servletRequest instanceof HttpServletRequest) || !(servletResponse instanceof HttpServletResponse)
                || servletRequest.getAttribute(ENTERED) != null) {
            return null;
        }
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        request.setAttribute(ENTERED, Boolean.TRUE);

        CaseEventDispatcher.onEvent(CaseEvent.ofEnterEvent());
        boolean forceRecord = RecordDeciders.shouldForceRecord(request);
        if (!forceRecord && shouldSkip(request)) {
            return null;
        }

        RequestHandlerManager.preHandle(request, HANDLER_NAME);
        TraceContextHolder holder = TraceContextPropagator.INSTANCE.extract(request::getHeader);
        CaseEventDispatcher.onEvent(CaseEvent.ofCreateEvent(EventSource.fromTraceContextHolder(holder)));
        SpContext context = ContextManager.currentContext();
        if (context == null) {
            return null;
        }
        context.setAttachment("sp-force-record", forceRecord || ADAPTER.forceRecord(request));
        context.setAttachment("sp-schedule-replay", request.getHeader("sp-schedule-replay"));
        context.setAttachment("sp-ignore-dependencies", request.getHeader("sp-ignore-dependencies"));
        context.setAttachment("TargetExcludes", request.getHeader("X-SP-Exclusion-Operations"));
        RequestHandlerManager.handleAfterCreateContext(request, HANDLER_NAME);

        // Set now, before the application commits the response.
        if (context.isRecord()) {
            ADAPTER.setResponseHeader(response, "sp-record-id", context.getTraceId());
        } else if (context.isReplay()) {
            ADAPTER.setResponseHeader(response, "sp-replay-id", context.getReplayId());
            ADAPTER.setResponseHeader(response, "sp-replay-id-mark", context.getReplayId());
        }
        TraceContextPropagator.INSTANCE.injectResponse(context.getTraceId(), context.getSpanId(), response::setHeader);
        return ADAPTER.wrap(request, response);
    }

    /**
     * Called after the outermost entry returned or threw, with what onEnter returned.
     */
    public static void onExit(Object[] wrapped) {
        if (wrapped == null) {
            return;
        }
        try {
            SpContext context = ContextManager.currentContext();
            if (context == null || !(context.isRecord() || context.isReplay())) {
                return;
            }
            HttpServletRequest request = (HttpServletRequest) wrapped[0];
            HttpServletResponse response = (HttpServletResponse) wrapped[1];
            Map<String, String> responseHeaders = ADAPTER.getResponseHeaders(response);
            RequestHandlerManager.postHandle(request, response, HANDLER_NAME);

            Mocker mocker = MockUtils.create(MockCategoryType.SERVLET, ADAPTER.getRequestURI(request), context);
            Map<String, Object> requestAttributes = new HashMap<>();
            requestAttributes.put("HttpMethod", ADAPTER.getMethod(request));
            requestAttributes.put("RequestPath", ADAPTER.getRequestURI(request));
            requestAttributes.put("QueryString", ADAPTER.getQueryString(request));
            requestAttributes.put("ContentType", ADAPTER.getContentType(request));
            requestAttributes.put("Headers", ADAPTER.getRequestHeaders(request));
            requestAttributes.put("configBatchNo", ADAPTER.getConfigVersion(request));
            requestAttributes.put("HandlerMethod", context.getAttachment(HANDLER_METHOD));
            mocker.getTargetRequest().setAttributes(requestAttributes);
            mocker.getTargetRequest().setBody(new String(ADAPTER.getRequestBytes(request), StandardCharsets.UTF_8));

            Map<String, Object> responseAttributes = new HashMap<>();
            responseAttributes.put("Headers", responseHeaders);
            responseAttributes.put("StatusCode", ADAPTER.getStatusCode(response));
            mocker.getTargetResponse().setAttributes(responseAttributes);
            mocker.getTargetResponse().setBody(new String(ADAPTER.getResponseBytes(response), StandardCharsets.UTF_8));

            if (context.isReplay()) {
                MockUtils.replayMocker(mocker);
            } else {
                MockUtils.markSpanStart(mocker, context.getCreateTime());
                MockUtils.recordMocker(mocker);
            }
        } catch (Throwable e) {
            LogManager.warn("apusic.onExit", e);
        } finally {
            CaseEventDispatcher.onEvent(CaseEvent.ofExitEvent());
        }
    }

    /**
     * Replay first, then force-record, warm-up, the include/exclude lists, sampling, the record
     * limiter and the black and white lists, as the other entries do.
     */
    private static boolean shouldSkip(HttpServletRequest request) {
        if (!EventProcessor.dependencyInitComplete()) {
            return true;
        }
        if (ADAPTER.isReplay(request)) {
            return Config.get().getBoolean("sp.disable.replay", false);
        }
        if (ADAPTER.forceRecord(request)) {
            return false;
        }
        if (ADAPTER.replayWarmUp(request)) {
            return true;
        }
        String path = ADAPTER.getRequestURI(request);
        if (IgnoreUtils.excludeEntranceOperation(path)) {
            return true;
        }
        if (!RecordLimiter.sample(path)) {
            return true;
        }
        if (Config.get().invalidRecord(RecordLimiter::acquire, path, ADAPTER.isMultiServiceRecord(request))) {
            return true;
        }
        return PaBlackWhiteChecker.shouldSkip(path);
    }

    /**
     * The RecordDecider SPIs; each one sees every request, before sampling.
     */
    private static final class RecordDeciders {
        private static final List<RecordDecider> DECIDERS = load();

        static boolean shouldForceRecord(HttpServletRequest request) {
            boolean force = false;
            for (RecordDecider decider : DECIDERS) {
                try {
                    force |= decider.shouldForceRecord(ADAPTER, request);
                } catch (Throwable e) {
                    LogManager.warn("apusic.recordDecider", e);
                }
            }
            return force;
        }

        private static List<RecordDecider> load() {
            List<RecordDecider> deciders = new ArrayList<>();
            Iterator<RecordDecider> iterator =
                    ServiceLoader.load(RecordDecider.class, RecordDecider.class.getClassLoader()).iterator();
            while (iterator.hasNext()) {
                try {
                    deciders.add(iterator.next());
                } catch (Throwable e) {
                    LogManager.warn("apusic.loadRecordDecider", e);
                }
            }
            return Collections.unmodifiableList(deciders);
        }
    }
}
