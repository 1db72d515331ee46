package io.evrebex.inst.httpclient.apache.common;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.httpclient.common.HttpClientExtractor;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.RepeatedCollectManager;

import java.util.Collections;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Records the response of HttpClient 4's doExecute(HttpHost, HttpRequest, HttpContext), which
 * every execute overload of the built clients ends in, or in replay returns a
 * CloseableHttpResponseProxy with the recorded status, headers and body.
 */
public class ApacheHttpClientInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.namedOneOf("org.apache.http.impl.client.InternalHttpClient",
                "org.apache.http.impl.client.MinimalHttpClient");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(new MethodInstrumentation(
                ElementMatchers.named("doExecute").and(ElementMatchers.takesArguments(3)),
                DoExecuteAdvice.class.getName()));
    }

    public static class DoExecuteAdvice {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.Argument(0) HttpHost target,
                                      @Advice.Argument(1) HttpRequest request,
                                      @Advice.Local("extractor") HttpClientExtractor<HttpRequest, CloseableHttpResponse> extractor,
                                      @Advice.Local("mockResult") MockResult mockResult) {
            if (!ContextManager.needRecordOrReplay()) {
                return false;
            }
            RepeatedCollectManager.enter();
            extractor = new HttpClientExtractor<>(new ApacheHttpClientAdapter(target, request));
            if (ContextManager.needReplay()) {
                mockResult = extractor.replay();
            }
            return mockResult != null && mockResult.notIgnoreMockResult();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Return(readOnly = false) CloseableHttpResponse response,
                                  @Advice.Thrown(readOnly = false) Throwable throwable,
                                  @Advice.Local("extractor") HttpClientExtractor<HttpRequest, CloseableHttpResponse> extractor,
                                  @Advice.Local("mockResult") MockResult mockResult) {
            if (extractor == null || !RepeatedCollectManager.exitAndValidate()) {
                return;
            }
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                } else {
                    response = (CloseableHttpResponse) mockResult.getResult();
                }
                return;
            }
            if (ContextManager.needRecord() && response != null) {
                extractor.record(response);
            }
        }
    }
}
