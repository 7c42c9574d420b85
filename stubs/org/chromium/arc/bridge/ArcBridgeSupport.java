/*
 * Stand-in for the bridge's ArcBridgeSupport and the host behind it, which these machines lack.
 * The bridge host hands each service a stand-in host IME, which logs every call with its values
 * and consumes no key.
 */
package org.chromium.arc.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.arc.mojom.ImeHost;
import org.chromium.arc.mojom.ImeInstance;
import org.chromium.arc.mojom.KeyEventData;
import org.chromium.arc.mojom.Range;
import org.chromium.arc.mojom.Rect;
import org.chromium.mojo.bindings.ConnectionErrorHandler;
import org.chromium.mojo.bindings.Interface;
import org.chromium.mojo.system.MojoException;

public final class ArcBridgeSupport {
    private static final String TAG = "ArcBridgeStandIn";

    /** The bridge version that this stand-in host speaks. */
    private static final int BRIDGE_VERSION = 3;

    private static final ArcBridgeSupport INSTANCE = new ArcBridgeSupport();

    /** Told when the proxy of a bridge interface is ready, with the interface's version. */
    public interface ProxyReadyCallback<I extends Interface> {
        void onProxyReady(I proxy, int version);
    }

    public static ArcBridgeSupport getInstance() {
        return INSTANCE;
    }

    /**
     * Connects the service to the bridge host on the main looper, or reports a mismatch when the
     * service asks for a newer bridge than this one.
     */
    public void requestArcBridgeProxyAsync(Context context, ArcService service, int version) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (version > BRIDGE_VERSION) {
                service.onBridgeVersionMismatch(BRIDGE_VERSION);
            } else {
                service.onBridgeReady(new BridgeHost());
            }
        });
    }

    /** Both ends live in this process here, so the proxy is the instance itself. */
    public static <I extends Interface> void buildThreadSafeProxy(I instance,
            Interface.Manager<I> manager, ConnectionErrorHandler errorHandler,
            ProxyReadyCallback<I> callback) {
        callback.onProxyReady(instance, manager.getVersion());
    }

    private static final class BridgeHost implements ArcBridgeHost {
        @Override
        public void onImeInstanceReady(ImeInstance instance) {
            instance.init(new HostIme(), () -> Log.i(TAG, "Host IME initialized"));
        }
    }

    private static final class HostIme implements ImeHost {
        private static String str(Rect r) {
            return "[" + r.left + "," + r.top + "][" + r.right + "," + r.bottom + "]";
        }

        private static String str(Range r) {
            return r.start + ".." + r.end;
        }

        @Override
        public void onTextInputTypeChanged(int type, boolean isPersonalizedLearningAllowed,
                int flags) {
            Log.i(TAG, "onTextInputTypeChanged type=" + type + " personalizedLearning="
                    + isPersonalizedLearningAllowed + " flags=" + flags);
        }

        @Override
        public void onCursorRectChanged(Rect rect, int coordinateSpace) {
            Log.i(TAG, "onCursorRectChanged rect=" + str(rect) + " space=" + coordinateSpace);
        }

        @Override
        public void onCursorRectChangedWithSurroundingText(Rect rect, Range textRange,
                String textInRange, Range selectionRange, int coordinateSpace) {
            Log.i(TAG, "onCursorRectChangedWithSurroundingText rect=" + str(rect) + " text=\""
                    + textInRange + "\" textRange=" + str(textRange) + " selection="
                    + str(selectionRange) + " space=" + coordinateSpace);
        }

        @Override
        public void onCancelComposition() {
            Log.i(TAG, "onCancelComposition");
        }

        @Override
        public void showVirtualKeyboardIfEnabled() {
            Log.i(TAG, "showVirtualKeyboardIfEnabled");
        }

        @Override
        public void sendKeyEvent(KeyEventData e, SendKeyEventResponse callback) {
            Log.i(TAG, "sendKeyEvent pressed=" + e.pressed + " keyCode=" + e.keyCode
                    + " scanCode=" + e.scanCode + " shift=" + e.isShiftDown + " control="
                    + e.isControlDown + " alt=" + e.isAltDown + " altGr=" + e.isAltGrDown
                    + " capsLock=" + e.isCapslockOn + " repeat=" + e.isRepeat);
            callback.call(false);
        }

        @Override
        public void close() {
            Log.i(TAG, "close");
        }

        @Override
        public void onConnectionError(MojoException e) {
            Log.i(TAG, "onConnectionError " + e.getMessage());
        }
    }
}
