// Stand-in for the IDE host's API, not the host's code: the string helpers the plug-in calls.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StringUtil {
  private StringUtil() {}

  @NotNull
  public static String join(@NotNull Iterable<String> parts, @NotNull String separator) {
    return String.join(separator, parts);
  }

  @NotNull
  public static String join(@NotNull String[] parts, @NotNull String separator) {
    return String.join(separator, parts);
  }

  @NotNull
  public static String notNullize(@Nullable String text) {
    return notNullize(text, "");
  }

  @NotNull
  public static String notNullize(@Nullable String text, @NotNull String defaultValue) {
    return text == null ? defaultValue : text;
  }

  @NotNull
  public static String escapeXmlEntities(@NotNull String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** Puts a backslash before each of the given characters. */
  @NotNull
  public static String escapeChars(@NotNull String text, char... chars) {
    String escaped = new String(chars);
    StringBuilder result = new StringBuilder();
    for (char c : text.toCharArray()) {
      if (escaped.indexOf(c) >= 0) {
        result.append('\\');
      }
      result.append(c);
    }
    return result.toString();
  }

  /** Turns \n, \t and \r into their characters and any other backslash-escaped character into itself. */
  @NotNull
  public static String unescapeStringCharacters(@NotNull String text) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\\' && i + 1 < text.length()) {
        c = text.charAt(++i);
        c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
      }
      result.append(c);
    }
    return result.toString();
  }
}
