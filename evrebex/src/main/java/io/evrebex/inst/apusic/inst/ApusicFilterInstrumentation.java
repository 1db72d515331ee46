package io.evrebex.inst.apusic.inst;

import io.evrebex.inst.apusic.adapter.ApusicServletAdapter;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.httpservlet.ServletAdviceHelper;

import java.util.Collections;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * The Apusic entry on the container's filter chain: the outermost FilterChain.doFilter of a request
 * opens its case, as the servlet entry does on other containers.
 */
public class ApusicFilterInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.not(ElementMatchers.isInterface())
                .and(ElementMatchers.hasSuperType(ElementMatchers.named("javax.servlet.FilterChain")));
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(
                new MethodInstrumentation(
                        ElementMatchers.named("doFilter")
                                .and(ElementMatchers.isPublic())
                                .and(ElementMatchers.takesArguments(2))
                                .and(ElementMatchers.takesArgument(0, ElementMatchers.named("javax.servlet.ServletRequest")))
                                .and(ElementMatchers.takesArgument(1, ElementMatchers.named("javax.servlet.ServletResponse"))),
                        EntryAdvice.class.getName()));
    }

    /**
     * Shared by the filter chain, servlet component and servlet entries of Apusic: whichever runs
     * first on a request swaps in the body-caching request and response and closes the case when
     * the call returns or throws.
     */
    public static class EntryAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
                @Advice.Argument(value = 0, readOnly = false, typing = Assigner.Typing.DYNAMIC) ServletRequest request,
                @Advice.Argument(value = 1, readOnly = false, typing = Assigner.Typing.DYNAMIC) ServletResponse response,
                @Advice.Local("spEntered") boolean entered) {
            if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
                return;
            }
            Object[] wrapped = ServletAdviceHelper.onServiceEnter(ApusicServletAdapter.INSTANCE, request, response);
            if (wrapped == null) {
                return;
            }
            request = (ServletRequest) wrapped[0];
            response = (ServletResponse) wrapped[1];
            entered = true;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.Argument(0) ServletRequest request,
                @Advice.Argument(1) ServletResponse response,
                @Advice.Local("spEntered") boolean entered) {
            if (entered) {
                ServletAdviceHelper.onServiceExit(ApusicServletAdapter.INSTANCE, request, response);
            }
        }
    }
}
