package io.evrebex.inst.httpclient.feign;

import feign.Feign;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Every new Feign.Builder gets a FeignHeaderInterceptor, so the clients it builds send the trace
 * headers.
 */
public class FeignBuilderInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("feign.Feign$Builder");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(new MethodInstrumentation(
                ElementMatchers.isConstructor(), ConstructorAdvice.class.getName()));
    }

    public static class ConstructorAdvice {
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.This Feign.Builder builder) {
            builder.requestInterceptor(new FeignHeaderInterceptor());
        }
    }
}
