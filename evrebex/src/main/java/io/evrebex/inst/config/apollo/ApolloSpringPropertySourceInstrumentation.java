/*
 * Hooks Apollo's PropertySourcesProcessor so that whenever its postProcessBeanFactory is called
 * with a ConfigurableListableBeanFactory first argument, that argument is handed to
 * ApolloSpringConfigHelper. The helper then holds it for ConversionService lookup and later config
 * extraction.
 */
package io.evrebex.inst.config.apollo;

import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArgument;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.method.MethodDescription;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

public class ApolloSpringPropertySourceInstrumentation extends TypeInstrumentation {

    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return named("com.ctrip.framework.apollo.spring.config.PropertySourcesProcessor");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        ElementMatcher<MethodDescription> matcher = named("postProcessBeanFactory")
            .and(takesArgument(0, named("org.springframework.beans.factory.config.ConfigurableListableBeanFactory")));

        return Collections.singletonList(
            new MethodInstrumentation(matcher, PostProcessAdvice.class.getName()));
    }

    public static class PostProcessAdvice {
        /**
         * Runs on entry, before the original method body; suppress = Throwable swallows any
         * exception from the capture so the instrumented method still proceeds.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.Argument(0) Object beanFactory) {
            ApolloSpringConfigHelper.captureBeanFactory(beanFactory);
        }
    }
}
