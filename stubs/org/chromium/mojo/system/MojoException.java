/*
 * Stand-in for the bridge library's MojoException: the error a broken bridge connection reports.
 */
package org.chromium.mojo.system;

public class MojoException extends RuntimeException {
    public MojoException(String message) {
        super(message);
    }
}
