// Stand-in for the IDE host's API, not the host's code: what the test tree is handed.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.openapi.util.Key;

import jetbrains.buildServer.messages.serviceMessages.ServiceMessage;

import org.jetbrains.annotations.NotNull;

public interface GeneralTestEventsProcessor {
  void onServiceMessage(@NotNull ServiceMessage message);

  void onUncapturedOutput(@NotNull String text, @NotNull Key outputType);
}
