package com.jetbrains.cidr.execution.testing.doctest;

import com.intellij.execution.Location;
import com.intellij.execution.testframework.sm.runner.SMTestLocator;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.DocumentUtil;
import com.jetbrains.cidr.execution.testing.CidrMetaParam;
import com.jetbrains.cidr.execution.testing.CidrTestLanguageSupport;
import com.jetbrains.cidr.execution.testing.CidrTestLocation;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrDoctestTestLocationProvider implements SMTestLocator, DumbAware {

  @NonNls
  public static final String PROTOCOL = "doctest";
  @NonNls
  public static final String PROTOCOL_PREFIX = PROTOCOL + "://";
  /**
   * The provider has no instance fields, so one shared instance serves all callers.
   */
  public static final CidrDoctestTestLocationProvider INSTANCE = new CidrDoctestTestLocationProvider();

  @NotNull
  static List<Location> getLocationsSync(@NotNull @NonNls String locationPath, @Nullable @NonNls String metainfo,
                                         @NotNull Project project, @NotNull GlobalSearchScope scope) {
    final CidrDoctestTestLinker linker = CidrDoctestTestLinker.create(locationPath);
    final String configurationName = linker.getConfigurationName();
    final CidrTestLanguageSupport tls = DoctestTestLanguageSupport.getInstance();
    CidrTestScopeElement scopeElement = null;
    if (tls.usesTestIndexForNavigation()) {
      // For example, "[s][t<int>]" is searched as "[][t<int>]".
      String pathToFind = linker.getFindPath();
      // Truncate path until matched is found
      int from = pathToFind.length();
      // Each miss cuts the path at the next '<' to the left and appends "<*]": "[][t<a<b>>]"
      // becomes "[][t<a<*]", then "[][t<*]", and the loop stops once something matches or no '<'
      // is left.
      while (null == (scopeElement = tls.getTopTestScopeElement(pathToFind, configurationName, metainfo, project, scope, CidrDoctestTestElements.getGenerator())) &&
              (0 <= (from = pathToFind.lastIndexOf(CidrDoctestTestLinker.TEMPLATE_PARAM_SEPARATOR, from)))) {
        pathToFind = pathToFind.substring(0, from-- ) + CidrDoctestTestLinker.TEMPLATE_TEXT_SUFFIX + "]";
      }

      // The matched element can be wider than the request, such as a template group; it is then
      // wrapped so that the requested pattern and configuration name are kept.
      if (scopeElement != null && !locationPath.equals(CidrDoctestTestLinker.getLocationWrapperIfNeed(scopeElement.getTestPath()))) {
        final CidrTestScopeElement finalScopeElement = scopeElement;
        scopeElement = CidrTestScopeElementImpl.createTestScopeElementForVirtualTestPath(
                linker.getPatternForCommandLine(),
                configurationName,
                () -> {
                  if (metainfo != null) {
                    // The metainfo "line" value is 1-based and becomes 0-based here; a missing or
                    // unparsable value leaves -1, which skips the line lookup.
                    @NonNls String value = CidrMetaParam.parse(metainfo).get("line");
                    int lineNumber = -1;
                    if (value != null) {
                      try {
                        lineNumber = Integer.parseInt(value) - 1;
                      } catch (NumberFormatException ignore) {
                      }
                    }
                    if (lineNumber >= 0) {
                      final PsiFile file = finalScopeElement.getElement().getContainingFile();
                      if (file != null) {
                        final Document document = PsiDocumentManager.getInstance(project).getDocument(file);
                        // A line past the end of the document falls through to the matched element
                        // itself.
                        if (document != null && lineNumber < document.getLineCount()) {
                          final PsiElement el = file.findElementAt(DocumentUtil.getFirstNonSpaceCharOffset(document, lineNumber));
                          // The element on that line is used only if it belongs to the same test
                          // object; otherwise navigation goes to the matched element.
                          if (el != null && finalScopeElement.equals(tls.findTestObject(el))) {
                            return el;
                          }
                        }
                      }
                    }
                  }
                  return finalScopeElement.getElement();
                },
                CidrDoctestTestElements.getGenerator());
      }
    }
    // Reached when the index is not used or nothing matched even after widening, and searches with
    // the full command-line pattern instead.
    if (scopeElement == null) {
      scopeElement = DoctestTestLanguageSupport.ourLanguageFreeService.getTopTestScopeElement(linker.getPatternForCommandLine(), configurationName, metainfo, project, scope, CidrDoctestTestElements.getGenerator());
    }
    return scopeElement == null ? Collections.emptyList() : Collections.singletonList(new CidrTestLocation(project, scopeElement, PROTOCOL_PREFIX));
  }

  @Override
  @NotNull
  public List<Location> getLocation(@NonNls @NotNull String protocol,
                                    @NonNls @NotNull String path,
                                    @NonNls @NotNull Project project, @NotNull GlobalSearchScope scope) {
    // Lookups without metainfo use no line hint.
    return getLocation(protocol, path, null, project, scope);
  }

  @Override
  @NotNull
  public List<Location> getLocation(@NonNls @NotNull String protocol,
                                    @NonNls @NotNull String locationPath,
                                    @NonNls @Nullable String metainfo,
                                    @NotNull Project project, @NotNull GlobalSearchScope scope) {
    // Paths of any other protocol give no locations.
    if (!PROTOCOL.equals(protocol)) {
      return Collections.emptyList();
    }

    return DoctestTestLanguageSupport.getInstance()
            .getLocationSafe(project, () -> getLocationsSync(locationPath, metainfo, project, scope));
  }

  @Override
  @NotNull
  public ModificationTracker getLocationCacheModificationTracker(@NotNull final Project project) {
    // Cached locations are invalidated by the language support's tracker for the project.
    return DoctestTestLanguageSupport.getInstance().getLocationCacheModificationTracker(project);
  }
}
