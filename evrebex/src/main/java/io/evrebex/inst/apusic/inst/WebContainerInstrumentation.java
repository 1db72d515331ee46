/*
 * Byte Buddy instrumentation that targets the Apusic WebContainer class and attaches advice to its
 * private invoke methods, printing a line to standard output when such a method is entered and
 * when it exits.
 */
package io.evrebex.inst.apusic.inst;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

public class WebContainerInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("com.apusic.web.container.WebContainer");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Matches every private method named invoke, whatever its parameters; the advice class is
        // passed by name so the agent can load and inline it.
        return Collections.singletonList(
                new MethodInstrumentation(
                        ElementMatchers.named("invoke")
                                .and(ElementMatchers.isPrivate()),
                        InvokeAdvice.class.getName()
                )
        );
    }

    public static class InvokeAdvice {
        /**
         * With suppress set to Throwable, any exception thrown inside the advice is swallowed, so
         * a failed print cannot break the instrumented invoke call.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter() {
            System.out.println("[EvreBex] Entering WebContainer");
        }

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit() {
            System.out.println("[EvreBex] Entering WebContainer exiting");
        }
    }
}
