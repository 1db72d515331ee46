package io.evrebex.inst.apusic.inst;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * HttpServlet.service(ServletRequest, ServletResponse) on Apusic: a servlet reached without the
 * container's filter chain and servlet component (for instance dispatched by the application)
 * opens its case here.
 */
public class ApusicServletInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("javax.servlet.http.HttpServlet");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(
                new MethodInstrumentation(
                        ElementMatchers.named("service")
                                .and(ElementMatchers.isPublic())
                                .and(ElementMatchers.takesArguments(2))
                                .and(ElementMatchers.takesArgument(0, ElementMatchers.named("javax.servlet.ServletRequest")))
                                .and(ElementMatchers.takesArgument(1, ElementMatchers.named("javax.servlet.ServletResponse"))),
                        ApusicFilterInstrumentation.EntryAdvice.class.getName()));
    }
}
