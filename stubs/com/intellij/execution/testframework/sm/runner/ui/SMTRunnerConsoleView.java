// Stand-in for the IDE host's API, not the host's code: the test runner's console around a plain one.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.ui.ExecutionConsole;

import org.jetbrains.annotations.NotNull;

public interface SMTRunnerConsoleView extends ExecutionConsole {
  @NotNull
  ExecutionConsole getConsole();
}
