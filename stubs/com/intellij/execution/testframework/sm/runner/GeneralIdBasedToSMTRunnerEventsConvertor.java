// Stand-in for the IDE host's API, not the host's code: in place of the test tree, it keeps each
// event it is handed, in order, for its caller to read.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.openapi.util.Key;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.messages.serviceMessages.ServiceMessage;

import org.jetbrains.annotations.NotNull;

public class GeneralIdBasedToSMTRunnerEventsConvertor implements GeneralTestEventsProcessor {
  private final List<ServiceMessage> myEvents = new ArrayList<>();

  @Override
  public synchronized void onServiceMessage(@NotNull ServiceMessage message) {
    myEvents.add(message);
  }

  @Override
  public synchronized void onUncapturedOutput(@NotNull String text, @NotNull Key outputType) {
    myEvents.add(new ServiceMessage("output", Map.of("type", outputType.toString(), "text", text)));
  }

  public synchronized void onError(@NotNull String nodeId, @NotNull String message, @NotNull String stackTrace, boolean isCritical) {
    myEvents.add(new ServiceMessage("error", Map.of("nodeId", nodeId, "message", message, "stackTrace", stackTrace,
                                                    "critical", String.valueOf(isCritical))));
  }

  @NotNull
  public synchronized List<ServiceMessage> getEvents() {
    return new ArrayList<>(myEvents);
  }
}
