// Stand-in for the IDE host's API, not the host's code: logs through java.util.logging.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;

public final class Logger {
  @NotNull private final java.util.logging.Logger myLogger;

  private Logger(@NotNull String category) {
    myLogger = java.util.logging.Logger.getLogger(category);
  }

  @NotNull
  public static Logger getInstance(@NotNull String category) {
    return new Logger(category);
  }

  public boolean isDebugEnabled() {
    return myLogger.isLoggable(Level.FINE);
  }

  public void debug(Object message) {
    myLogger.log(Level.FINE, String.valueOf(message));
  }

  /**
   * Only logs at SEVERE here; in host unit tests, Logger.error throws instead.
   */
  public void error(Object message) {
    myLogger.log(Level.SEVERE, String.valueOf(message));
  }
}
