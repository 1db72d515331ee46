package io.evrebex.inst.apusic.inst;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * The Apusic container calls each servlet through its ServletComponent; a request that passes no
 * filter opens its case here.
 */
public class ApusicServletComponentInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("com.apusic.web.container.ServletComponent");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(
                new MethodInstrumentation(
                        ElementMatchers.named("service")
                                .and(ElementMatchers.takesArguments(2))
                                .and(ElementMatchers.takesArgument(0, ElementMatchers.named("javax.servlet.ServletRequest")))
                                .and(ElementMatchers.takesArgument(1, ElementMatchers.named("javax.servlet.ServletResponse"))),
                        ApusicFilterInstrumentation.EntryAdvice.class.getName()));
    }
}
