package io.evrebex.inst.httpclient.resttemplate;

import static java.util.Collections.singletonList;
import static shaded.net.bytebuddy.matcher.ElementMatchers.isConstructor;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;

import java.util.List;

import org.springframework.web.client.RestTemplate;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

/**
 * A RestTemplate built while a replayed case carries exclusions (the TargetExcludes attachment)
 * gets a RestTemplateInterceptor that forwards them on each request it sends: this package's for
 * spring.web 5, the v6 package's for spring.web 6.
 */
public class RestTemplateInstrumentation extends TypeInstrumentation {

    private final String advice;

    public RestTemplateInstrumentation() {
        this(ConstructorAdvice.class.getName());
    }

    public RestTemplateInstrumentation(String advice) {
        this.advice = advice;
    }

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return named("org.springframework.web.client.RestTemplate");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return singletonList(new MethodInstrumentation(isConstructor(), advice));
    }

    public static class ConstructorAdvice {
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.This RestTemplate restTemplate) {
            SpContext context = ContextManager.currentContext();
            Object excludes = context != null ? context.getAttachment("TargetExcludes") : null;
            if (excludes != null) {
                restTemplate.getInterceptors().add(new RestTemplateInterceptor(excludes.toString()));
            }
        }
    }

    public static class V6ConstructorAdvice {
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.This RestTemplate restTemplate) {
            SpContext context = ContextManager.currentContext();
            Object excludes = context != null ? context.getAttachment("TargetExcludes") : null;
            if (excludes != null) {
                restTemplate.getInterceptors().add(
                        new io.evrebex.inst.httpclient.resttemplate.v6.RestTemplateInterceptor(excludes.toString()));
            }
        }
    }
}
