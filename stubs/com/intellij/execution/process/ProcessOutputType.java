// Stand-in for the IDE host's API, not the host's code.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;

public final class ProcessOutputType {
  private ProcessOutputType() {}

  public static boolean isStdout(@NotNull Key outputType) {
    // Only the plain STDOUT key; the IDE's also accepts coloured stdout types.
    return outputType == ProcessOutputTypes.STDOUT;
  }
}
