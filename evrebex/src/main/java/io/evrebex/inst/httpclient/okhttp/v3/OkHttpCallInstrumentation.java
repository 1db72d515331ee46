package io.evrebex.inst.httpclient.okhttp.v3;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.RepeatedCollectManager;

import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Records the response of a synchronous OkHttp call (RealCall.execute) or, in replay, returns the
 * recorded one without calling the upstream.
 */
public class OkHttpCallInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("okhttp3.RealCall");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(new MethodInstrumentation(
                ElementMatchers.named("execute").and(ElementMatchers.takesArguments(0)),
                ExecuteAdvice.class.getName()));
    }

    public static class ExecuteAdvice {
        /**
         * A true return skips the real call; the replayed response (or miss) is set on exit.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.This Call call,
                                      @Advice.Local("extractor") OkHttpClientExtractor<Request, Response> extractor,
                                      @Advice.Local("mockResult") MockResult mockResult) {
            if (!ContextManager.needRecordOrReplay()) {
                return false;
            }
            RepeatedCollectManager.enter();
            extractor = new OkHttpClientExtractor<>(new OkHttpClientAdapter(call.request()));
            if (ContextManager.needReplay()) {
                mockResult = extractor.replay();
            }
            return mockResult != null && mockResult.notIgnoreMockResult();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Return(readOnly = false) Response response,
                                  @Advice.Thrown(readOnly = false) Throwable throwable,
                                  @Advice.Local("extractor") OkHttpClientExtractor<Request, Response> extractor,
                                  @Advice.Local("mockResult") MockResult mockResult) {
            if (extractor == null || !RepeatedCollectManager.exitAndValidate()) {
                return;
            }
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                } else {
                    response = (Response) mockResult.getResult();
                }
                return;
            }
            if (ContextManager.needRecord() && response != null) {
                extractor.record(response);
            }
        }
    }
}
