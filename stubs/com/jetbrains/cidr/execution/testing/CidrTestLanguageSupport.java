// Stand-in for the IDE host's API, not the host's code: a language's test support, looking tests up
// in the project's test index.
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.Location;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Function;

import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CidrTestLanguageSupport {
  public boolean usesTestIndexForNavigation() {
    return true;
  }

  /** The declared suite or test whose scope element, built with the generator, has the test path {@code path}. */
  @Nullable
  public CidrTestScopeElement getTopTestScopeElement(@NotNull String path, @Nullable String configurationName, @Nullable String metainfo,
                                                     @NotNull Project project, @NotNull GlobalSearchScope scope,
                                                     @NotNull Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> generator) {
    for (Project.TestDeclaration declaration : project.getTestDeclarations()) {
      CidrTestScopeElement element = new CidrTestScopeElementImpl(declaration.suiteName(), declaration.testName(), null,
                                                                  declaration::element, generator);
      if (path.equals(element.getTestPath())) {
        return element;
      }
    }
    return null;
  }

  /** The suite or test declared last before the element in its file, or null. */
  @Nullable
  public CidrTestScopeElement findTestObject(@NotNull PsiElement element) {
    Project.TestDeclaration found = null;
    for (Project.TestDeclaration declaration : element.getProject().getTestDeclarations()) {
      int offset = declaration.element().getTextOffset();
      if (declaration.element().getContainingFile() == element.getContainingFile() && offset <= element.getTextOffset() &&
          (found == null || offset > found.element().getTextOffset())) {
        found = declaration;
      }
    }
    return found == null ? null : new CidrTestScopeElementImpl(found.suiteName(), found.testName(), null, found::element,
                                                               CidrTestScopeElementImpl.DefaultPropertiesGenerator::new);
  }

  @NotNull
  public List<Location> getLocationSafe(@NotNull Project project, @NotNull Supplier<List<Location>> locations) {
    return locations.get();
  }

  /** Declarations are only added, so their count changes whenever the index does. */
  @NotNull
  public ModificationTracker getLocationCacheModificationTracker(@NotNull Project project) {
    return () -> project.getTestDeclarations().size();
  }
}
