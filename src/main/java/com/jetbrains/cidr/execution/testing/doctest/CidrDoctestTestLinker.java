/*
 * Parses a doctest location path such as "[suite][test]" into its escaped bracketed parts. From
 * those parts it derives the command-line pattern, the index search path, the configuration name
 * and whether the path names a single test. Instances come only from create, which trims the path,
 * strips trailing reopen markers and splits on "][" not preceded by a backslash; an unwrapped path
 * becomes one part. The static helpers put a backslash before ',', '[' and ']' so that the split
 * can tell literal brackets from separators.
 */
package com.jetbrains.cidr.execution.testing.doctest;

import com.intellij.openapi.util.text.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class CidrDoctestTestLinker {

  /**
   * Marker that may trail a wrapped path; every trailing copy is removed before the path is split.
   */
  @NonNls public static final String DUPLICATE_TAIL = "[cidr#reopen]";
  @NonNls static public final String TEMPLATE_PARAM_SEPARATOR = "<"; // Simple WildCard
  /**
   * A second part ending in "<*" names a template group rather than one test, so isTest is false
   * for it.
   */
  @NonNls static public final String TEMPLATE_TEXT_SUFFIX = TEMPLATE_PARAM_SEPARATOR + "*"; // Group simple WildCard

  /**
   * Set only by create and always holds at least one part, with escapes still in place.
   */
  List<String> myEscapedPathParts;

  @Contract(pure = true)
  private CidrDoctestTestLinker() {}

  /**
   * @see #create(String)
   */
  @NotNull
  public String getPatternForCommandLine() {
    // A single part is returned bare, for example "foo"; the parts "s" and "t" give "[s][t]".
    if (myEscapedPathParts.size() == 1 ) {
      return myEscapedPathParts.get(0);
    }
    return "[" + StringUtil.join(myEscapedPathParts, "][") + "]";
  }

  public boolean isTest() {
    // For example, the parts "s" and "t<int>" give true, "s" and "t<*" give false, and a lone part
    // gives false.
    return myEscapedPathParts.size() > 1 && !myEscapedPathParts.get(1).endsWith(TEMPLATE_TEXT_SUFFIX);
  }

  /**
   * @see #isWrapped(String)
   */
  public static String normalizePattern(@NotNull final String patternForCommandLine) {
    return patternForCommandLine;
  }

  @NotNull
  public String getFindPath() {
    final StringBuilder path = new StringBuilder();
    // The index search ignores the suite: one part "x" gives "[x]", and the parts "s" and "t" give
    // "[][t]".
    if (myEscapedPathParts.size() == 1 ) {
      path.append('[').append(myEscapedPathParts.get(0)).append(']');
    }
    else if (myEscapedPathParts.size() > 1 ) {
      path.append("[][").append(myEscapedPathParts.get(1)).append(']');
    }
    return path.toString();
  }

  @NotNull
  public List<String> getUnescapedPathParts() {
    return myEscapedPathParts.stream().map(StringUtil::unescapeStringCharacters).collect(Collectors.toList());
  }

  @NotNull
  public String getConfigurationName() {
    // The last part, with its escape sequences undone, names the configuration.
    return StringUtil.unescapeStringCharacters(myEscapedPathParts.get(myEscapedPathParts.size() - 1));
  }

  @NotNull
  public static CidrDoctestTestLinker create(@NotNull String locationTestPath) {
    final CidrDoctestTestLinker linker = new CidrDoctestTestLinker();
    linker.myEscapedPathParts = splitLocationPathToEscapedParts(locationTestPath.trim());
    return linker;
  }


  // [suite][a\] a[b\] b[nested1][nested2] // 3 parts
  // [b\] b[nested1][nested2] // 2 parts
  // [b\][cidr#reopen] // 1 part
  @NotNull
  static List<String> splitLocationPathToEscapedParts(@NotNull String locationTestPath) {
    // Example: "[s][t][cidr#reopen]" loses the marker, becomes the inner text "s][t" and splits
    // into "s" and "t".
    if  (isWrapped(locationTestPath)) {
      while (locationTestPath.endsWith(DUPLICATE_TAIL)) {
        locationTestPath = locationTestPath.substring(0, locationTestPath.length() - DUPLICATE_TAIL.length());
      }
      // The lookbehind keeps escaped brackets inside a part: "[a\]][b]" splits into "a\]" and "b".
      // The -1 limit keeps trailing empty parts, so "[s][]" gives "s" and "".
      return Arrays.asList(locationTestPath.substring(1, locationTestPath.length() - 1).split("(?<!\\\\)]\\[", -1));
    }
    return Collections.singletonList(locationTestPath);
  }

  @NotNull
  public static String getLocationWrapperIfNeed(@NotNull String testPath) {
    // A path that is already bracketed is returned untouched and is not escaped again.
    if (isWrapped(testPath)) {
      return testPath;
    }
    // For example, "a[b" becomes "[a\[b]".
    return "[" + escapeCommandChars(testPath) + "]";
  }
  
  private static boolean isWrapped(@NotNull String locationTestPath) {
    return locationTestPath.startsWith("[") && locationTestPath.endsWith("]");
  }
  
  @NotNull
  public static String getNoName() {
    return CidrDoctestBundle.message("doctest.test.noname");
  }

  @NotNull
  @Contract(pure = true)
  public static String escapeCommandChars(@NotNull String nameFromCode) {
    // Puts a backslash before each ',', '[' and ']', which stops the split regex from treating
    // these characters as separators.
    return StringUtil.escapeChars(nameFromCode, ',', '[', ']');
  }
}
