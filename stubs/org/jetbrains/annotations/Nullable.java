// Stand-in for the IDE host's annotation, not the host's code.
package org.jetbrains.annotations;

public @interface Nullable {
}
