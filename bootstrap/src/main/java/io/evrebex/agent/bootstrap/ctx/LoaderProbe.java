package io.evrebex.agent.bootstrap.ctx;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Tracks whether a wrapped loader function was invoked during a probe window.
 *
 * <p>The probes are stacked per thread so that nested probe windows each keep
 * their own flag; a flat flag reset by an inner exit would clobber the
 * in-flight outer probe.
 */
public final class LoaderProbe {
  // Thread-local so concurrent probes on different threads don't race on a
  // single shared flag.
  private static final ThreadLocal<java.util.Deque<Boolean>> LOADER_INVOKED_STACK =
      new ThreadLocal<>();

  private LoaderProbe() {}

  /**
   * Marks the beginning of a probe window.
   *
   * <p>Each call pushes a fresh boolean onto a per-thread stack; nested
   * probes track their own invocation result and pop their own boolean when
   * {@link #clear()} is called, so no in-flight probe can clobber another's
   * flag.
   */
  public static void reset() {
    java.util.Deque<Boolean> stack = LOADER_INVOKED_STACK.get();
    if (stack == null) {
      stack = new java.util.ArrayDeque<>();
      LOADER_INVOKED_STACK.set(stack);
    }
    stack.push(Boolean.FALSE);
  }

  /** {@code true} if the currently active (most-recently-reset) probe saw a loader hit. */
  public static boolean wasInvoked() {
    java.util.Deque<Boolean> stack = LOADER_INVOKED_STACK.get();
    if (stack == null || stack.isEmpty()) {
      return false;
    }
    return Boolean.TRUE.equals(stack.peek());
  }

  /** Pops the most-recently-reset probe, dropping the thread-local once the stack is empty. */
  public static void clear() {
    java.util.Deque<Boolean> stack = LOADER_INVOKED_STACK.get();
    if (stack == null || stack.isEmpty()) {
      return;
    }
    stack.pop();
    if (stack.isEmpty()) {
      // Dropping the thread-local when the outermost probe closes leaves no empty deque attached
      // to a reused thread.
      LOADER_INVOKED_STACK.remove();
    }
  }

  private static void markInvoked() {
    java.util.Deque<Boolean> stack = LOADER_INVOKED_STACK.get();
    // A loader hit outside any probe window is ignored.
    if (stack == null || stack.isEmpty()) {
      return;
    }
    // Replace the current top with TRUE.
    stack.pop();
    stack.push(Boolean.TRUE);
  }

  /**
   * Wraps the given loader function so that any invocation marks the
   * current probe as invoked.
   *
   * <p>Accepts either a {@link Function} or a {@link BiFunction} delegate and
   * returns a wrapper of the same shape; anything else is returned unchanged.
   */
  public static Object wrap(Object loader) {
    // Function is checked first, so an object implementing both interfaces is wrapped only as a
    // Function.
    if (loader instanceof Function) {
      @SuppressWarnings("unchecked")
      Function<Object, Object> typedLoader = (Function<Object, Object>) loader;
      return new ProbeFunction<>(typedLoader);
    }
    if (loader instanceof BiFunction) {
      @SuppressWarnings("unchecked")
      BiFunction<Object, Object, Object> typedLoader =
          (BiFunction<Object, Object, Object>) loader;
      return new ProbeBiFunction<>(typedLoader);
    }
    return loader;
  }

  private static final class ProbeFunction<T, R> implements Function<T, R> {
    private final Function<T, R> delegate;

    ProbeFunction(Function<T, R> delegate) {
      this.delegate = delegate;
    }

    @Override
    public R apply(T t) {
      LoaderProbe.markInvoked();
      return delegate.apply(t);
    }
  }

  private static final class ProbeBiFunction<T, U, R> implements BiFunction<T, U, R> {
    private final BiFunction<T, U, R> delegate;

    ProbeBiFunction(BiFunction<T, U, R> delegate) {
      this.delegate = delegate;
    }

    @Override
    public R apply(T t, U u) {
      LoaderProbe.markInvoked();
      return delegate.apply(t, u);
    }
  }
}
