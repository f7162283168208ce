// Stand-in for the IDE host's API, not the host's code: a scope element by suite and test name, or
// one that holds a ready test path (a virtual path holder); a generator gives its properties. Two
// elements are equal when their names and path are.
package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;

import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The constructor passes the half-built element to the generator, so a generator that calls the
 * owner's property getters while it is being built finds no properties yet; every property getter
 * delegates to the generator. With the default generator, suite "a" and test "b" give the path and
 * pattern "a.b" and the name "b"; a null test gives "a.", the name "a" and isTest false; a virtual
 * holder returns its stored path. Equality ignores the element supplier and the generator.
 */
public class CidrTestScopeElementImpl implements CidrTestScopeElement {
  @Nullable private final String mySuiteName;
  @Nullable private final String myTestName;
  @Nullable private final String myVirtualTestPath;
  @NotNull private final Supplier<PsiElement> myElement;
  @NotNull private final AbstractPropertiesGenerator myProperties;

  CidrTestScopeElementImpl(@Nullable String suiteName, @Nullable String testName, @Nullable String virtualTestPath,
                           @NotNull Supplier<PsiElement> element,
                           @NotNull Function<CidrTestScopeElementImpl, AbstractPropertiesGenerator> generator) {
    mySuiteName = suiteName;
    myTestName = testName;
    myVirtualTestPath = virtualTestPath;
    myElement = element;
    myProperties = generator.fun(this);
  }

  @NotNull
  public static CidrTestScopeElement createTestScopeElementForSuiteAndTest(@Nullable String suiteName, @Nullable String testName,
                                                                           @NotNull Function<CidrTestScopeElementImpl, AbstractPropertiesGenerator> generator) {
    return new CidrTestScopeElementImpl(suiteName, testName, null, () -> null, generator);
  }

  @NotNull
  public static CidrTestScopeElement createTestScopeElementForVirtualTestPath(@NotNull String testPath, @NotNull String configurationName,
                                                                              @NotNull Supplier<PsiElement> element,
                                                                              @NotNull Function<CidrTestScopeElementImpl, AbstractPropertiesGenerator> generator) {
    return new CidrTestScopeElementImpl(null, configurationName, testPath, element, generator);
  }

  @Nullable
  public String getSuiteName() {
    return mySuiteName;
  }

  @Nullable
  public String getTestName() {
    return myTestName;
  }

  public boolean isVirtualPathHolder() {
    return myVirtualTestPath != null;
  }

  @Nullable
  @Override
  public PsiElement getElement() {
    return myElement.get();
  }

  @NotNull
  @Override
  public String getTestPath() {
    return myProperties.getTestPath();
  }

  @NotNull
  @Override
  public String getConfigurationName() {
    return myProperties.getConfigurationName();
  }

  @NotNull
  @Override
  public String getPattern() {
    return myProperties.getPattern();
  }

  @Override
  public boolean isTest() {
    return myProperties.isTest();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CidrTestScopeElementImpl other && Objects.equals(mySuiteName, other.mySuiteName) &&
           Objects.equals(myTestName, other.myTestName) && Objects.equals(myVirtualTestPath, other.myVirtualTestPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mySuiteName, myTestName, myVirtualTestPath);
  }

  public abstract static class AbstractPropertiesGenerator {
    @NotNull protected final CidrTestScopeElementImpl myOwner;

    protected AbstractPropertiesGenerator(@NotNull CidrTestScopeElementImpl owner) {
      myOwner = owner;
    }

    @NotNull
    public abstract String getConfigurationName();

    @NotNull
    public abstract String getPattern();

    public abstract boolean isTest();

    @NotNull
    public abstract String getTestPath();
  }

  /** A virtual element's path as it is, else "suite.test"; the test name, else the suite name, names it. */
  public static class DefaultPropertiesGenerator extends AbstractPropertiesGenerator {
    public DefaultPropertiesGenerator(@NotNull CidrTestScopeElementImpl owner) {
      super(owner);
    }

    @NotNull
    @Override
    public String getConfigurationName() {
      return StringUtil.notNullize(myOwner.getTestName(), StringUtil.notNullize(myOwner.getSuiteName()));
    }

    @NotNull
    @Override
    public String getPattern() {
      return getTestPath();
    }

    @Override
    public boolean isTest() {
      return myOwner.getTestName() != null;
    }

    @NotNull
    @Override
    public String getTestPath() {
      if (myOwner.isVirtualPathHolder()) {
        return myOwner.myVirtualTestPath;
      }
      return StringUtil.notNullize(myOwner.getSuiteName()) + "." + StringUtil.notNullize(myOwner.getTestName());
    }
  }
}
