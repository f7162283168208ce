/*
 * Resolves message keys against the messages.CidrDoctestBundle resource bundle.
 */
package com.jetbrains.cidr.execution.testing.doctest;

import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class CidrDoctestBundle {
  @NonNls private static final String BUNDLE = "messages.CidrDoctestBundle";

  private CidrDoctestBundle() {}

  @NotNull
  public static String message(@NotNull @NonNls String key) {
    // An unknown key makes getString throw MissingResourceException rather than return null.
    return ResourceBundle.getBundle(BUNDLE).getString(key);
  }
}
