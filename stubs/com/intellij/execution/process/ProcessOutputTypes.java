// Stand-in for the IDE host's API, not the host's code: the kinds of a process's output lines.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public interface ProcessOutputTypes {
  Key STDOUT = new Key("stdout");
  Key STDERR = new Key("stderr");
  Key SYSTEM = new Key("system");
}
