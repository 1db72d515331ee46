/*
 * Hooks java.util.logging.Logger so each public log(LogRecord) call passes its record to
 * JulLogAdapter. LogCallDepth brackets the call, entered on method entry and exited on every exit,
 * so only calls that enter() permits are captured. Errors inside the advice are suppressed and
 * never reach the logging caller.
 */
package io.evrebex.inst.log.jul;

import io.evrebex.agent.bootstrap.log.JulLogAdapter;
import io.evrebex.agent.bootstrap.log.LogCallDepth;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;
import java.util.logging.LogRecord;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

public class JulLoggerInstrumentation extends TypeInstrumentation {
    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("java.util.logging.Logger");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Only the single-argument public log whose parameter is exactly LogRecord is matched; the
        // other log overloads are not instrumented.
        return Collections.singletonList(new MethodInstrumentation(
                ElementMatchers.named("log")
                        .and(ElementMatchers.isPublic())
                        .and(ElementMatchers.takesArguments(1))
                        .and(ElementMatchers.takesArgument(0, ElementMatchers.named("java.util.logging.LogRecord"))),
                LogAdvice.class.getName()
        ));
    }

    public static class LogAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.Argument(0) LogRecord record) {
            // Capture happens only when enter() returns true, which lets nested or re-entrant log
            // calls skip capturing.
            if (LogCallDepth.enter()) {
                JulLogAdapter.capture(record);
            }
        }

        /**
         * onThrowable makes exit() run even when log throws, so every entry is balanced by an exit
         * and the depth cannot drift upward.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit() {
            LogCallDepth.exit();
        }
    }
}
