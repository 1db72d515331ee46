/*
 * Intercepts RingBuffer publishing so that each published event slot carries the publisher's trace
 * context snapshot. Four advices cover single and ranged publish(long) and the private
 * translateAndPublish helpers. Each runs on method entry and funnels into PublishSupport.
 * PublishSupport captures the Transmitter snapshot, resolves the buffer's get(long) reflectively
 * and stores the snapshot per slot event in DisruptorContextStore, where the handler advices read
 * it back.
 */
package io.evrebex.inst.disruptor;

import io.evrebex.agent.bootstrap.TraceContextManager;
import io.evrebex.agent.bootstrap.ctx.EvreBexThreadLocal;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.method.MethodDescription;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Captures the publishing thread's {@link io.evrebex.agent.bootstrap.ctx.EvreBexThreadLocal.Transmitter}
 * snapshot and binds it to each published event before the sequence is committed.
 */
public class RingBufferPublishInstrumentation extends TypeInstrumentation {

  @Override
  protected ElementMatcher<TypeDescription> typeMatcher() {
    return ElementMatchers.named("com.lmax.disruptor.RingBuffer");
  }

  @Override
  public List<MethodInstrumentation> methodAdvices() {
    final ElementMatcher<MethodDescription> single =
        ElementMatchers.named("publish")
            .and(ElementMatchers.takesArguments(1))
            .and(ElementMatchers.takesArgument(0, long.class));
    final ElementMatcher<MethodDescription> batch =
        ElementMatchers.named("publish")
            .and(ElementMatchers.takesArguments(2))
            .and(ElementMatchers.takesArgument(0, long.class))
            .and(ElementMatchers.takesArgument(1, long.class));
    // Only the name and private visibility are matched, so every overload of translateAndPublish
    // gets the advice, which reads its second argument as the sequence.
    final ElementMatcher<MethodDescription> translateSingle =
        ElementMatchers.named("translateAndPublish").and(ElementMatchers.isPrivate());
    // Batch overloads are handled by inspecting all arguments rather than fixed positions.
    final ElementMatcher<MethodDescription> translateBatch =
        ElementMatchers.named("translateAndPublishBatch").and(ElementMatchers.isPrivate());
    return Arrays.asList(
        new MethodInstrumentation(single, SinglePublishAdvice.class.getName()),
        new MethodInstrumentation(batch, BatchPublishAdvice.class.getName()),
        new MethodInstrumentation(translateSingle, TranslateAndPublishAdvice.class.getName()),
        new MethodInstrumentation(translateBatch, TranslateAndPublishBatchAdvice.class.getName()));
  }

  /** Publish binders used by the advices. */
  public static final class PublishSupport {
    /**
     * Keyed by the concrete ring buffer class. Only successful lookups are stored, so a class
     * whose lookup fails is retried on each publish.
     */
    private static final ConcurrentHashMap<Class<?>, Method> GET_METHOD_CACHE =
        new ConcurrentHashMap<>();

    private PublishSupport() {}

    /** Looks up and caches the ring buffer's reflective {@code get(long)} per class. */
    private static Method resolveGet(final Object ringBuffer) {
      final Class<?> cls = ringBuffer.getClass();
      final Method cached = GET_METHOD_CACHE.get(cls);
      if (cached != null) {
        return cached;
      }
      try {
        // getMethod finds public methods only, including inherited ones.
        final Method getter = cls.getMethod("get", long.class);
        getter.setAccessible(true);
        // Concurrent first calls may both resolve and put an equal Method, so a race only costs a
        // duplicate lookup.
        GET_METHOD_CACHE.put(cls, getter);
        return getter;
      } catch (final Throwable ignore) {
        // 静默降级，绝不影响业务。
        return null;
      }
    }

    static void bindOne(
        final Object ringBuffer,
        final Method getMethod,
        final long sequence,
        final Object snapshot) {
      // A null getter means the slot's event cannot be reached, so nothing is bound.
      if (getMethod == null) {
        return;
      }
      try {
        // get(sequence) returns the slot's event object. The ring buffer reuses slot objects, so
        // put replaces the snapshot from the slot's previous use, or removes it for a null one.
        final Object event = getMethod.invoke(ringBuffer, sequence);
        DisruptorContextStore.put(event, snapshot);
      } catch (final Throwable ignore) {
        // 绝不影响业务发布流程。
      }
    }

    /** Returns null when the publishing thread has no active trace context. */
    static Object capture() {
      // Without an active trace the slot's earlier binding is dropped, and handlers run with their
      // own thread state.
      if (TraceContextManager.get() == null) {
        return null;
      }
      return EvreBexThreadLocal.Transmitter.capture();
    }

    public static void onPublishSingle(final Object ringBuffer, final long sequence) {
      final Object snapshot = capture();
      // The snapshot is captured before the slot lookup, so even a null snapshot reaches bindOne
      // and clears the slot's old binding.
      bindOne(ringBuffer, resolveGet(ringBuffer), sequence, snapshot);
    }

    public static void onPublishBatch(final Object ringBuffer, final long lo, final long hi) {
      final Object snapshot = capture();
      final Method getMethod = resolveGet(ringBuffer);
      // Checked once rather than per sequence, so an unreachable getter skips the whole range.
      if (getMethod == null) {
        return;
      }
      // Both ends are inclusive and every sequence shares one snapshot: lo 4 and hi 6 bind slots
      // 4, 5 and 6, while lo greater than hi binds nothing.
      for (long seq = lo; seq <= hi; seq++) {
        bindOne(ringBuffer, getMethod, seq, snapshot);
      }
    }

    /**
     * Derives the published range of {@code translateAndPublishBatch} from its arguments, scanning
     * from the end for the final sequence ({@code Long}) and the batch size ({@code Integer}).
     */
    public static void onPublishBatchArgs(final Object ringBuffer, final Object[] args) {
      if (args == null || args.length == 0) {
        return;
      }
      Long finalSequence = null;
      Integer batchSize = null;
      // Scans backwards and keeps the last Long and the last Integer in the array. A later match
      // of a type that is already set is ignored.
      for (int i = args.length - 1; i >= 0; i--) {
        final Object arg = args[i];
        if (finalSequence == null && arg instanceof Long) {
          finalSequence = (Long) arg;
        } else if (batchSize == null && arg instanceof Integer) {
          batchSize = (Integer) arg;
        }
        if (finalSequence != null && batchSize != null) {
          break;
        }
      }
      // A missing value or a non-positive size leaves the slots untouched, including any bindings
      // from their earlier use.
      if (finalSequence == null || batchSize == null || batchSize <= 0) {
        return;
      }
      final long hi = finalSequence;
      // The batch ends at finalSequence: finalSequence 10 with batchSize 3 gives the range 8 to
      // 10.
      final long lo = finalSequence - batchSize + 1L;
      onPublishBatch(ringBuffer, lo, hi);
    }
  }

  public static class SinglePublishAdvice {
    /**
     * suppress = Throwable keeps any failure inside the advice from reaching the publish call.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@Advice.This final Object ringBuffer, @Advice.Argument(0) final long sequence) {
      PublishSupport.onPublishSingle(ringBuffer, sequence);
    }
  }

  public static class BatchPublishAdvice {
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(
        @Advice.This final Object ringBuffer,
        @Advice.Argument(0) final long lo,
        @Advice.Argument(1) final long hi) {
      PublishSupport.onPublishBatch(ringBuffer, lo, hi);
    }
  }

  public static class TranslateAndPublishAdvice {
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@Advice.This final Object ringBuffer, @Advice.Argument(1) final long sequence) {
      PublishSupport.onPublishSingle(ringBuffer, sequence);
    }
  }

  public static class TranslateAndPublishBatchAdvice {
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@Advice.This final Object ringBuffer, @Advice.AllArguments final Object[] args) {
      PublishSupport.onPublishBatchArgs(ringBuffer, args);
    }
  }
}
