/*
 * Supplies the properties generator that gives doctest scope elements their test path,
 * configuration name, command-line pattern and test flag. The test path is built from the owner's
 * suite and test names. The other three properties re-parse that path through a fresh
 * CidrDoctestTestLinker on each call, so they stay consistent with it.
 * createTestScopeElementForSuiteAndTest hands this same shared generator to
 * CidrTestScopeElementImpl.
 */
package com.jetbrains.cidr.execution.testing.doctest;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrDoctestTestElements {
  /**
   * Each call builds one generator for the given scope element, which it reads back through
   * myOwner.
   */
  private static final Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> ourGenerator
          = testScopeElement -> new CidrTestScopeElementImpl.DefaultPropertiesGenerator(testScopeElement) {
    @NotNull
    private CidrDoctestTestLinker getLinker() {
      // No linker is cached, so a change in the owner's names is reflected on the next call.
      return CidrDoctestTestLinker.create(getTestPath());
    }
    @NotNull
    @Override
    public String getConfigurationName() {
      return getLinker().getConfigurationName();
    }
    @NotNull
    @Override
    public String getPattern() {
      return getLinker().getPatternForCommandLine();
    }
    @Override
    public boolean isTest() {
      return getLinker().isTest();
    }
    @NotNull
    @Override
    public String getTestPath() {
      // Virtual path holders keep whatever path the default generator gives them.
      if (myOwner.isVirtualPathHolder()) {
        return super.getTestPath();
      }
      if (myOwner.getTestName() != null) {
        // A missing suite becomes an empty first part, and names are escaped first; for example,
        // suite "a,b" with test "t" gives "[a\,b][t]", and no suite gives "[][t]".
        return String.format("[%s][%s]", CidrDoctestTestLinker.escapeCommandChars(StringUtil.notNullize(myOwner.getSuiteName())),
                             CidrDoctestTestLinker.escapeCommandChars(myOwner.getTestName()));
      }
      if (myOwner.getSuiteName() != null) {
        return String.format("[%s]", CidrDoctestTestLinker.escapeCommandChars(myOwner.getSuiteName()));
      }
      // With neither name the linker sees an empty unwrapped path, that is, one empty part.
      return "";
    }
  };

  public static Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> getGenerator() {
    return ourGenerator;
  }

  @NotNull
  public static CidrTestScopeElement createTestScopeElementForSuiteAndTest(@Nullable String suiteName, @Nullable String testName) {
    return CidrTestScopeElementImpl.createTestScopeElementForSuiteAndTest(suiteName, testName, ourGenerator);
  }

}
