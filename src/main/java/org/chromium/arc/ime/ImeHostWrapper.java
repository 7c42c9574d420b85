/*
 * Forwards IME state changes and key events to a mojo ImeHost, and buffers the latest state while
 * no host is connected. init builds a thread-safe proxy whose ready callback calls initHost, which
 * stores the host, runs the caller's callback, then replays the buffered text input type, the
 * cursor rectangle with or without surrounding text, and any pending show-keyboard request. Every
 * access to the host and the buffer happens under mLock, so each call either buffers or forwards,
 * never both. close drops the host and starts a fresh buffer, so the same object can be connected
 * again.
 */
package org.chromium.arc.ime;

import android.graphics.RectF;
import android.util.Log;
import android.view.KeyEvent;

import com.android.internal.annotations.GuardedBy;
import com.android.internal.annotations.VisibleForTesting;

import java.util.function.Consumer;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.mojom.ImeHost;
import org.chromium.arc.mojom.KeyEventData;
import org.chromium.arc.mojom.Range;
import org.chromium.arc.mojom.Rect;
import org.chromium.mojo.bindings.Callbacks;
import org.chromium.mojo.bindings.ConnectionErrorHandler;

/**
 * Wraps the mojo ImeHost and forwards IME states (eg. the caret position) to it. States reported
 * before the host is connected are kept and sent once the connection is ready.
 */
public class ImeHostWrapper {
    private static final String TAG = "ImeHostWrapper";

    // A lock for the synchronization.
    private final Object mLock = new Object();

    // An instance of ImeHost for the native mojo communication.
    @GuardedBy("mLock")
    private ImeHost mImeHost;

    // The following variables collect the latest states.
    @GuardedBy("mLock")
    private final Rect mCursorRect = new Rect();
    /**
     * Reused for every update, like mCursorRect, and only written or read inside synchronized
     * (mLock) blocks.
     */
    private final Range mRange = new Range();
    private final Range mSelection = new Range();

    // This holds the initial state of the ArcImeInterface. This will be consumed once
    // `mImeHost` is set.
    @GuardedBy("mLock")
    private InitialState mInitialState = new InitialState();

    /**
     * Initializes APIs for IME communication.
     *
     * @param imehostInstance An instance of ImeHost for the native mojo communication.
     * @param connectionErrorHandler handler for connection errors.
     * @param onInitialized a callback that will be notified on initialized.
     */
    public void init(
            ImeHost imehostInstance,
            ConnectionErrorHandler connectionErrorHandler,
            Callbacks.Callback0 onInitialized) {
        // The host is not stored here; it becomes usable only when the proxy reports readiness and
        // initHost runs, so every update made before that is buffered.
        ArcBridgeSupport.buildThreadSafeProxy(
                imehostInstance,
                ImeHost.MANAGER,
                connectionErrorHandler,
                (instance, version) -> initHost(instance, version, onInitialized));
    }

    /**
     * Reached from the proxy readiness callback or directly from tests; the version is only
     * logged.
     */
    @VisibleForTesting
    void initHost(ImeHost imeHost, int version, Callbacks.Callback0 onInitialized) {
        // The lock is held from publishing the host until the buffer is replayed, so an update or
        // a close from another thread waits and then acts on the host after the replay.
        synchronized (mLock) {
            mImeHost = imeHost;
            Log.i(TAG, "ImeHost version " + version);
            onInitialized.call();

            // A buffered type of 0 is not replayed, because 0 is also the default when no type was
            // reported.
            if (mInitialState.mCurrentTextType != 0) {
                mImeHost.onTextInputTypeChanged(mInitialState.mCurrentTextType,
                        mInitialState.mIsPersonalizedLearningAllowed, mInitialState.mFlags);
            }
            // mRange is set by the surrounding-text variant and cleared by a later plain rectangle
            // update, so the replay matches the latest update.
            if (mInitialState.mCursorRect != null) {
                if (mInitialState.mRange != null) {
                    mImeHost.onCursorRectChangedWithSurroundingText(mInitialState.mCursorRect,
                            mInitialState.mRange, mInitialState.mTextInRange,
                            mInitialState.mSelection, mInitialState.mCursorRectCoordinateSpace);
                } else {
                    mImeHost.onCursorRectChanged(
                            mInitialState.mCursorRect, mInitialState.mCursorRectCoordinateSpace);
                }
            }
            // Cleared by a later type 0 update, so a keyboard request followed by the end of text
            // input is not replayed.
            if (mInitialState.mShowVirtualKeyboardIfEnabled) {
                mImeHost.showVirtualKeyboardIfEnabled();
            }
        }
    }

    public void close() {
        // After close every state update is buffered again until another initHost, while
        // onCancelComposition and sendKeyEvent only log and fail.
        synchronized (mLock) {
            mImeHost = null;
            // Reset the state to avoid sending stale states after reconnect.
            mInitialState = new InitialState();
        }
    }

    public boolean isAvailable() {
        synchronized (mLock) {
            return mImeHost != null;
        }
    }

    /**
     * Notifies the host of a change of the text input type. Kept until the host is connected
     * when it is not available yet.
     *
     * @param textInputType the text input type; 0 means no text input.
     * @param isPersonalizedLearningAllowed whether personalized learning is allowed.
     * @param flags the text input flags.
     */
    public void onTextInputTypeChanged(int textInputType, boolean isPersonalizedLearningAllowed,
            int flags) {
        synchronized (mLock) {
            if (mImeHost == null) {
                mInitialState.mCurrentTextType = textInputType;
                mInitialState.mFlags = flags;
                mInitialState.mIsPersonalizedLearningAllowed = isPersonalizedLearningAllowed;

                // Ending text input cancels a pending show-keyboard request, so a later connection
                // does not show the keyboard for input that has already ended.
                if (textInputType == 0) {
                    mInitialState.mShowVirtualKeyboardIfEnabled = false;
                }
                return;
            }
            mImeHost.onTextInputTypeChanged(textInputType, isPersonalizedLearningAllowed, flags);
        }
    }
    /**
     * Notifies the host of a change of the cursor rectangle. The rectangle is rounded outwards to
     * integer coordinates.
     *
     * @param rect the cursor rectangle.
     * @param coordinateType the coordinate space of the rectangle.
     */
    public void onCursorRectChanged(RectF rect, int coordinateType) {
        // Rounds outwards, with left and top down and right and bottom up, so the integer
        // rectangle covers the float one. Example: (10.2, 5.7, 20.1, 15.0) becomes (10, 5, 21,
        // 15).
        synchronized (mLock) {
            // Convert the input position to Rect.
            mCursorRect.left = (int) Math.floor(rect.left);
            mCursorRect.top = (int) Math.floor(rect.top);
            mCursorRect.right = (int) Math.ceil(rect.right);
            mCursorRect.bottom = (int) Math.ceil(rect.bottom);

            if (mImeHost == null) {
                // Stores a reference to the shared mCursorRect rather than a copy, so each later
                // update before connection overwrites what will be replayed; only the latest value
                // is sent.
                mInitialState.mCursorRect = mCursorRect;
                mInitialState.mCursorRectCoordinateSpace = coordinateType;
                mInitialState.mRange = null;
                return;
            }

            mImeHost.onCursorRectChanged(mCursorRect, coordinateType);
        }
    }

    /**
     * Notifies the host of a change of the cursor rectangle along with the surrounding text, its
     * range and the selection range.
     */
    public void onCursorRectChangedWithSurroundingText(RectF rect,
            android.util.Range<Integer> textRange, CharSequence text,
            android.util.Range<Integer> selectionRange, int coordinateType) {
        synchronized (mLock) {
            // Convert the input position to Rect.
            mCursorRect.left = (int) Math.floor(rect.left);
            mCursorRect.top = (int) Math.floor(rect.top);
            mCursorRect.right = (int) Math.ceil(rect.right);
            mCursorRect.bottom = (int) Math.ceil(rect.bottom);

            // Range bounds are unboxed from Integer into the reused mRange and mSelection, which
            // the buffer references rather than copies.
            mRange.start = textRange.getLower();
            mRange.end = textRange.getUpper();
            mSelection.start = selectionRange.getLower();
            mSelection.end = selectionRange.getUpper();

            if (mImeHost == null) {
                mInitialState.mCursorRect = mCursorRect;
                mInitialState.mCursorRectCoordinateSpace = coordinateType;
                mInitialState.mRange = mRange;
                // The text is copied now, so the host gets it as it was with this range and
                // selection.
                mInitialState.mTextInRange = text.toString();
                mInitialState.mSelection = mSelection;
                return;
            }

            mImeHost.onCursorRectChangedWithSurroundingText(
                    mCursorRect, mRange, text.toString(), mSelection, coordinateType);
        }
    }

    /**
     * Notifies the host that the composition is cancelled. Logs an error when the host is not
     * connected.
     */
    public void onCancelComposition() {
        synchronized (mLock) {
            // Unlike state updates, a cancel is not buffered and is dropped when no host is
            // connected.
            if (mImeHost == null) {
                Log.e(TAG, "ImeHost is not connected.");
                return;
            }
            mImeHost.onCancelComposition();
        }
    }

    /**
     * Asks the host to show the virtual keyboard if it is enabled. Kept until the host is
     * connected when it is not available yet.
     */
    public void showVirtualKeyboardIfEnabled() {
        synchronized (mLock) {
            if (mImeHost == null) {
                mInitialState.mShowVirtualKeyboardIfEnabled = true;
                return;
            }
            mImeHost.showVirtualKeyboardIfEnabled();
        }
    }

    /**
     * Sends the given KeyEvent to the host. The result is passed to the given consumer.
     *
     * @return false if the host is not connected.
     */
    public boolean sendKeyEvent(KeyEvent event, Consumer<Boolean> result) {
        synchronized (mLock) {
            KeyEventData data = KeyEventConverter.convertKeyEvent(event);
            // With no host the event is rejected and result is never invoked, so callers must act
            // on the false return.
            if (mImeHost == null) {
                Log.e(TAG, "ImeHost is not connected.");
                return false;
            }
            // The host replies asynchronously; its value is handed to result, possibly after this
            // lock is released.
            mImeHost.sendKeyEvent(data, value -> {
                result.accept(value);
            });
            return true;
        }
    }

    /**
     * Holds the initial state of the ArcImeInterface, which will be consumed
     * once `mImeHost` is set.
     */
    private static class InitialState {
        int mCurrentTextType = 0;
        int mFlags = 0;
        boolean mShowVirtualKeyboardIfEnabled = false;
        Rect mCursorRect = null;
        int mCursorRectCoordinateSpace = 1;
        /**
         * Non-null only while the latest cursor update buffered is
         * onCursorRectChangedWithSurroundingText; initHost uses it to choose which cursor call to
         * replay.
         */
        Range mRange = null;
        String mTextInRange = "";
        Range mSelection = null;
        boolean mIsPersonalizedLearningAllowed = false;
    }
}
