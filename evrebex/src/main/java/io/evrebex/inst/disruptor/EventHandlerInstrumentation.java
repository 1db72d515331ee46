/*
 * Carries trace context into Disruptor event handlers. In each non-interface class that has
 * EventHandler as a supertype, the three-argument onEvent looks up the snapshot that the publish
 * advice bound to the event. It replays that snapshot into the consumer thread and restores the
 * thread's previous state on exit. Events with no bound snapshot pass through untouched.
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

public class EventHandlerInstrumentation extends TypeInstrumentation {

  @Override
  protected ElementMatcher<TypeDescription> typeMatcher() {
    // Interfaces are excluded, so only classes that can hold an onEvent body are woven.
    return ElementMatchers.hasSuperType(ElementMatchers.named("com.lmax.disruptor.EventHandler"))
        .and(ElementMatchers.not(ElementMatchers.isInterface()));
  }

  @Override
  public List<MethodInstrumentation> methodAdvices() {
    // 泛型兼容：按 (Object, long, boolean) 语义匹配 onEvent。
    final ElementMatcher<MethodDescription> matcher =
        ElementMatchers.named("onEvent")
            .and(ElementMatchers.takesArguments(3))
            .and(ElementMatchers.takesArgument(1, long.class))
            .and(ElementMatchers.takesArgument(2, boolean.class));
    return Collections.singletonList(new MethodInstrumentation(matcher, OnEventAdvice.class.getName()));
  }

  public static class OnEventAdvice {
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static Object onEnter(@Advice.Argument(0) final Object event) {
      // The lookup is by event identity, so it hits only if this exact slot object was bound when
      // it was published.
      final Object snapshot = DisruptorContextStore.get(event);
      // A null return reaches onExit as the backup, which then skips the restore.
      if (snapshot == null) {
        return null;
      }
      // 消费者跨线程语义：每次回调完整 replay 快照并写入当前工作线程 TLS。
      return EvreBexThreadLocal.Transmitter.replay(snapshot);
    }

    @Advice.OnMethodExit(suppress = Throwable.class)
    public static void onExit(@Advice.Enter final Object backup) {
      // 严格恢复旧 TLS map，避免污染线程池下一次任务。
      if (backup != null) {
        EvreBexThreadLocal.Transmitter.restore(backup);
      }
    }
  }
}
