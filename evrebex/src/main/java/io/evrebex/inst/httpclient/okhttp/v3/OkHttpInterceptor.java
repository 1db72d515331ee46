/*
 * OkHttp interceptor that adds trace-context headers to an outgoing request when the current
 * thread has a context with a trace id. Replayed requests also carry an SpTraceState built from
 * the context's mode, config id, exclusions, trace id and replay id. With no context, or no trace
 * id, the request proceeds with no headers added.
 */
package io.evrebex.inst.httpclient.okhttp.v3;

import io.evrebex.agent.bootstrap.TraceContextManager;
import io.evrebex.agent.bootstrap.trace.SpTraceState;
import io.evrebex.agent.bootstrap.trace.TraceContextPropagator;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpInterceptor implements Interceptor {
    public static final String TARGET_EXCLUDES = "TargetExcludes";

    /**
     * The class holds no per-request fields, so this one instance can be added to every client
     * builder.
     */
    public static final OkHttpInterceptor INSTANCE = new OkHttpInterceptor();

    @Override
    public Response intercept(Chain chain) throws IOException {
        SpContext context = ContextManager.currentContext();
            if (context != null) {
                Request.Builder requestBuilder = chain.request().newBuilder();
                String traceId = context.getTraceId();
                if (traceId != null) {
                    // Use pre-generated span ID if available, otherwise generate new one
                    Object outgoingSpanId = context.removeAttachment("__sp_outgoing_span_id__");
                    // The attachment is removed rather than read, so a stored id serves one
                    // request; a later request on the same context gets a freshly generated id.
                    String childSpanId = outgoingSpanId != null ? outgoingSpanId.toString() : TraceContextManager.generateId();
                    SpTraceState spState = null;
                    if (context.isReplay()) {
                        Object targetExcludes = context.getAttachment(TARGET_EXCLUDES);
                        Object msConfigId = context.getAttachment("sp-ms-config-id");
                        spState = SpTraceState.builder()
                                .mode(context.getMode()).configId(msConfigId != null ? msConfigId.toString() : null)
                                .excludeMock(targetExcludes != null ? targetExcludes.toString() : null)
                                .recordTraceId(context.getTraceId()).replayId(context.getReplayId())
                                .build();
                    }
                    // Request.Builder.header replaces any value already set under the same name;
                    // the request's existing tracestate header is read first and passed to the
                    // propagator.
                    TraceContextPropagator.INSTANCE.inject(traceId, childSpanId, spState, (k, v) -> {
                        requestBuilder.header(k, v);
                    }, chain.request().header("tracestate"));
                }
                // When the trace id is null the rebuilt request has the same headers as the
                // original.
                return chain.proceed(requestBuilder.build());
            }
        return chain.proceed(chain.request());
    }
}
