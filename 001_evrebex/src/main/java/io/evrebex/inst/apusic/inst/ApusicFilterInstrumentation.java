package io.evrebex.inst.apusic.inst;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * The filters the Apusic container runs: the outermost doFilter of a request opens its case.
 */
public class ApusicFilterInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.not(ElementMatchers.isInterface())
                .and(ElementMatchers.hasSuperType(ElementMatchers.named("javax.servlet.Filter")));
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(
                new MethodInstrumentation(
                        ElementMatchers.named("doFilter")
                                .and(ElementMatchers.not(ElementMatchers.isAbstract()))
                                .and(ElementMatchers.takesArguments(3))
                                .and(ElementMatchers.takesArgument(0, ElementMatchers.named("javax.servlet.ServletRequest")))
                                .and(ElementMatchers.takesArgument(1, ElementMatchers.named("javax.servlet.ServletResponse"))),
                        ApusicServletAdviceHelper.EntryAdvice.class.getName()));
    }
}
