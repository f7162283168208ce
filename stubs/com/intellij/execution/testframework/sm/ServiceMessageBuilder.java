// Stand-in for the IDE host's API, not the host's code: builds the text of a service message,
// ##teamcity[name key='value' ...], with | escaping in the values.
package com.intellij.execution.testframework.sm;

import org.jetbrains.annotations.NotNull;

public class ServiceMessageBuilder {
  private final StringBuilder myText = new StringBuilder("##teamcity[");

  public ServiceMessageBuilder(@NotNull String name) {
    myText.append(name);
  }

  @NotNull
  public ServiceMessageBuilder addAttribute(@NotNull String name, @NotNull String value) {
    myText.append(' ').append(name).append("='");
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\n' -> myText.append("|n");
        case '\r' -> myText.append("|r");
        case '|', '\'', '[', ']' -> myText.append('|').append(c);
        default -> myText.append(c);
      }
    }
    myText.append('\'');
    return this;
  }

  @Override
  public String toString() {
    return myText + "]";
  }
}
