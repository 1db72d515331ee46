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
import static shaded.net.bytebuddy.matcher.ElementMatchers.namedOneOf;
import static shaded.net.bytebuddy.matcher.ElementMatchers.not;

/** Instrumentation for SM2Util class (cryptographic operations). */
public class XindunCryptoInstrumentation extends TypeInstrumentation {

  /**
   * These names do not overlap XindunSignatureInstrumentation's, which targets the same SM2Util
   * class with the same advice.
   */
  private static final String[] METHOD_NAMES = {"encrypt", "decrypt", "generateKeyPair"};

  @Override
  protected ElementMatcher<TypeDescription> typeMatcher() {
    return named("com.xindun.server.util.SM2Util");
  }

  @Override
  public List<MethodInstrumentation> methodAdvices() {
    // There is no isStatic() exclusion, so static encrypt, decrypt and generateKeyPair methods are
    // intercepted as well.
    ElementMatcher.Junction<MethodDescription> matcher =
        isPublic().and(not(isAbstract())).and(namedOneOf(METHOD_NAMES));

    return Collections.singletonList(
        new MethodInstrumentation(matcher, XindunEncryptAdvice.class.getName()));
  }
}
