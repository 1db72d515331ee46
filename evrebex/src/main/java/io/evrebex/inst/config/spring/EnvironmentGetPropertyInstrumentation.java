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
 * Instruments AbstractEnvironment.getProperty() to track when @PostConstruct methods
 * access properties, so values cached in instance fields during initialization can
 * be found later.
 */
public class EnvironmentGetPropertyInstrumentation extends TypeInstrumentation {

  @Override
  protected ElementMatcher<TypeDescription> typeMatcher() {
    // Match the concrete AbstractEnvironment class, not the base Environment interface
    return ElementMatchers.named("org.springframework.core.env.AbstractEnvironment");
  }

  @Override
  public List<MethodInstrumentation> methodAdvices() {
    // Only the one-argument getProperty(String) is advised. Other overloads are recorded only if
    // they reach this method.
    return Collections.singletonList(
        new MethodInstrumentation(
            ElementMatchers.isMethod()
                .and(ElementMatchers.named("getProperty"))
                .and(ElementMatchers.takesArguments(1))
                .and(ElementMatchers.takesArgument(0, String.class))
                .and(ElementMatchers.not(ElementMatchers.isStatic())),
            GetPropertyAdvice.class.getName()));
  }

  public static class GetPropertyAdvice {
    /**
     * suppress keeps tracker failures away from the caller. There is no onThrowable, so a lookup
     * that throws is not recorded; a null return is.
     */
    @Advice.OnMethodExit(suppress = Throwable.class)
    public static void onExit(
        @Advice.Argument(0) String key,
        @Advice.Return Object value) {
      // Track property access if we're inside @PostConstruct
      if (PostConstructEnvTracker.isInsidePostConstruct()) {
        // Recorded against the class of the bean currently marked on this thread.
        PostConstructEnvTracker.trackPropertyAccess(key, value);
      }
    }
  }
}
