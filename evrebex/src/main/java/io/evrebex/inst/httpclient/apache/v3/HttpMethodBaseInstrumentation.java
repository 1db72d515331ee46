package io.evrebex.inst.httpclient.apache.v3;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.httpclient.common.HttpClientExtractor;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.RepeatedCollectManager;

import java.util.Collections;
import java.util.List;

import org.apache.commons.httpclient.HttpMethod;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Records an HttpMethodBase's response, or in replay fills it with the recorded one. The advice
 * sits on HttpClient.executeMethod(HostConfiguration, HttpMethod, HttpState), which every
 * executeMethod overload calls: HttpMethodBase.execute itself runs only after the connection to
 * the upstream is opened, which replay must not need.
 */
public class HttpMethodBaseInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("org.apache.commons.httpclient.HttpClient");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(new MethodInstrumentation(
                ElementMatchers.named("executeMethod").and(ElementMatchers.takesArguments(3)),
                ExecuteMethodAdvice.class.getName()));
    }

    public static class ExecuteMethodAdvice {
        /**
         * A true return skips the real call; the method object then holds the replayed response.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.Argument(1) HttpMethod method,
                                      @Advice.Local("extractor") HttpClientExtractor<HttpMethod, HttpMethod> extractor,
                                      @Advice.Local("mockResult") MockResult mockResult) {
            if (!ContextManager.needRecordOrReplay() || CommonsHttpClientHelper.ignoreRequest(method)) {
                return false;
            }
            CommonsHttpClientAdapter adapter = new CommonsHttpClientAdapter(method);
            if (adapter.skipRemoteStorageRequest()) {
                return false;
            }
            RepeatedCollectManager.enter();
            extractor = new HttpClientExtractor<>(adapter);
            if (ContextManager.needReplay()) {
                mockResult = extractor.replay();
            }
            return mockResult != null && mockResult.notIgnoreMockResult();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Argument(1) HttpMethod method,
                                  @Advice.Return(readOnly = false) int status,
                                  @Advice.Thrown(readOnly = false) Throwable throwable,
                                  @Advice.Local("extractor") HttpClientExtractor<HttpMethod, HttpMethod> extractor,
                                  @Advice.Local("mockResult") MockResult mockResult) {
            if (extractor == null || !RepeatedCollectManager.exitAndValidate()) {
                return;
            }
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                } else {
                    status = ((HttpMethod) mockResult.getResult()).getStatusCode();
                }
                return;
            }
            if (ContextManager.needRecord() && throwable == null) {
                extractor.record(method);
            }
        }
    }
}
