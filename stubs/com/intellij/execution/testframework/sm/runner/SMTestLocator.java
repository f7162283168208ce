// Stand-in for the IDE host's API, not the host's code: leads from a test tree node to its sources.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.Location;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SMTestLocator {
  @NotNull
  List<Location> getLocation(@NotNull String protocol, @NotNull String path, @NotNull Project project, @NotNull GlobalSearchScope scope);

  /**
   * Abstract here; in the IDE this is a default that ignores metainfo.
   */
  @NotNull
  List<Location> getLocation(@NotNull String protocol, @NotNull String path, @Nullable String metainfo, @NotNull Project project,
                             @NotNull GlobalSearchScope scope);

  @NotNull
  ModificationTracker getLocationCacheModificationTracker(@NotNull Project project);
}
