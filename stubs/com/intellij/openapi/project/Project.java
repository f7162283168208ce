// Stand-in for the IDE host's API, not the host's code: holds the host's test index, the suite or
// test declarations that the host registers, each with the element where it is declared.
package com.intellij.openapi.project;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Project {
  /** A suite (test name null) or a test (suite name null) and where it is declared. */
  public record TestDeclaration(@Nullable String suiteName, @Nullable String testName, @NotNull PsiElement element) {}

  private final List<TestDeclaration> myTestDeclarations = new ArrayList<>();

  public void addTestDeclaration(@Nullable String suiteName, @Nullable String testName, @NotNull PsiElement element) {
    myTestDeclarations.add(new TestDeclaration(suiteName, testName, element));
  }

  @NotNull
  public List<TestDeclaration> getTestDeclarations() {
    return myTestDeclarations;
  }
}
