/*
 * Advises Spring's HttpAccessor.createRequest so each request it creates carries trace-context
 * headers. On exit the advice generates a child span id, stores it on the current context under
 * the outgoing-span key, and injects the headers into the new request's header map. A replayed
 * context also adds an SpTraceState with mode, config id, trace id and replay id. With no context
 * or no trace id the request is left as created.
 */
package io.evrebex.inst.httpclient.resttemplate;

import static java.util.Collections.singletonList;
import static shaded.net.bytebuddy.matcher.ElementMatchers.isMethod;
import static shaded.net.bytebuddy.matcher.ElementMatchers.isProtected;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

import io.evrebex.agent.bootstrap.TraceContextManager;
import io.evrebex.agent.bootstrap.trace.SpTraceState;
import io.evrebex.agent.bootstrap.trace.TraceContextPropagator;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;

import java.util.List;

import org.springframework.http.client.ClientHttpRequest;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

public class HttpAccessorInstrumentation extends TypeInstrumentation {
    // Attachment key for pre-generated child span ID
    static final String PRE_GENERATED_SPAN_ID_KEY = "__sp_outgoing_span_id__";

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return named("org.springframework.http.client.support.HttpAccessor");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Only the protected createRequest overload taking two arguments is advised.
        return singletonList(new MethodInstrumentation(
                isMethod()
                        .and(isProtected())
                        .and(named("createRequest"))
                        .and(takesArguments(2)),
                CreateRequestAdvice.class.getName()
        ));
    }

    public static class CreateRequestAdvice {

        /**
         * onThrowable makes the advice run after a thrown exception too, when the returned request
         * is null; suppress keeps any exception raised inside the advice, such as from that null,
         * out of the application's call.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Return ClientHttpRequest request) {
            SpContext context = ContextManager.currentContext();
            if (context != null) {
                String traceId = context.getTraceId();
                if (traceId != null) {
                    // Pre-generate span ID and store in attachment for later use
                    String childSpanId = TraceContextManager.generateId();
                    // Stored on the context so later code on the same thread can reuse the id that
                    // was sent in the headers.
                    context.setAttachment(PRE_GENERATED_SPAN_ID_KEY, childSpanId);
                    SpTraceState spState = null;
                    // Unlike the OkHttp interceptor, no exclusion list goes into this trace state.
                    if (context.isReplay()) {
                        Object msConfigId = context.getAttachment("sp-ms-config-id");
                        spState = SpTraceState.builder()
                                .mode(context.getMode()).configId(msConfigId != null ? msConfigId.toString() : null)
                                .recordTraceId(context.getTraceId()).replayId(context.getReplayId())
                                .build();
                    }
                    // HttpHeaders.add appends, so a header already present keeps its earlier value
                    // next to the new one; the existing tracestate is read before inject runs the
                    // callback.
                    TraceContextPropagator.INSTANCE.inject(traceId, childSpanId, spState, (k, v) -> {
                        request.getHeaders().add(k, v);
                    }, request.getHeaders().getFirst("tracestate"));
                }
            }
        }
    }
}
