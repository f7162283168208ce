// Stand-in for the service-message library that the IDE host uses, not its code: a parsed message,
// its name and attributes.
package jetbrains.buildServer.messages.serviceMessages;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the real library, parse decodes only |n and |r to control characters; any other escaped
 * character, including x, l, p or a 0x code, comes out as itself, so |x gives x.
 */
public class ServiceMessage {
  private static final Pattern MESSAGE = Pattern.compile("##teamcity\\[(\\w+)((?: \\w+='(?:\\|.|[^|'])*')*)]\\s*");
  private static final Pattern ATTRIBUTE = Pattern.compile(" (\\w+)='((?:\\|.|[^|'])*)'");
  private static final Pattern ESCAPE = Pattern.compile("\\|(.)");

  @NotNull private final String myName;
  @NotNull private final Map<String, String> myAttributes;

  public ServiceMessage(@NotNull String name, @NotNull Map<String, String> attributes) {
    myName = name;
    myAttributes = new TreeMap<>(attributes);
  }

  /** Null when the text is not a service message. */
  @Nullable
  public static ServiceMessage parse(@NotNull String text) {
    Matcher message = MESSAGE.matcher(text);
    if (!message.matches()) {
      return null;
    }
    Map<String, String> attributes = new TreeMap<>();
    Matcher attribute = ATTRIBUTE.matcher(message.group(2));
    while (attribute.find()) {
      attributes.put(attribute.group(1), ESCAPE.matcher(attribute.group(2)).replaceAll(
        escaped -> Matcher.quoteReplacement(escaped.group(1).equals("n") ? "\n" : escaped.group(1).equals("r") ? "\r" : escaped.group(1))));
    }
    return new ServiceMessage(message.group(1), attributes);
  }

  @NotNull
  public String getMessageName() {
    return myName;
  }

  @NotNull
  public Map<String, String> getAttributes() {
    return myAttributes;
  }

  @Override
  public String toString() {
    return myName + " " + myAttributes;
  }
}
