/*
 * Adds trace propagation headers to each outgoing Feign request made inside a context that has a
 * trace id. When that context is replaying, it also adds replay state headers.
 * TraceContextPropagator builds the header values from the context's ids and attachments. Any
 * tracestate header already on the request is passed through to it.
 */
package io.evrebex.inst.httpclient.feign;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import io.evrebex.agent.bootstrap.TraceContextManager;
import io.evrebex.agent.bootstrap.trace.SpTraceState;
import io.evrebex.agent.bootstrap.trace.TraceContextPropagator;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;

import java.util.Collection;
import java.util.Collections;

/**
 * Feign outbound propagation interceptor.
 * Injects trace context headers, plus SP replay state when the current context is replaying.
 */
public class FeignHeaderInterceptor implements RequestInterceptor {

    static final String TARGET_EXCLUDES = "TargetExcludes";

    @Override
    public void apply(final RequestTemplate requestTemplate) {
        // With no current context or no trace id, the request goes out without any added headers.
        final SpContext context = ContextManager.currentContext();
        if (context == null) {
            return;
        }
        final String traceId = context.getTraceId();
        if (traceId == null) {
            return;
        }
        // Removing the attachment makes a prepared span id apply to one request only. Later
        // requests, and calls without a prepared id, get a freshly generated id.
        final Object outgoingSpanAttr = context.removeAttachment("__sp_outgoing_span_id__");
        final String childSpanId = outgoingSpanAttr != null
                ? outgoingSpanAttr.toString() : TraceContextManager.generateId();

        SpTraceState spState = null;
        // spState stays null outside replay, so only the trace headers are injected.
        if (context.isReplay()) {
            final Object targetExcludes = context.getAttachment(TARGET_EXCLUDES);
            final Object msConfigId = context.getAttachment("sp-ms-config-id");
            spState = SpTraceState.builder()
                    .mode(context.getMode())
                    .configId(msConfigId != null ? msConfigId.toString() : null)
                    .excludeMock(targetExcludes != null ? targetExcludes.toString() : null)
                    .recordTraceId(context.getTraceId())
                    .replayId(context.getReplayId())
                    .build();
        }

        @SuppressWarnings("unchecked")
        final Collection<String> existingTracestate =
                (Collection<String>) requestTemplate.headers().get("tracestate");
        // Only the first tracestate value already on the template is forwarded to the propagator.
        final String tracestate = existingTracestate != null && !existingTracestate.isEmpty()
                ? existingTracestate.iterator().next() : null;

        // Each injected header is set on the template with a single value.
        TraceContextPropagator.INSTANCE.inject(
                traceId,
                childSpanId,
                spState,
                (name, value) -> requestTemplate.header(name, Collections.singletonList(value)),
                tracestate);
    }
}
