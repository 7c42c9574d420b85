/*
 * Stand-in for the generated bridge interface ImeHost: the host IME, which this service reports to.
 */
package org.chromium.arc.mojom;

import org.chromium.mojo.bindings.Callbacks;
import org.chromium.mojo.bindings.Interface;

public interface ImeHost extends Interface {
    Manager<ImeHost> MANAGER = () -> 1;

    void onTextInputTypeChanged(int type, boolean isPersonalizedLearningAllowed, int flags);

    void onCursorRectChanged(Rect rect, int coordinateSpace);

    void onCursorRectChangedWithSurroundingText(Rect rect, Range textRange, String textInRange,
            Range selectionRange, int coordinateSpace);

    void onCancelComposition();

    void showVirtualKeyboardIfEnabled();

    void sendKeyEvent(KeyEventData keyEventData, SendKeyEventResponse callback);

    /** Answers whether the host IME consumed the key. */
    interface SendKeyEventResponse extends Callbacks.Callback1<Boolean> {}
}
