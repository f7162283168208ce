// Stand-in for the IDE host's API, not the host's code: pooled work runs on daemon threads, so it
// never keeps a program from exiting; this stand-in is never the host's own unit-test mode.
package com.intellij.openapi.application;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

public final class Application {
  private final ExecutorService myPool = Executors.newCachedThreadPool(task -> {
    Thread thread = new Thread(task, "pooled");
    thread.setDaemon(true);
    return thread;
  });

  Application() {}

  @NotNull
  public <T> Future<T> executeOnPooledThread(@NotNull Callable<T> task) {
    return myPool.submit(task);
  }

  /**
   * Always false, even under JUnit, unlike the IDE's.
   */
  public boolean isUnitTestMode() {
    return false;
  }
}
