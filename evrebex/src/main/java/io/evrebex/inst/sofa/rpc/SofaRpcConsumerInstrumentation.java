/*
 * Records and replays outgoing SOFA RPC calls by wrapping the invoke method of
 * com.alipay.sofa.rpc.client.ClientProxyInvoker that takes a SofaRequest. The enter advice builds
 * a SofaRpcConsumerExtractor for the request and, in replay mode, asks it for a mocked result. The
 * exit advice then either swaps in that result as the return value or records the real response or
 * exception. The extractor and mockResult locals carry state from enter to exit, and
 * RepeatedCollectManager.enter in onEnter is paired with exitAndValidate in onExit.
 */
package io.evrebex.inst.sofa.rpc;

import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.RepeatedCollectManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.method.MethodDescription;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

public class SofaRpcConsumerInstrumentation extends TypeInstrumentation {
    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        // Only this exact class name is woven; subclasses or other invokers are not matched.
        return ElementMatchers.named("com.alipay.sofa.rpc.client.ClientProxyInvoker");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Restricts weaving to invoke overloads whose first parameter is a SofaRequest, which is
        // what the advice binds with Argument(0).
        ElementMatcher<MethodDescription> matcher = ElementMatchers.named("invoke")
                .and(ElementMatchers.takesArgument(0, ElementMatchers.named("com.alipay.sofa.rpc.core.request.SofaRequest")));
        // The advice is referenced by binary name, so the nested class must keep the name
        // InvokeAdvice.
        String adviceClassName = getClass().getName() + "$InvokeAdvice";
        return Collections.singletonList(new MethodInstrumentation(matcher, adviceClassName));
    }

    public static class InvokeAdvice {
        // a true return skips the original invocation and the mocked result is used instead
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(
                @Advice.Argument(0) SofaRequest request,
                @Advice.Local("extractor") SofaRpcConsumerExtractor extractor,
                @Advice.Local("mockResult") MockResult mockResult) {
            SpContext context = ContextManager.currentContext();
            // With no active context the call runs normally and extractor stays null, which makes
            // onExit return at once.
            if (context == null) {
                return false;
            }
            // Reached only once an extractor is about to be set, so onExit calls exitAndValidate
            // only after this enter has run.
            RepeatedCollectManager.enter();
            extractor = new SofaRpcConsumerExtractor(SofaRpcAdapter.of(request));
            if (context.isReplay()) {
                mockResult = extractor.replay();
            }
            // For example, if replay returns a mock whose notIgnoreMockResult is true, this
            // returns true and the original invoke is skipped; outside replay mockResult is null,
            // so this returns false.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.Argument(0) SofaRequest request,
                @Advice.Return(readOnly = false) SofaResponse response,
                @Advice.Thrown(readOnly = false) Throwable throwable,
                @Advice.Local("extractor") SofaRpcConsumerExtractor extractor,
                @Advice.Local("mockResult") MockResult mockResult) {
            // Null when onEnter found no context, or when onEnter threw before the assignment and
            // the error was suppressed.
            if (extractor == null) {
                return;
            }

            // When validation fails, the method returns without substituting a mock or recording.
            if(!RepeatedCollectManager.exitAndValidate()){
                return;
            }

            if(mockResult != null && mockResult.notIgnoreMockResult()){
                // Because the Return binding is writable, this assignment becomes the value that
                // invoke returns to its caller.
                response = (SofaResponse) mockResult.getResult();
                return;
            }

            if (ContextManager.needRecord()) {
                SofaResponse recordResponse = response;
                // A thrown exception is wrapped as the app response of a new SofaResponse, so
                // failures are recorded in the same shape as normal results.
                if (throwable != null) {
                    recordResponse = new SofaResponse();
                    recordResponse.setAppResponse(throwable);
                }
                try {
                    extractor.record(recordResponse);
                } catch (Throwable t) {
                    LogManager.warn("[sp]sofaConsumer.record.error", "interface=" + request.getInterfaceName() + " method=" + request.getMethodName() + " cause=" + t.getClass().getName());
                }
            }
        }
    }
}
