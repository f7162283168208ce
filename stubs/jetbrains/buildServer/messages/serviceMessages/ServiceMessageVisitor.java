// Stand-in for the service-message library that the IDE host uses, not its code: takes parsed messages.
package jetbrains.buildServer.messages.serviceMessages;

import org.jetbrains.annotations.NotNull;

public interface ServiceMessageVisitor {
  void visitServiceMessage(@NotNull ServiceMessage message);
}
