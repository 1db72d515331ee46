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
import static shaded.net.bytebuddy.matcher.ElementMatchers.isStatic;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.namedOneOf;
import static shaded.net.bytebuddy.matcher.ElementMatchers.not;

/** Instrumentation for XindunService class (high-level encryption API). */
public class XindunServiceInstrumentation extends TypeInstrumentation {

  /**
   * Every overload of a listed name is intercepted and recorded under the same type-plus-method
   * operation name, told apart only by the first two arguments.
   */
  private static final String[] METHOD_NAMES = {
      "initUserKey", "commonDecrypt", "commonEncrypt",
      "commonEncryptNoRandom", "localEncrypt", "localEncryptNoRandom",
      "localDecrypt", "userEncrypt", "userDecrypt",
      "digitalEnvelopeEncrypt", "digitalEnvelopeDecrypt",
      "commonSign", "commonVerify", "hmac", "verifyHmac",
      "getBusinessInfo", "getJsKey"
  };

  @Override
  protected ElementMatcher<TypeDescription> typeMatcher() {
    return named("com.xindun.server.api.XindunService");
  }

  @Override
  public List<MethodInstrumentation> methodAdvices() {
    // Instance methods only. Names shared with XindunClientServiceInstrumentation do not collide,
    // because the advice prefixes the declaring type name.
    ElementMatcher.Junction<MethodDescription> matcher =
        isPublic()
            .and(not(isStatic())) // 排除静态方法
            .and(not(isAbstract()))
            .and(namedOneOf(METHOD_NAMES));

    return Collections.singletonList(
        new MethodInstrumentation(matcher, XindunEncryptAdvice.class.getName()));
  }
}
