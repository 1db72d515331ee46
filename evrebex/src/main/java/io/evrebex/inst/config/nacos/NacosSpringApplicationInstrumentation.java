package io.evrebex.inst.config.nacos;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Type instrumentation for Spring Boot's SpringApplication.
 * The context returned by run(String...) is handed to {@link NacosContextHolder}, which the
 * Nacos bean rebind reads its beans from.
 */
public class NacosSpringApplicationInstrumentation extends TypeInstrumentation {

    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("org.springframework.boot.SpringApplication");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // The instance run(String...) only; the static run overloads end in it.
        return Collections.singletonList(
            new MethodInstrumentation(
                ElementMatchers.named("run")
                    .and(ElementMatchers.not(ElementMatchers.isStatic()))
                    .and(ElementMatchers.takesArguments(1))
                    .and(ElementMatchers.takesArgument(0, String[].class)),
                RunAdvice.class.getName()));
    }

    public static class RunAdvice {
        /**
         * Normal return only, so a failed start captures nothing.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.Return Object applicationContext) {
            NacosContextHolder.captureContext(applicationContext);
        }
    }
}
