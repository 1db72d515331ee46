package io.evrebex.inst.httpservlet.inst;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.httpservlet.ServletAdviceHelper;
import io.evrebex.inst.httpservlet.adapter.ServletAdapterImplV5;

import java.util.Collections;
import java.util.List;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;
import shaded.net.bytebuddy.matcher.ElementMatcher;

import static shaded.net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static shaded.net.bytebuddy.matcher.ElementMatchers.isInterface;
import static shaded.net.bytebuddy.matcher.ElementMatchers.isPublic;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.not;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * The jakarta servlet entry on FilterChain.doFilter: the container's chain runs for every request
 * that passes a filter, and the outermost call opens the case.
 */
public class FilterInstrumentationV5 extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return not(isInterface()).and(hasSuperType(named("jakarta.servlet.FilterChain")));
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(new MethodInstrumentation(
                named("doFilter").and(isPublic()).and(takesArguments(2))
                        .and(takesArgument(0, named("jakarta.servlet.ServletRequest")))
                        .and(takesArgument(1, named("jakarta.servlet.ServletResponse"))),
                ServiceAdvice.class.getName()));
    }

    /**
     * The jakarta entry advice.
     */
    public static class ServiceAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
                @Advice.Argument(value = 0, readOnly = false, typing = Assigner.Typing.DYNAMIC) ServletRequest request,
                @Advice.Argument(value = 1, readOnly = false, typing = Assigner.Typing.DYNAMIC) ServletResponse response,
                @Advice.Local("spEntered") boolean entered) {
            if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
                return;
            }
            Object[] wrapped = ServletAdviceHelper.onServiceEnter(ServletAdapterImplV5.getInstance(), request, response);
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
            if (!entered) {
                return;
            }
            ServletAdviceHelper.onServiceExit(ServletAdapterImplV5.getInstance(), request, response);
        }
    }
}
