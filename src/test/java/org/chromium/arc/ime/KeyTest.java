/*
 * Checks how key events are routed. With text input and a host, events are converted to
 * KeyEventData and sent to the host, and the host's choice to consume them decides what onKeyDown
 * and onKeyUp return. DEL is sent only while composing, and keys fall to default handling when the
 * input type is TYPE_NULL or after close. The last test calls KeyEventConverter directly to check
 * its modifier flags, repeat, scan code and key-code lookup.
 */
package org.chromium.arc.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.KeyEvent;

import org.chromium.arc.mojom.KeyEventData;
import org.junit.Test;

public class KeyTest extends ServiceFixture {
    @Test
    public void keysGoToTheHostWhichConsumesThem() {
        startInput(InputType.TYPE_CLASS_TEXT);
        // The host consumes keys, so both calls return true.
        mHost.mConsumeKeys = true;
        assertTrue(mService.onKeyDown(KeyEvent.KEYCODE_A,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(mService.onKeyUp(KeyEvent.KEYCODE_A,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));

        assertEquals(2, mHost.mKeys.size());
        assertEquals(KeyboardCodes.VKEY_A, mHost.mKeys.get(0).keyCode);
        assertTrue(mHost.mKeys.get(0).pressed);
        assertFalse(mHost.mKeys.get(1).pressed);
    }

    @Test
    public void delReachesTheHostOnlyWhileComposing() {
        startInput(InputType.TYPE_CLASS_TEXT);
        KeyEvent del = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        // With no composition yet, DEL does not reach the host.
        mService.onKeyDown(KeyEvent.KEYCODE_DEL, del);
        assertEquals(0, mHost.mKeys.size());

        // Composing range 0..1 starts a composition, so DEL is now sent as VKEY_BACK.
        mService.onUpdateSelection(0, 0, 1, 1, 0, 1);
        mService.onKeyDown(KeyEvent.KEYCODE_DEL, del);
        assertEquals(KeyboardCodes.VKEY_BACK, mHost.mKeys.get(0).keyCode);
    }

    @Test
    public void keysGoToDefaultHandlingWithoutTextInputOrHost() {
        mHost.mConsumeKeys = true;
        KeyEvent a = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        // TYPE_NULL returns false even though the host would consume the key.
        startInput(InputType.TYPE_NULL);
        assertFalse(mService.onKeyDown(KeyEvent.KEYCODE_A, a));

        startInput(InputType.TYPE_CLASS_TEXT);
        // close drops the host, so the key returns false and the host never got one.
        mService.close();
        assertFalse(mService.onKeyDown(KeyEvent.KEYCODE_A, a));
        assertEquals(0, mHost.mKeys.size());
    }

    @Test
    public void converterCopiesStateAndLooksUpTheKeyCode() {
        // A repeat count of 2 sets isRepeat, scan code 30 is copied, and the right Alt also sets
        // AltGr.
        KeyEventData data = KeyEventConverter.convertKeyEvent(new KeyEvent(0, 0,
                KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1, 2, KeyEvent.META_SHIFT_ON
                | KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON | KeyEvent.META_ALT_RIGHT_ON
                | KeyEvent.META_CAPS_LOCK_ON, 0, 30));
        assertTrue(data.pressed && data.isShiftDown && data.isControlDown && data.isAltDown
                && data.isAltGrDown && data.isCapslockOn && data.isRepeat);
        assertEquals(KeyboardCodes.VKEY_1, data.keyCode);
        assertEquals(30, data.scanCode);

        // Key code 300 has no mapping and gives 0, and the left Alt sets only isAltDown.
        data = KeyEventConverter.convertKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, 300, 0,
                KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON));
        assertFalse(data.pressed || data.isShiftDown || data.isControlDown || data.isAltGrDown
                || data.isCapslockOn || data.isRepeat);
        assertTrue(data.isAltDown);
        assertEquals(0, data.keyCode);
        assertEquals(KeyboardCodes.VKEY_HOME, KeyEventConverter.convertKeyEvent(new KeyEvent(
                KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MOVE_HOME)).keyCode);
        assertEquals(KeyboardCodes.VKEY_END, KeyEventConverter.convertKeyEvent(new KeyEvent(
                KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MOVE_END)).keyCode);
    }
}
