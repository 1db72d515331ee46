/*
 * Matches Spring's HttpAccessor and attaches exit advice to its protected two-argument
 * createRequest method, so it acts on the request that method returns. When the current context
 * carries a trace ID, the advice generates a fresh span ID and stores it in the context under
 * PRE_GENERATED_SPAN_ID_KEY. It then hands the trace ID and span ID to the propagator, which
 * writes the trace headers onto that request.
 */
package io.evrebex.inst.httpclient.resttemplate.v6;

import io.evrebex.agent.bootstrap.TraceContextManager;
import io.evrebex.agent.bootstrap.trace.TraceContextPropagator;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;

import java.util.Collections;
import java.util.List;

import org.springframework.http.client.ClientHttpRequest;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Instruments {@code HttpAccessor.createRequest()} to inject a traceparent header
 * into the created request via {@code request.getHeaders().add()}.
 *
 * <p>Stores the pre-generated outgoing span ID as context attachment
 * ({@link #PRE_GENERATED_SPAN_ID_KEY}).</p>
 */
public class HttpAccessorInstrumentation extends TypeInstrumentation {

    /** Context attachment key for the pre-generated outgoing span ID. */
    static final String PRE_GENERATED_SPAN_ID_KEY = "__sp_outgoing_span_id__";

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("org.springframework.http.client.support.HttpAccessor");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(new MethodInstrumentation(
                ElementMatchers.isMethod().and(ElementMatchers.isProtected())
                        .and(ElementMatchers.named("createRequest"))
                        .and(ElementMatchers.takesArguments(2)),
                CreateRequestAdvice.class.getName()));
    }

    public static class CreateRequestAdvice {
        /**
         * Exceptions raised inside the advice are suppressed, so header injection cannot change
         * the result or exception of createRequest itself.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Return ClientHttpRequest request) {
            SpContext ctx = ContextManager.currentContext();
            // Without an active context or trace ID, nothing is stored and no header is added, so
            // untraced calls leave the request unchanged.
            if (ctx == null) return;
            String traceId = ctx.getTraceId();
            if (traceId == null) return;

            // Pre-generate the outgoing span ID and keep it in the context.
            String spanId = TraceContextManager.generateId();
            // The ID is stored before injection, so the same value that goes out in the header
            // stays readable from the context.
            ctx.setAttachment(PRE_GENERATED_SPAN_ID_KEY, spanId);

            injectTraceparent(request, traceId, spanId);
        }
    }

    public static void injectTraceparent(ClientHttpRequest request, String traceId, String spanId) {
        // Headers are written with add, which appends rather than replaces; any tracestate already
        // on the request is read first and passed to the propagator.
        TraceContextPropagator.INSTANCE.inject(traceId, spanId, null, (k, v) -> request.getHeaders().add(k, v), request.getHeaders().getFirst("tracestate"));
    }

}
