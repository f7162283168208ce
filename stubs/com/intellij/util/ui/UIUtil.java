// Stand-in for the IDE host's API, not the host's code: runs a task on the Swing event thread and waits.
package com.intellij.util.ui;

import java.awt.EventQueue;

import org.jetbrains.annotations.NotNull;

public final class UIUtil {
  private UIUtil() {}

  public static void invokeAndWaitIfNeeded(@NotNull Runnable runnable) {
    if (EventQueue.isDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      EventQueue.invokeAndWait(runnable);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
