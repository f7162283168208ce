// Stand-in for the IDE host's API, not the host's code: a text and its lines, counted from 0.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public class Document {
  @NotNull private final String myText;

  public Document(@NotNull String text) {
    myText = text;
  }

  @NotNull
  public CharSequence getCharsSequence() {
    return myText;
  }

  public int getLineCount() {
    return getLineNumber(myText.length()) + 1;
  }

  public int getLineNumber(int offset) {
    return (int)myText.substring(0, offset).chars().filter(c -> c == '\n').count();
  }

  public int getLineStartOffset(int line) {
    int offset = 0;
    for (int i = 0; i < line; i++) {
      // Past the last line this wraps to 0; the IDE's throws.
      offset = myText.indexOf('\n', offset) + 1;
    }
    return offset;
  }

  public int getLineEndOffset(int line) {
    int end = myText.indexOf('\n', getLineStartOffset(line));
    return end < 0 ? myText.length() : end;
  }
}
