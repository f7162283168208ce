// Stand-in for the IDE host's API, not the host's code: a named key, here the kind of a process output line.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public class Key {
  @NotNull private final String myName;

  public Key(@NotNull String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
