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
 * Instruments AbstractApplicationContext.refresh() so a refreshed application context is handed
 * to {@link SpringConfigHelper#captureContext(Object)}. The last context refreshed is the one kept.
 */
public class SpringApplicationContextInstrumentation extends TypeInstrumentation {

  @Override
  protected ElementMatcher<TypeDescription> typeMatcher() {
    return ElementMatchers.named("org.springframework.context.support.AbstractApplicationContext");
  }

  @Override
  public List<MethodInstrumentation> methodAdvices() {
    return Collections.singletonList(
        new MethodInstrumentation(
            ElementMatchers.isMethod()
                .and(ElementMatchers.named("refresh"))
                .and(ElementMatchers.takesArguments(0)),
            RefreshAdvice.class.getName()));
  }

  public static class RefreshAdvice {
    /**
     * Normal return only: a context whose refresh failed is not captured.
     */
    @Advice.OnMethodExit(suppress = Throwable.class)
    public static void onExit(@Advice.This Object context) {
      SpringConfigHelper.captureContext(context);
    }
  }
}
