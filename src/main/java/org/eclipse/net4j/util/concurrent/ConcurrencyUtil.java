package org.eclipse.net4j.util.concurrent;

import java.util.concurrent.Executor;

public final class ConcurrencyUtil {
  private ConcurrencyUtil() {
  }

  /**
   * Hands the task to the executor. A refusal, such as a RejectedExecutionException, reaches the caller.
   */
  public static void execute(Executor executor, Runnable task) {
    executor.execute(task);
  }
}
