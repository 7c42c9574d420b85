/*
 * Stand-in for the bridge library's Callbacks: the reply types of bridge calls.
 */
package org.chromium.mojo.bindings;

public interface Callbacks {
    interface Callback0 {
        void call();
    }

    interface Callback1<T1> {
        void call(T1 arg1);
    }
}
