// Stand-in for the IDE host's API, not the host's code: takes a process's output one line at a time
// and hands each service message, or else the plain line, to the processor.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.openapi.util.Key;

import jetbrains.buildServer.messages.serviceMessages.ServiceMessage;
import jetbrains.buildServer.messages.serviceMessages.ServiceMessageVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OutputToGeneralTestEventsConverter {
  private volatile GeneralTestEventsProcessor myProcessor;
  private final ServiceMessageVisitor myVisitor = message -> {
    GeneralTestEventsProcessor processor = myProcessor;
    if (processor != null) {
      processor.onServiceMessage(message);
    }
  };

  public OutputToGeneralTestEventsConverter(@NotNull String testFrameworkName, @NotNull TestConsoleProperties consoleProperties) {
  }

  public void setProcessor(@Nullable GeneralTestEventsProcessor processor) {
    myProcessor = processor;
  }

  @Nullable
  protected GeneralTestEventsProcessor getProcessor() {
    return myProcessor;
  }

  /**
   * Each call is taken as one whole line; the IDE's splits text and buffers an unfinished line.
   */
  public void process(@NotNull String text, @NotNull Key outputType) {
    GeneralTestEventsProcessor processor = myProcessor;
    if (!processServiceMessages(text, outputType, myVisitor) && processor != null) {
      processor.onUncapturedOutput(text, outputType);
    }
  }

  protected boolean processServiceMessages(@NotNull String text, @NotNull Key outputType, @NotNull ServiceMessageVisitor visitor) {
    ServiceMessage message = ServiceMessage.parse(text);
    if (message == null) {
      return false;
    }
    visitor.visitServiceMessage(message);
    return true;
  }

  /** Lines are handled as they come, so nothing is buffered here. */
  public void flushBufferOnProcessTermination(int exitCode) {
  }
}
