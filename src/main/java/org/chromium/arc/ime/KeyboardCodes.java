/*
 * Defines the integer key values that KeyEventConverter stores in KeyEventData.keyCode; every
 * entry in its table resolves to one of these constants. Each named value is distinct, and 0 is
 * reserved for VKEY_UNKNOWN, which the converter also uses as its default.
 */
package org.chromium.arc.ime;

/**
 * The fields are compile-time constants, so Java copies their values into the code that uses them.
 * Changing one means recompiling KeyEventConverter and every other user, not just this class.
 */
public final class KeyboardCodes {
    /**
     * This is also the value KeyEventConverter writes before its lookup, so an unmapped key and an
     * explicit VKEY_UNKNOWN entry look identical to whoever reads the result.
     */
    public static final int VKEY_UNKNOWN = 0;
    /**
     * Digits run contiguously from 0x30 to 0x39, so VKEY_0 + n is the code for digit n; for
     * example VKEY_0 + 7 = 0x37 = VKEY_7.
     */
    public static final int VKEY_0 = 0x30;
    public static final int VKEY_1 = 0x31;
    public static final int VKEY_2 = 0x32;
    public static final int VKEY_3 = 0x33;
    public static final int VKEY_4 = 0x34;
    public static final int VKEY_5 = 0x35;
    public static final int VKEY_6 = 0x36;
    public static final int VKEY_7 = 0x37;
    public static final int VKEY_8 = 0x38;
    public static final int VKEY_9 = 0x39;
    /**
     * Letters run contiguously from 0x41 to 0x5A; VKEY_A + 25 = 0x5A = VKEY_Z.
     */
    public static final int VKEY_A = 0x41;
    public static final int VKEY_B = 0x42;
    public static final int VKEY_C = 0x43;
    public static final int VKEY_D = 0x44;
    public static final int VKEY_E = 0x45;
    public static final int VKEY_F = 0x46;
    public static final int VKEY_G = 0x47;
    public static final int VKEY_H = 0x48;
    public static final int VKEY_I = 0x49;
    public static final int VKEY_J = 0x4A;
    public static final int VKEY_K = 0x4B;
    public static final int VKEY_L = 0x4C;
    public static final int VKEY_M = 0x4D;
    public static final int VKEY_N = 0x4E;
    public static final int VKEY_O = 0x4F;
    public static final int VKEY_P = 0x50;
    public static final int VKEY_Q = 0x51;
    public static final int VKEY_R = 0x52;
    public static final int VKEY_S = 0x53;
    public static final int VKEY_T = 0x54;
    public static final int VKEY_U = 0x55;
    public static final int VKEY_V = 0x56;
    public static final int VKEY_W = 0x57;
    public static final int VKEY_X = 0x58;
    public static final int VKEY_Y = 0x59;
    public static final int VKEY_Z = 0x5A;
    /**
     * Numpad digits run from 0x60 to 0x69, exactly 0x30 above the matching top-row digits, for
     * example VKEY_NUMPAD5 0x65 versus VKEY_5 0x35.
     */
    public static final int VKEY_NUMPAD0 = 0x60;
    public static final int VKEY_NUMPAD1 = 0x61;
    public static final int VKEY_NUMPAD2 = 0x62;
    public static final int VKEY_NUMPAD3 = 0x63;
    public static final int VKEY_NUMPAD4 = 0x64;
    public static final int VKEY_NUMPAD5 = 0x65;
    public static final int VKEY_NUMPAD6 = 0x66;
    public static final int VKEY_NUMPAD7 = 0x67;
    public static final int VKEY_NUMPAD8 = 0x68;
    public static final int VKEY_NUMPAD9 = 0x69;
    /**
     * Numpad operators continue the numpad block from 0x6A; 0x6E has no name in this class, and
     * VKEY_DIVIDE sits at 0x6F.
     */
    public static final int VKEY_MULTIPLY = 0x6A;
    public static final int VKEY_ADD = 0x6B;
    public static final int VKEY_SEPARATOR = 0x6C;
    public static final int VKEY_SUBTRACT = 0x6D;
    public static final int VKEY_DIVIDE = 0x6F;
    /**
     * F1 to F12 run contiguously from 0x70 to 0x7B, so VKEY_F1 + 11 = VKEY_F12.
     */
    public static final int VKEY_F1 = 0x70;
    public static final int VKEY_F2 = 0x71;
    public static final int VKEY_F3 = 0x72;
    public static final int VKEY_F4 = 0x73;
    public static final int VKEY_F5 = 0x74;
    public static final int VKEY_F6 = 0x75;
    public static final int VKEY_F7 = 0x76;
    public static final int VKEY_F8 = 0x77;
    public static final int VKEY_F9 = 0x78;
    public static final int VKEY_F10 = 0x79;
    public static final int VKEY_F11 = 0x7A;
    public static final int VKEY_F12 = 0x7B;

    public static final int VKEY_POWER = 0x98;
    public static final int VKEY_ASSISTANT = 0x99;
    public static final int VKEY_BROWSER_REFRESH = 0xA8;
    public static final int VKEY_BROWSER_SEARCH = 0xAA;
    public static final int VKEY_VOLUME_MUTE = 0xAD;
    public static final int VKEY_VOLUME_DOWN = 0xAE;
    public static final int VKEY_VOLUME_UP = 0xAF;
    /**
     * Declared out of numeric order: the media values span 0xB0 to 0xB3, with next track lowest
     * and play/pause highest.
     */
    public static final int VKEY_MEDIA_PLAY_PAUSE = 0xB3;
    public static final int VKEY_MEDIA_STOP = 0xB2;
    public static final int VKEY_MEDIA_NEXT_TRACK = 0xB0;
    public static final int VKEY_MEDIA_PREV_TRACK = 0xB1;
    public static final int VKEY_BRIGHTNESS_DOWN = 0xD8;
    public static final int VKEY_BRIGHTNESS_UP = 0xD9;

    /**
     * The groups from here on are ordered by meaning, not by value, so look values up by name
     * rather than by position. For example, VKEY_LEFT 0x25 is numerically below VKEY_UP 0x26
     * though declared after it.
     */
    public static final int VKEY_BACK = 0x08;
    public static final int VKEY_TAB = 0x09;
    public static final int VKEY_CLEAR = 0x0C;
    public static final int VKEY_RETURN = 0x0D;
    public static final int VKEY_LMENU = 0xA4;
    public static final int VKEY_RMENU = 0xA5;
    public static final int VKEY_INSERT = 0x2D;
    public static final int VKEY_HOME = 0x24;
    public static final int VKEY_END = 0x23;
    public static final int VKEY_ESCAPE = 0x1B;
    public static final int VKEY_SPACE = 0x20;
    public static final int VKEY_PRIOR = 0x21;
    public static final int VKEY_NEXT = 0x22;
    public static final int VKEY_UP = 0x26;
    public static final int VKEY_DOWN = 0x28;
    public static final int VKEY_LEFT = 0x25;
    public static final int VKEY_RIGHT = 0x27;
    public static final int VKEY_DELETE = 0x2E;
    public static final int VKEY_NUMLOCK = 0x90;
    public static final int VKEY_CAPITAL = 0x14;
    public static final int VKEY_KANA = 0x15;
    public static final int VKEY_SCROLL = 0x91;
    public static final int VKEY_LSHIFT = 0xA0;
    public static final int VKEY_RSHIFT = 0xA1;
    public static final int VKEY_LCONTROL = 0xA2;
    public static final int VKEY_RCONTROL = 0xA3;

    public static final int VKEY_OEM_1 = 0xBA;
    public static final int VKEY_OEM_PLUS = 0xBB;
    public static final int VKEY_OEM_COMMA = 0xBC;
    public static final int VKEY_OEM_MINUS = 0xBD;
    public static final int VKEY_OEM_PERIOD = 0xBE;
    public static final int VKEY_OEM_2 = 0xBF;
    public static final int VKEY_OEM_3 = 0xC0;
    public static final int VKEY_OEM_4 = 0xDB;
    public static final int VKEY_OEM_5 = 0xDC;
    public static final int VKEY_OEM_6 = 0xDD;
    public static final int VKEY_OEM_7 = 0xDE;
    public static final int VKEY_OEM_102 = 0xE2;

    public static final int VKEY_DBE_SBCSCHAR = 0xF3;
    public static final int VKEY_DBE_DBCSCHAR = 0xF4;
    public static final int VKEY_ATTN = 0xF6;

    /**
     * VKEY_LWIN and VKEY_RWIN sit directly after VKEY_Z, at 0x5B and 0x5C.
     */
    public static final int VKEY_LWIN = 0x5B;
    public static final int VKEY_RWIN = 0x5C;

    public static final int VKEY_CONVERT = 0x1C;
    public static final int VKEY_NONCONVERT = 0x1D;
}
