// Stand-in for the IDE host's API, not the host's code: the test console's settings, none needed here.
package com.intellij.execution.testframework;

public class TestConsoleProperties {
}
