// Stand-in for the IDE host's API, not the host's code: a source file's name and text in a project.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiFile extends PsiElement {
  @NotNull private final Project myProject;
  @NotNull private final String myName;
  @NotNull private final String myText;

  public PsiFile(@NotNull Project project, @NotNull String name, @NotNull String text) {
    super(null, 0);
    myProject = project;
    myName = name;
    myText = text;
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @NotNull
  @Override
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getText() {
    return myText;
  }

  @Nullable
  public PsiElement findElementAt(int offset) {
    // The element keeps the offset asked for; the host's element starts at its token.
    return offset >= 0 && offset < myText.length() ? new PsiElement(this, offset) : null;
  }
}
