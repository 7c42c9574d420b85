/*
 * Stand-in for the bridge library's ConnectionErrorHandler: told when a bridge connection fails.
 */
package org.chromium.mojo.bindings;

import org.chromium.mojo.system.MojoException;

public interface ConnectionErrorHandler {
    void onConnectionError(MojoException e);
}
