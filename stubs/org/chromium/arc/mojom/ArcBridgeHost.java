/*
 * Stand-in for the generated bridge interface ArcBridgeHost: the host end of the bridge, which takes
 * the instances of the services.
 */
package org.chromium.arc.mojom;

public interface ArcBridgeHost {
    void onImeInstanceReady(ImeInstance instance);
}
