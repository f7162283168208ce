// Stand-in for the IDE host's API, not the host's code: where a test tree node leads in the sources.
package com.intellij.execution;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface Location {
  @Nullable
  PsiElement getPsiElement();
}
