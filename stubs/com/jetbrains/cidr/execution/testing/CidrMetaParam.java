// Stand-in for the IDE host's API, not the host's code: a node's metainfo as key=value pairs joined
// by ';', pairs with a null value left out.
package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.jetbrains.annotations.NotNull;

public final class CidrMetaParam {
  private CidrMetaParam() {}

  @NotNull
  @SafeVarargs
  public static String serialize(@NotNull Pair<String, String>... params) {
    StringJoiner result = new StringJoiner(";");
    for (Pair<String, String> param : params) {
      if (param.second != null) {
        result.add(param.first + "=" + param.second);
      }
    }
    return result.toString();
  }

  @NotNull
  public static Map<String, String> parse(@NotNull String metainfo) {
    Map<String, String> result = new HashMap<>();
    for (String param : metainfo.split(";")) {
      int equals = param.indexOf('=');
      if (equals > 0) {
        result.put(param.substring(0, equals), param.substring(equals + 1));
      }
    }
    return result;
  }
}
