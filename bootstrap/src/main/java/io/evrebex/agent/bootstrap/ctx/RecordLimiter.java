/*
 * Holds two process-wide string-to-boolean predicates that init installs once. acquire runs the
 * limiter held on the singleton instance, and sample runs the static sampler, each passing the
 * path straight through.
 */
package io.evrebex.agent.bootstrap.ctx;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

public class RecordLimiter {
  private static RecordLimiter INSTANCE = null;

  private static Function<String, Boolean> recordingSampler;

  private static AtomicBoolean initialized = new AtomicBoolean(false);

  private Function<String, Boolean> recordLimiter;

  RecordLimiter(Function<String, Boolean> limiter) {
    this.recordLimiter = limiter;
  }

  public static void init(Function<String, Boolean> limiter, Function<String, Boolean> sampler) {
    // compareAndSet lets only the first init call take effect and silently ignores every later
    // one. Calling acquire or sample before init dereferences null and throws
    // NullPointerException.
    if (initialized.compareAndSet(false, true)) {
      INSTANCE = new RecordLimiter(limiter);
      recordingSampler = sampler;
    }
  }

  public static boolean sample(String path){
    return recordingSampler.apply(path);
  }

  public static boolean acquire(String path) {
    return INSTANCE.recordLimiter.apply(path);
  }

}
