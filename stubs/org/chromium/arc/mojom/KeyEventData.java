/*
 * Stand-in for the generated bridge struct KeyEventData: a key event as the host IME reads it.
 */
package org.chromium.arc.mojom;

public final class KeyEventData {
    public boolean pressed;
    public int keyCode;
    public boolean isShiftDown;
    public boolean isControlDown;
    public boolean isAltDown;
    public boolean isAltGrDown;
    public boolean isCapslockOn;
    public boolean isRepeat;
    public int scanCode;
}
