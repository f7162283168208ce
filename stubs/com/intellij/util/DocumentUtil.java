// Stand-in for the IDE host's API, not the host's code.
package com.intellij.util;

import com.intellij.openapi.editor.Document;

import org.jetbrains.annotations.NotNull;

public final class DocumentUtil {
  private DocumentUtil() {}

  /** The offset of the line's first character that is not a space or tab, or the line's end. */
  public static int getFirstNonSpaceCharOffset(@NotNull Document document, int line) {
    int offset = document.getLineStartOffset(line);
    int end = document.getLineEndOffset(line);
    while (offset < end && " \t".indexOf(document.getCharsSequence().charAt(offset)) >= 0) {
      offset++;
    }
    return offset;
  }
}
