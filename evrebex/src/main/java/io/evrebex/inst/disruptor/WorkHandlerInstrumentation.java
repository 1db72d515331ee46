/*
 * Weaves each non-interface class that has WorkHandler as a supertype, so that its one-argument
 * onEvent runs with the snapshot the publish advice bound to the event. onEnter swaps the snapshot
 * into the thread and returns the thread's previous state, which onExit restores.
 */
package io.evrebex.inst.disruptor;

import io.evrebex.agent.bootstrap.ctx.EvreBexThreadLocal;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.method.MethodDescription;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/** Replays captured trace context into the Disruptor worker thread that handles the matching event. */
public class WorkHandlerInstrumentation extends TypeInstrumentation {

  @Override
  protected ElementMatcher<TypeDescription> typeMatcher() {
    return ElementMatchers.hasSuperType(ElementMatchers.named("com.lmax.disruptor.WorkHandler"))
        .and(ElementMatchers.not(ElementMatchers.isInterface()));
  }

  @Override
  public List<MethodInstrumentation> methodAdvices() {
    final ElementMatcher<MethodDescription> matcher =
        ElementMatchers.named("onEvent").and(ElementMatchers.takesArguments(1));
    return Collections.singletonList(
        new MethodInstrumentation(matcher, OnEventAdvice.class.getName()));
  }

  public static class OnEventAdvice {
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static Object onEnter(@Advice.Argument(0) final Object event) {
      final Object snapshot = DisruptorContextStore.get(event);
      if (snapshot == null) {
        // No binding means the publisher had no active trace or the slot was never bound;
        // returning null tells onExit there is nothing to restore.
        return null;
      }
      return EvreBexThreadLocal.Transmitter.replay(snapshot);
    }

    @Advice.OnMethodExit(suppress = Throwable.class)
    public static void onExit(@Advice.Enter final Object backup) {
      if (backup != null) {
        EvreBexThreadLocal.Transmitter.restore(backup);
      }
    }
  }
}
