package com.jetbrains.cidr.execution.testing.doctest;

import com.jetbrains.cidr.execution.testing.CidrTestLanguageSupport;

import org.jetbrains.annotations.NotNull;

/**
 * The doctest language support, which navigates through the host's test index; the language-free
 * service is the lookup by a full pattern that the location provider falls back on.
 */
public class DoctestTestLanguageSupport extends CidrTestLanguageSupport {
  /**
   * An anonymous subclass with no overrides, so it behaves exactly as the base class.
   */
  public static final CidrTestLanguageSupport ourLanguageFreeService = new CidrTestLanguageSupport() {};
  /**
   * Created when the class loads, so it always returns one shared instance.
   */
  private static final DoctestTestLanguageSupport ourInstance = new DoctestTestLanguageSupport();

  @NotNull
  public static DoctestTestLanguageSupport getInstance() {
    return ourInstance;
  }
}
