/*
 * Hooks log4j2 so that each call to the six-argument log or logMessage method on AbstractLogger or
 * log4j-core's Logger is passed to Log4j2Helper.capture. The type matcher selects the two classes,
 * and methodAdvices narrows them to that one signature. It then names LogAdvice as the code to
 * weave into it. On entry the advice reads the level, message, throwable and logger name, and
 * captures them only when LogCallDepth.enter() returns true. On every exit, normal or thrown, it
 * calls LogCallDepth.exit(), so each enter call is paired with one exit call.
 */
package io.evrebex.inst.log.log4j2;

import io.evrebex.agent.bootstrap.log.LogCallDepth;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.spi.AbstractLogger;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

import static shaded.net.bytebuddy.matcher.ElementMatchers.isProtected;
import static shaded.net.bytebuddy.matcher.ElementMatchers.isPublic;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * Intercepts every log4j2 event by weaving into AbstractLogger's log(...)
 * method, so a single hook captures logger.info/warn/error/etc. calls. log4j-core's Logger
 * overrides that method without calling super, so it is woven too.
 */
public class AbstractLoggerInstrumentation extends TypeInstrumentation {

    /**
     * Exact-name match on the log4j2 API base class that declares the hooked method, and on
     * log4j-core's Logger, which overrides it.
     */
    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return named("org.apache.logging.log4j.spi.AbstractLogger")
                .or(named("org.apache.logging.log4j.core.Logger"));
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // The two names are joined first and each later and() applies to both, so a log or
        // logMessage overload with another argument count or type order is not woven.
        return Collections.singletonList(
                new MethodInstrumentation(
                        named("log")
                                .or(named("logMessage"))
                                .and(isPublic().or(isProtected()))
                                .and(takesArguments(6))
                                .and(takesArgument(0, named("org.apache.logging.log4j.Level")))
                                .and(takesArgument(1, named("org.apache.logging.log4j.Marker")))
                                .and(takesArgument(2, String.class))
                                .and(takesArgument(3, named("java.lang.StackTraceElement")))
                                .and(takesArgument(4, named("org.apache.logging.log4j.message.Message")))
                                .and(takesArgument(5, Throwable.class)),
                        LogAdvice.class.getName()
                )
        );
    }

    public static class LogAdvice {

        /**
         * suppress = Throwable.class swallows any exception raised inside this advice, so a
         * failure while capturing never reaches the code that called the logger.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
                @Advice.This AbstractLogger logger,
                @Advice.Argument(0) Level level,
                @Advice.Argument(4) Message message,
                @Advice.Argument(5) Throwable throwable) {
            // Capture depends on the value enter() returns, but exit() in onExit runs either way,
            // so enter and exit calls stay paired even when nothing is captured.
            if (LogCallDepth.enter()) {
                Log4j2Helper.capture(level, message, throwable, logger.getName());
            }
        }

        /**
         * onThrowable makes this run also when the woven method throws, so a failing log call
         * still reaches exit().
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit() {
            LogCallDepth.exit();
        }
    }
}
