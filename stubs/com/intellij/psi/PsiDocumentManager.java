// Stand-in for the IDE host's API, not the host's code: gives a source file's document.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public final class PsiDocumentManager {
  private PsiDocumentManager() {}

  @NotNull
  public static PsiDocumentManager getInstance(@NotNull Project project) {
    return new PsiDocumentManager();
  }

  @NotNull
  public Document getDocument(@NotNull PsiFile file) {
    // A new document on each call; the host keeps one document per file.
    return new Document(file.getText());
  }
}
