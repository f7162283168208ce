// Stand-in for the IDE host's API, not the host's code: marks what works while indexes are built.
package com.intellij.openapi.project;

public interface DumbAware {
}
