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

/** Instrumentation for SmService class (SM2/SM4 operations). */
public class SmServiceInstrumentation extends TypeInstrumentation {

  /**
   * Exact method names. Every overload of a listed name is intercepted, and all overloads record
   * under one type-plus-method operation name, told apart only by their first two arguments.
   */
  private static final String[] METHOD_NAMES = {
      "sm2GenerateKeyPair", "sm2EncryptBase64", "sm2EncryptBase64NoDer",
      "sm2Encrypt", "sm2EncryptHex", "sm2DecryptBase64", "sm2DecryptBase64NoDer",
      "sm2Decrypt", "sm2DoSign", "sm2VerifySign",
      "sm4Encrypt", "sm4Decrypt", "sm4CBCEncrypt", "sm4CBCDecrypt",
      "randomKeyOrIV", "hmacSM3Data", "sm3Data"
  };

  @Override
  protected ElementMatcher<TypeDescription> typeMatcher() {
    return named("com.xindun.server.api.SmService");
  }

  @Override
  public List<MethodInstrumentation> methodAdvices() {
    // Static methods are excluded, so only calls through an SmService instance are recorded or
    // replayed.
    ElementMatcher.Junction<MethodDescription> matcher =
        isPublic() // 只拦截公共方法
            .and(not(isStatic())) // 排除静态方法
            .and(not(isAbstract())) // 排除抽象方法
            .and(namedOneOf(METHOD_NAMES)); // 指定方法名称

    return Collections.singletonList(
        new MethodInstrumentation(matcher, XindunEncryptAdvice.class.getName()));
  }
}
