// Stand-in for the IDE host's API, not the host's code: a position in a source file.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class PsiElement {
  private final PsiFile myFile;
  private final int myOffset;

  PsiElement(PsiFile file, int offset) {
    myFile = file;
    myOffset = offset;
  }

  public PsiFile getContainingFile() {
    return myFile;
  }

  public int getTextOffset() {
    return myOffset;
  }

  @NotNull
  public Project getProject() {
    return getContainingFile().getProject();
  }
}
