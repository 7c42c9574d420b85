/*
 * Stand-in for the bridge's ArcService: a service that asks ArcBridgeSupport for the bridge.
 */
package org.chromium.arc.bridge;

import org.chromium.arc.mojom.ArcBridgeHost;

public interface ArcService {
    void onBridgeReady(ArcBridgeHost bridgeHost);

    void onBridgeVersionMismatch(int bridgeVersion);
}
