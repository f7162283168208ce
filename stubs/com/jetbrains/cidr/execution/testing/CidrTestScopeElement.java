// Stand-in for the IDE host's API, not the host's code: a suite or test that a run configuration
// can name.
package com.jetbrains.cidr.execution.testing;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CidrTestScopeElement {
  @NotNull
  String getTestPath();

  @Nullable
  PsiElement getElement();

  @NotNull
  String getConfigurationName();

  @NotNull
  String getPattern();

  boolean isTest();
}
