/*
 * Intercepts the single-argument send of Reactor Netty's HttpClientOperations and, while a context
 * is active, writes trace propagation headers onto the outgoing Netty request. Only
 * DefaultHttpRequest instances are changed, and a "skip" attachment or an empty trace id leaves
 * the request untouched. Replaying contexts also pass a trace state holding the mode, config id,
 * recorded trace id and replay id. Recording contexts add an sp-from-gateway marker header.
 */
package io.evrebex.inst.gateway;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpRequest;
import io.evrebex.agent.bootstrap.TraceContextManager;
import io.evrebex.agent.bootstrap.trace.SpTraceState;
import io.evrebex.agent.bootstrap.trace.TraceContextPropagator;
import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

public class HttpClientOperationsInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("reactor.netty.http.client.HttpClientOperations");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(new MethodInstrumentation(ElementMatchers.named("send").and(ElementMatchers.takesArguments(1)),
                SendAdvice.class.getName()));
    }

    @SuppressWarnings("unused")
    public static class SendAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onMethodEnter(@Advice.FieldValue("nettyRequest") HttpRequest nettyRequest) {
            SpContext context = ContextManager.currentContext();
            if (context == null) {
                return;
            }
            if (nettyRequest instanceof DefaultHttpRequest) {
                DefaultHttpRequest httpRequest = (DefaultHttpRequest) nettyRequest;

                String traceId = context.getTraceId();
                // The skip check comes before the trace id check, so a skipped request is logged
                // even when it has no trace id.
                Object shouldSkip = context.getAttachment("skip");
                if (shouldSkip != null) {
                    LogManager.info("[SP]NettyHttpClient", "skip record");
                    return;
                }
                if (StringUtil.isEmpty(traceId)) {
                    return;
                }
                // A fresh child span id is generated on every send, so each outbound call carries
                // its own span id under the same trace id.
                String childSpanId = TraceContextManager.generateId();
                SpTraceState spState = null;
                if (context.isReplay()) {
                    Object msConfigId = context.getAttachment("sp-ms-config-id");
                    spState = SpTraceState.builder().mode(context.getMode())
                            .configId(msConfigId != null ? msConfigId.toString() : null)
                            .recordTraceId(context.getTraceId())
                            .replayId(context.getReplayId())
                            .build();
                }
                // set replaces rather than appends, so headers written by inject overwrite any
                // existing ones of the same name. The current tracestate value is read as an
                // argument, before any of those writes happen.
                TraceContextPropagator.INSTANCE.inject(traceId, childSpanId, spState, (name, value) -> {
                    httpRequest.headers().set(name, value);
                }, httpRequest.headers().get("tracestate"));
                if (context.isRecord()) {
                    httpRequest.headers().set("sp-from-gateway", "gateway");
                }
            }
        }

    }
}
