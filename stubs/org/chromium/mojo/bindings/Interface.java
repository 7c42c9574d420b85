/*
 * Stand-in for the bridge library's Interface: the common supertype of bridge interfaces, and the
 * Manager that names an interface's version.
 */
package org.chromium.mojo.bindings;

public interface Interface extends ConnectionErrorHandler {
    /** Closes the connection behind this interface. */
    void close();

    interface Manager<I extends Interface> {
        int getVersion();
    }
}
