// Stand-in for the IDE host's API, not the host's code.
package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.diagnostic.Logger;

public final class CidrTestLog {
  public static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr.execution.testing");

  private CidrTestLog() {}
}
