// Stand-in for the IDE host's API, not the host's code: a test's location, its scope element and
// that element's position.
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.Location;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrTestLocation implements Location {
  @NotNull private final CidrTestScopeElement myScopeElement;

  public CidrTestLocation(@NotNull Project project, @NotNull CidrTestScopeElement scopeElement, @NotNull String protocolPrefix) {
    myScopeElement = scopeElement;
  }

  @NotNull
  public CidrTestScopeElement getScopeElement() {
    return myScopeElement;
  }

  @Nullable
  @Override
  public PsiElement getPsiElement() {
    return myScopeElement.getElement();
  }
}
