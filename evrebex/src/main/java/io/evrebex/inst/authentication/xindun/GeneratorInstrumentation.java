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
import static shaded.net.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.not;

/** Instrumentation for Generator class (random generation). */
public class GeneratorInstrumentation extends TypeInstrumentation {

  @Override
  protected ElementMatcher<TypeDescription> typeMatcher() {
    return named("com.xindun.server.util.Generator");
  }

  @Override
  public List<MethodInstrumentation> methodAdvices() {
    // Unlike most of the other Xindun matchers, this one has no isStatic() exclusion, so static
    // methods with these prefixes are intercepted too. Any public generate*, create* or random*
    // method is picked up by prefix alone.
    ElementMatcher.Junction<MethodDescription> matcher =
        isPublic()
            .and(not(isAbstract()))
            .and(nameStartsWith("generate").or(nameStartsWith("create")).or(nameStartsWith("random")));

    return Collections.singletonList(
        new MethodInstrumentation(matcher, XindunEncryptAdvice.class.getName()));
  }
}
