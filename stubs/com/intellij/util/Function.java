// Stand-in for the IDE host's API, not the host's code.
package com.intellij.util;

public interface Function<Param, Result> {
  Result fun(Param param);
}
