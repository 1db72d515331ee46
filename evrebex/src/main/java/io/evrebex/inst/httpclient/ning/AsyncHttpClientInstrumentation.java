package io.evrebex.inst.httpclient.ning;

import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Request;
import com.ning.http.client.Response;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.httpclient.common.HttpClientExtractor;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.RepeatedCollectManager;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * AsyncHttpClient.executeRequest(Request, AsyncHandler): the returned future records the response
 * (RecordingListenableFutureWrapper); in replay a done future holds what the handler makes of
 * the recorded response, and a miss gives a failed future.
 */
public class AsyncHttpClientInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("com.ning.http.client.AsyncHttpClient");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(new MethodInstrumentation(
                ElementMatchers.named("executeRequest").and(ElementMatchers.takesArguments(2)),
                ExecuteRequestAdvice.class.getName()));
    }

    public static class ExecuteRequestAdvice {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.This AsyncHttpClient client,
                                      @Advice.Argument(0) Request request,
                                      @Advice.Local("extractor") HttpClientExtractor<Request, Object> extractor,
                                      @Advice.Local("mockResult") MockResult mockResult) {
            if (!ContextManager.needRecordOrReplay()) {
                return false;
            }
            RepeatedCollectManager.enter();
            extractor = new HttpClientExtractor<>(new NingHttpClientAdapter(request, client.getConfig()));
            if (ContextManager.needReplay()) {
                mockResult = extractor.replay();
            }
            return mockResult != null && mockResult.notIgnoreMockResult();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Argument(1) AsyncHandler<?> handler,
                                  @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) ListenableFuture<?> future,
                                  @Advice.Local("extractor") HttpClientExtractor<Request, Object> extractor,
                                  @Advice.Local("mockResult") MockResult mockResult) throws Exception {
            if (extractor == null || !RepeatedCollectManager.exitAndValidate()) {
                return;
            }
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    future = new ListenableFuture.CompletedFailure<>(mockResult.getThrowable());
                } else if (handler instanceof AsyncCompletionHandler) {
                    future = new ReplayedListenableFuture(
                            ((AsyncCompletionHandler<?>) handler).onCompleted((Response) mockResult.getResult()));
                } else {
                    future = new ReplayedListenableFuture(mockResult.getResult());
                }
                return;
            }
            if (ContextManager.needRecord() && future != null) {
                future = new RecordingListenableFutureWrapper(extractor, future);
            }
        }
    }
}
