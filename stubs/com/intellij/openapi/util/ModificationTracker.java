// Stand-in for the IDE host's API, not the host's code.
package com.intellij.openapi.util;

public interface ModificationTracker {
  long getModificationCount();
}
