/*
 * Hooks the invoke method of com.alipay.sofa.rpc.server.ProviderProxyInvoker that takes a
 * SofaRequest, and passes its entry and normal exit to SofaRpcProviderExtractor. Enter sets up the
 * case for the incoming call, and exit records or replays with the returned SofaResponse.
 */
package io.evrebex.inst.sofa.rpc;

import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.method.MethodDescription;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

public class SofaRpcProviderInstrumentation extends TypeInstrumentation {
    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("com.alipay.sofa.rpc.server.ProviderProxyInvoker");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        ElementMatcher<MethodDescription> matcher = ElementMatchers.named("invoke")
                .and(ElementMatchers.takesArgument(0, ElementMatchers.named("com.alipay.sofa.rpc.core.request.SofaRequest")));
        String adviceClassName = getClass().getName() + "$InvokeAdvice";
        return Collections.singletonList(new MethodInstrumentation(matcher, adviceClassName));
    }

    public static class InvokeAdvice {
        /**
         * With suppress set, any exception from the extractor is discarded and the provider
         * invocation still runs.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.Argument(0) SofaRequest request) {
            SofaRpcProviderExtractor.onServiceEnter(request);
        }

        /**
         * Without onThrowable, this advice runs only when invoke returns normally, so the exit
         * event and the removal of sp-original-request happen only in that case.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.Argument(0) SofaRequest request, @Advice.Return SofaResponse response) {
            SofaRpcProviderExtractor.onServiceExit(request, response);
        }
    }
}
