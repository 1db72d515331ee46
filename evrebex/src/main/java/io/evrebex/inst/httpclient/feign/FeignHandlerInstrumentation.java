/*
 * Patches Feign's synchronous method handler so that, while replaying, a failure carrying the
 * replay-miss marker is swallowed instead of reaching the caller. Both exit advices run after the
 * matched method, clear the thrown exception and set its return value to null. isSpReplayMiss
 * serves both advices and searches the whole cause chain rather than only the top exception.
 */
package io.evrebex.inst.httpclient.feign;

import feign.Response;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.Arrays;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Instruments {@code executeAndDecode} and {@code decode} of {@code feign.SynchronousMethodHandler}
 * so that an SP replay miss raised during replay is swallowed and a null result is returned instead.
 */
public class FeignHandlerInstrumentation extends TypeInstrumentation {

    /**
     * Only the class with exactly this name is matched, so subclasses with other names are left
     * alone.
     */
    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("feign.SynchronousMethodHandler");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // The argument counts narrow each method name to one overload. Each advice class is passed
        // by name because Byte Buddy inlines its code into the matched method.
        return Arrays.asList(
                new MethodInstrumentation(
                        ElementMatchers.named("executeAndDecode").and(ElementMatchers.takesArguments(2)),
                        ExecuteAdvice.class.getName()),
                new MethodInstrumentation(
                        ElementMatchers.named("decode").and(ElementMatchers.takesArguments(1)),
                        DecodeAdvice.class.getName()));
    }

    public static class ExecuteAdvice {
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Response response,
                @Advice.Thrown(readOnly = false) Throwable throwable) {
            // Outside replay, on a normal return, or on any other failure, nothing is changed and
            // the original outcome stands.
            if (ContextManager.needReplay() && isSpReplayMiss(throwable)) {
                LogManager.warn("[sp.feign.SynchronousMethodHandler]", "swallow sp replay miss (executeAndDecode)");
                // With readOnly false, assigning null to the thrown value suppresses the
                // exception, so the method returns normally with the null result set below.
                throwable = null;
                response = null;
            }
        }
    }

    public static class DecodeAdvice {
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object result,
                @Advice.Thrown(readOnly = false) Throwable throwable) {
            if (ContextManager.needReplay() && isSpReplayMiss(throwable)) {
                LogManager.warn("[sp.feign.SynchronousMethodHandler]", "swallow sp replay miss (decode)");
                throwable = null;
                result = null;
            }
        }
    }

    /**
     * Walks the throwable cause chain looking for the SP replay miss marker. Public: the advice
     * that calls it is inlined into feign's class.
     */
    public static boolean isSpReplayMiss(final Throwable throwable) {
        Throwable t = throwable;
        while (t != null) {
            final String msg = t.getMessage();
            // Example: if an exception's own message lacks the marker but its cause's message
            // contains it, the method returns true on the second pass.
            if (msg != null && msg.contains("httpClientReplay miss")) {
                return true;
            }
            // This stops a chain whose cause is the exception itself, which would otherwise repeat
            // forever.
            if (t.getCause() == t) break;
            t = t.getCause();
        }
        return false;
    }
}
