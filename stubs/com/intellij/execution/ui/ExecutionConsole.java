// Stand-in for the IDE host's API, not the host's code: the console a run prints to.
package com.intellij.execution.ui;

public interface ExecutionConsole {
}
