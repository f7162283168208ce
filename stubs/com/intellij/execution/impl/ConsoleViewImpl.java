// Stand-in for the IDE host's API, not the host's code: a console that queues no print requests.
package com.intellij.execution.impl;

import com.intellij.execution.ui.ExecutionConsole;

public class ConsoleViewImpl implements ExecutionConsole {
  public void waitAllRequests() {
  }
}
