/*
 * Weaves advice into Spring Boot's ConfigurationPropertiesBindingPostProcessor so that each bean
 * passed to its postProcessBeforeInitialization(Object, String) is checked after the method
 * returns. Beans whose @ConfigurationProperties gives a non-empty prefix or value are registered
 * in ApolloConfigurationPropertiesHelper, which can later rebind them through rebindAll.
 */
package io.evrebex.inst.config.apollo;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.method.MethodDescription;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Interceptor for ConfigurationPropertiesBindingPostProcessor.postProcessBeforeInitialization.
 *
 * Captures @ConfigurationProperties annotated beans during Spring initialization.
 */
public class ApolloConfigurationPropertiesInstrumentation extends TypeInstrumentation {
    private static final String LOG_TITLE = "sp.apollo.configprops.inst";

    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("org.springframework.boot.context.properties.ConfigurationPropertiesBindingPostProcessor");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Match postProcessBeforeInitialization(Object bean, String beanName)
        ElementMatcher<MethodDescription> matcher = ElementMatchers.named("postProcessBeforeInitialization")
                .and(ElementMatchers.takesArgument(0, Object.class))
                .and(ElementMatchers.takesArgument(1, String.class))
                .and(ElementMatchers.returns(Object.class));

        return Collections.singletonList(
                new MethodInstrumentation(matcher, PostProcessAdvice.class.getName())
        );
    }

    /**
     * Advice for ConfigurationPropertiesBindingPostProcessor.postProcessBeforeInitialization
     *
     * Captures beans annotated with @ConfigurationProperties and their prefixes.
     */
    public static class PostProcessAdvice {
        /**
         * suppress = Throwable discards any exception from this advice so Spring's bean processing
         * is not affected; without onThrowable the advice runs only when the method returns
         * normally.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(
                @Advice.Argument(0) Object bean,
                @Advice.Argument(1) String beanName,
                @Advice.Return Object result) {

            // The argument is inspected, not the returned object, so the instance passed in is
            // what gets registered.
            if (bean == null) {
                return;
            }

            // Check if bean has @ConfigurationProperties annotation
            if (ApolloConfigurationPropertiesHelper.hasConfigurationPropertiesAnnotation(bean)) {
                String prefix = ApolloConfigurationPropertiesHelper.extractPrefix(bean);
                // No prefix means no registration, matching registerBean, which also rejects null
                // prefixes.
                if (prefix != null) {
                    ApolloConfigurationPropertiesHelper.registerBean(beanName, bean, prefix);
                    LogManager.info(LOG_TITLE, "Captured @ConfigurationProperties bean: "
                        + beanName + ", prefix: " + prefix);
                }
            }
        }
    }
}
