// Stand-in for the IDE host's API, not the host's code: the host's last line of a run, and a debug
// log of each output line.
package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.util.Key;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public final class CidrOutputToGeneralTestEventsConverter {
  public static final Pattern PROCESS_FINISHED_PATTERN = Pattern.compile("\\s*Process finished with exit code -?\\d+\\s*");

  private CidrOutputToGeneralTestEventsConverter() {}

  public static void logOutput(@NotNull String text, @NotNull Key outputType) {
    if (CidrTestLog.LOG.isDebugEnabled()) {
      CidrTestLog.LOG.debug(outputType + ": " + text);
    }
  }
}
