package io.evrebex.inst.armeria;

import com.linecorp.armeria.client.ClientRequestContext;
import com.linecorp.armeria.common.AggregatedHttpRequest;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * HttpClientDelegate.execute, the last step of every Armeria client call: records the call through
 * {@link ArmeriaClientExtractor}, or in replay answers it from the recorded mocker without sending.
 */
public class ArmeriaClientInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("com.linecorp.armeria.client.HttpClientDelegate");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(new MethodInstrumentation(
                ElementMatchers.named("execute").and(ElementMatchers.takesArguments(2)),
                ExecuteAdvice.class.getName()));
    }

    @SuppressWarnings("unused")
    public static class ExecuteAdvice {

        /**
         * A non-null result is the replayed response; it skips the real call.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static HttpResponse onEnter(@Advice.Argument(0) ClientRequestContext ctx,
                @Advice.Argument(value = 1, readOnly = false) HttpRequest req,
                @Advice.Local("extractor") ArmeriaClientExtractor extractor,
                @Advice.Local("restored") boolean restored) {
            // A call made off the service's thread finds its case through the root context.
            if (ContextManager.currentContext() == null) {
                restored = ArmeriaClientExtractor.recoverFromRoot(ctx) != null;
            }
            if (ArmeriaClientExtractor.isGrpcRequest(req)) {
                return null;
            }
            if (ContextManager.needReplay()) {
                extractor = ArmeriaClientExtractor.of(ctx, req);
                return extractor.replay();
            }
            if (ContextManager.needRecord()) {
                Object[] captured = ArmeriaClientExtractor.captureRequestBody(req);
                req = (HttpRequest) captured[1];
                ctx.updateRequest(req);
                @SuppressWarnings("unchecked")
                CompletableFuture<AggregatedHttpRequest> body = (CompletableFuture<AggregatedHttpRequest>) captured[0];
                extractor = ArmeriaClientExtractor.of(ctx, req, body);
            }
            return null;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Enter HttpResponse mocked,
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) HttpResponse response,
                @Advice.Thrown Throwable throwable,
                @Advice.Local("extractor") ArmeriaClientExtractor extractor,
                @Advice.Local("restored") boolean restored) {
            if (mocked != null) {
                response = mocked;
            } else if (extractor != null && ContextManager.needRecord()) {
                if (throwable != null) {
                    extractor.recordOnError(throwable);
                } else {
                    response = extractor.recordAsync(response);
                }
            }
            if (restored) {
                ArmeriaClientExtractor.clearRestored();
            }
        }
    }
}
