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

/** Instrumentation for XindunClientService class (client-side crypto). */
public class XindunClientServiceInstrumentation extends TypeInstrumentation {

  @Override
  protected ElementMatcher<TypeDescription> typeMatcher() {
    // Some method names here are also listed for com.xindun.server.api.XindunService. Their
    // recordings stay apart because the advice prefixes the declaring type name.
    return named("com.xindun.client.api.XindunClientService");
  }

  @Override
  public List<MethodInstrumentation> methodAdvices() {
    // Only these five instance methods are covered. Replay of each one matches on a key built from
    // at most its first two arguments.
    ElementMatcher.Junction<MethodDescription> matcher =
        isPublic()
            .and(not(isStatic())) // 排除静态方法
            .and(not(isAbstract()))
            .and(
                namedOneOf(
                    "commonEncrypt", "commonDecrypt", "commonSign", "commonVerify", "initUserKey"));

    return Collections.singletonList(
        new MethodInstrumentation(matcher, XindunEncryptAdvice.class.getName()));
  }
}
