package io.evrebex.inst.authentication.xindun;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.description.method.MethodDescription;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

import static shaded.net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static shaded.net.bytebuddy.matcher.ElementMatchers.isPublic;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.not;

/** Instrumentation for StateSecretGenerator class. */
public class XindunStateSecretInstrumentation extends TypeInstrumentation {

  @Override
  protected ElementMatcher<TypeDescription> typeMatcher() {
    return named("com.xindun.server.util.StateSecretGenerator");
  }

  @Override
  public List<MethodInstrumentation> methodAdvices() {
    // Only generateStateSecret is intercepted, whether static or not. Its replay key uses at most
    // the first two arguments, and with no arguments every call shares one recording.
    ElementMatcher.Junction<MethodDescription> matcher =
        named("generateStateSecret").and(isPublic()).and(not(isAbstract()));

    return Collections.singletonList(
        new MethodInstrumentation(matcher, XindunEncryptAdvice.class.getName()));
  }
}
