// Stand-in for the IDE host's API, not the host's code: the scope of a search, here all of a project.
package com.intellij.psi.search;

public class GlobalSearchScope {
}
