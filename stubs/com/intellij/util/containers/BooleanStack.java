// Stand-in for the IDE host's API, not the host's code: a stack of booleans.
package com.intellij.util.containers;

import java.util.ArrayDeque;
import java.util.Deque;

public class BooleanStack {
  private final Deque<Boolean> myValues = new ArrayDeque<>();

  public void push(boolean value) {
    myValues.push(value);
  }

  /** Throws NoSuchElementException when the stack is empty. */
  public boolean pop() {
    return myValues.pop();
  }

  public boolean peek() {
    return myValues.element();
  }

  public boolean isEmpty() {
    return myValues.isEmpty();
  }
}
