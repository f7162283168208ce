// Stand-in for the IDE host's API, not the host's code.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public final class ApplicationManager {
  private static final Application ourApplication = new Application();

  private ApplicationManager() {}

  @NotNull
  public static Application getApplication() {
    return ourApplication;
  }
}
