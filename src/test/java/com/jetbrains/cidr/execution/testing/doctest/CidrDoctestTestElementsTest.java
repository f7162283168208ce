/*
 * Checks the run scopes that CidrDoctestTestElements builds for a suite and test pair, and the
 * scope the location provider gives for a node path ending in reopen markers.
 */
package com.jetbrains.cidr.execution.testing.doctest;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.cidr.execution.testing.CidrTestLocation;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;

import doctest.DoctestExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CidrDoctestTestElementsTest {
  @Test
  void runConfigurationOfSuiteAndTest() {
    CidrTestScopeElement test = CidrDoctestTestElements.createTestScopeElementForSuiteAndTest("s, [1]", "t,[2]");
    assertEquals("t,[2]", test.getConfigurationName());
    // Each segment is bracketed and has its commas and square brackets escaped with a backslash,
    // so "s, [1]" becomes [s\, \[1\]].
    assertEquals("[s\\, \\[1\\]][t\\,\\[2\\]]", test.getPattern());
    assertTrue(test.isTest());

    // With no test, the bare suite name is both the configuration name and the pattern, and the
    // scope is not a single test.
    CidrTestScopeElement suite = CidrDoctestTestElements.createTestScopeElementForSuiteAndTest("s", null);
    assertEquals("s", suite.getConfigurationName());
    assertEquals("s", suite.getPattern());
    assertFalse(suite.isTest());

    // A null suite still gives an empty bracketed segment.
    assertEquals("[][t]", CidrDoctestTestElements.createTestScopeElementForSuiteAndTest(null, "t").getPattern());
    // A template group such as "f<*" covers several instantiations, so it is not a single test.
    assertFalse(CidrDoctestTestElements.createTestScopeElementForSuiteAndTest(null, "f<*").isTest());
  }

  @Test
  void reopenedNodeRunsAsItsTest() {
    Project project = new Project();
    DoctestExample.index(new PsiFile(project, "t.cpp", "TEST_CASE(\"c\") {}\n"));
    CidrTestScopeElement scope = ((CidrTestLocation)CidrDoctestTestLocationProvider.INSTANCE
      .getLocation("doctest", "[s][c][cidr#reopen][cidr#reopen]", null, project, new GlobalSearchScope()).get(0)).getScopeElement();
    assertEquals("c", scope.getConfigurationName());
    assertEquals("[s][c]", scope.getPattern());
  }
}
