/*
 * Weaves advice around Spring's
 * InitDestroyAnnotationBeanPostProcessor.postProcessBeforeInitialization, the call in which that
 * processor runs a bean's init methods. PostConstructEnvTracker marks the current thread with the
 * bean for the length of that call. Together with the getProperty advice, environment lookups made
 * on this thread inside that window are charged to the bean's class.
 */
package io.evrebex.inst.config.spring;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Instruments InitDestroyAnnotationBeanPostProcessor to track when beans are in their
 * initialization phase (@PostConstruct methods). We use CURRENT_BEAN ThreadLocal set
 * in enterPostConstruct and cleared in exitPostConstruct.
 */
public class InitDestroyBeanPostProcessorInstrumentation extends TypeInstrumentation {

  @Override
  protected ElementMatcher<TypeDescription> typeMatcher() {
    return ElementMatchers.named("org.springframework.beans.factory.annotation.InitDestroyAnnotationBeanPostProcessor");
  }

  @Override
  public List<MethodInstrumentation> methodAdvices() {
    // Matching both parameter types pins the (Object bean, String beanName) overload; argument 0
    // is the bean handed to the tracker on entry.
    return Collections.singletonList(
        new MethodInstrumentation(
            ElementMatchers.isMethod()
                .and(ElementMatchers.named("postProcessBeforeInitialization"))
                .and(ElementMatchers.takesArguments(2))
                .and(ElementMatchers.takesArgument(0, Object.class))
                .and(ElementMatchers.takesArgument(1, String.class)),
            PostProcessAdvice.class.getName()));
  }

  public static class PostProcessAdvice {
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@Advice.Argument(0) Object bean) {
      PostConstructEnvTracker.enterPostConstruct(bean);
    }

    /**
     * onThrowable makes this exit run even when an init method throws, so the thread-local is
     * removed and later lookups on this thread are not charged to that bean.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onExit() {
      PostConstructEnvTracker.exitPostConstruct();
    }
  }
}
