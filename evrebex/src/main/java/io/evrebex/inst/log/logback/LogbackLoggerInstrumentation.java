/*
 * Hooks Logback by weaving LogAdvice into
 * ch.qos.logback.classic.Logger.callAppenders(ILoggingEvent), which hands each event to
 * LogbackHelper.capture. The entry advice captures only when LogCallDepth.enter() returns true.
 * The exit advice calls LogCallDepth.exit() on both normal and exceptional return, so the two
 * calls stay paired.
 */
package io.evrebex.inst.log.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;

import io.evrebex.agent.bootstrap.log.LogCallDepth;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * Intercepts every Logback event by weaving into Logger.callAppenders(ILoggingEvent).
 */
public class LogbackLoggerInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return named("ch.qos.logback.classic.Logger");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(
                new MethodInstrumentation(
                        named("callAppenders")
                                .and(takesArguments(1))
                                .and(takesArgument(0, named("ch.qos.logback.classic.spi.ILoggingEvent"))),
                        LogAdvice.class.getName()
                )
        );
    }

    public static class LogAdvice {

        /**
         * suppress swallows exceptions thrown by this advice, so a capture failure never affects
         * the appenders or the logging caller.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.Argument(0) ILoggingEvent event) {
            if (LogCallDepth.enter()) {
                LogbackHelper.capture(event);
            }
        }

        /**
         * onThrowable makes this run also when callAppenders throws, so exit() is never skipped on
         * that path.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit() {
            LogCallDepth.exit();
        }
    }
}
