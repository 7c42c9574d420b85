/*
 * Stand-in for the generated bridge interface ImeInstance: what the host IME calls on this service.
 */
package org.chromium.arc.mojom;

import org.chromium.mojo.bindings.Callbacks;
import org.chromium.mojo.bindings.Interface;

public interface ImeInstance extends Interface {
    void init(ImeHost host, InitResponse callback);

    void insertText(String text, int newCursorPosition);

    void confirmCompositionText();

    void setCompositionText(String text, CompositionSegment[] segments, Range cursor);

    void setSelectionText(Range range);

    void onKeyboardAppearanceChanging(Rect occludedRegion, boolean shown);

    void extendSelectionAndDelete(long before, long after);

    void setComposingRegion(Range range);

    interface InitResponse extends Callbacks.Callback0 {}
}
