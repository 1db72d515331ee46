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

/** Instrumentation for signature operations in SM2Util. */
public class XindunSignatureInstrumentation extends TypeInstrumentation {

  /**
   * These names do not overlap XindunCryptoInstrumentation's for the same SM2Util class, so these
   * two matchers never both select one method.
   */
  private static final String[] METHOD_NAMES = {
      "sign", "derSign", "rawSign", "verify", "verifySignature"
  };

  @Override
  protected ElementMatcher<TypeDescription> typeMatcher() {
    return named("com.xindun.server.util.SM2Util");
  }

  @Override
  public List<MethodInstrumentation> methodAdvices() {
    // Static signing and verification methods are included, since there is no isStatic()
    // exclusion.
    ElementMatcher.Junction<MethodDescription> matcher =
        isPublic().and(not(isAbstract())).and(namedOneOf(METHOD_NAMES));

    return Collections.singletonList(
        new MethodInstrumentation(matcher, XindunEncryptAdvice.class.getName()));
  }
}
