// Stand-in for the IDE host's API, not the host's code: builds the service messages of the test tree's
// events for one framework; a node's location hint is "framework://location".
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.testframework.sm.ServiceMessageBuilder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Each method returns ready builders that carry the name and nodeId; an unsuccessful testFinished
 * gives a testFailed with an empty message before testFinished, and error output goes out as
 * testStdErr.
 */
public class CidrTestEventProcessor {
  @NotNull private final String myFrameworkName;

  public CidrTestEventProcessor(@NotNull String frameworkName) {
    myFrameworkName = frameworkName;
  }

  @NotNull
  public List<ServiceMessageBuilder> testStarted(@NotNull String name, @NotNull String parentId, @NotNull String nodeId,
                                                 @NotNull String location, @NotNull String metainfo) {
    return List.of(node("testStarted", name, nodeId).addAttribute("parentNodeId", parentId)
                     .addAttribute("locationHint", myFrameworkName + "://" + location).addAttribute("metainfo", metainfo));
  }

  /** An unsuccessful finish also reports the node as failed. */
  @NotNull
  public List<ServiceMessageBuilder> testFinished(@NotNull String name, @NotNull String nodeId, @NotNull String duration, boolean success) {
    ServiceMessageBuilder finished = node("testFinished", name, nodeId).addAttribute("duration", duration);
    return success ? List.of(finished) : List.of(node("testFailed", name, nodeId).addAttribute("message", ""), finished);
  }

  @NotNull
  public List<ServiceMessageBuilder> testStdOut(@NotNull String name, @NotNull String nodeId, @NotNull String text) {
    return List.of(node("testStdOut", name, nodeId).addAttribute("out", text));
  }

  @NotNull
  public List<ServiceMessageBuilder> testErrOut(@NotNull String name, @NotNull String nodeId, @NotNull String text) {
    return List.of(node("testStdErr", name, nodeId).addAttribute("out", text));
  }

  @NotNull
  private static ServiceMessageBuilder node(@NotNull String messageName, @NotNull String name, @NotNull String nodeId) {
    return new ServiceMessageBuilder(messageName).addAttribute("name", name).addAttribute("nodeId", nodeId);
  }
}
