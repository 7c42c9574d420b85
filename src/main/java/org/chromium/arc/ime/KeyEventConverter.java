/*
 * Translates an Android KeyEvent into a KeyEventData record. It copies the press state, modifier
 * flags, scan code and repeat status, and looks up the key code in a table that maps each Android
 * key code to a KeyboardCodes value. The table is built once in the static initializer and only
 * read afterwards, so convertKeyEvent keeps no state between calls and can be called in any order.
 * Key codes with no table entry, and entries mapped to VKEY_UNKNOWN, both come out as keyCode 0.
 */
package org.chromium.arc.ime;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

import org.chromium.arc.mojom.KeyEventData;

/**
 * Holds only static members and no instance state, so each conversion depends on nothing but the
 * event passed in.
 */
public final class KeyEventConverter {

    /**
     * Keyed by the value of KeyEvent.getKeyCode(); values are KeyboardCodes constants, unboxed
     * into KeyEventData.keyCode. Several keys share one value, so the table cannot be inverted to
     * recover the Android key code.
     */
    private static final Map<Integer, Integer> MAP;
    static {
  // A plain HashMap is enough here because it is written only in this block, during class
  // initialization, which the JVM completes before any thread can call convertKeyEvent.
  MAP = new HashMap<Integer, Integer>();
  // Entries mapped to VKEY_UNKNOWN behave exactly like absent keys, because both leave keyCode at
  // 0; key code 0 itself has no entry.
  MAP.put(  1, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(  2, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(  3, KeyboardCodes.VKEY_HOME       );
  // Key codes 4 and 67 both yield VKEY_BACK (0x08), so a receiver cannot tell them apart by
  // keyCode alone.
  MAP.put(  4, KeyboardCodes.VKEY_BACK       );
  MAP.put(  5, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(  6, KeyboardCodes.VKEY_UNKNOWN    );
  // Key codes 7 to 16 map in order onto VKEY_0 to VKEY_9 (0x30 to 0x39); for example key code 12
  // gives VKEY_5, 0x35.
  MAP.put(  7, KeyboardCodes.VKEY_0          );
  MAP.put(  8, KeyboardCodes.VKEY_1          );
  MAP.put(  9, KeyboardCodes.VKEY_2          );
  MAP.put( 10, KeyboardCodes.VKEY_3          );
  MAP.put( 11, KeyboardCodes.VKEY_4          );
  MAP.put( 12, KeyboardCodes.VKEY_5          );
  MAP.put( 13, KeyboardCodes.VKEY_6          );
  MAP.put( 14, KeyboardCodes.VKEY_7          );
  MAP.put( 15, KeyboardCodes.VKEY_8          );
  MAP.put( 16, KeyboardCodes.VKEY_9          );
  MAP.put( 17, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 18, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 19, KeyboardCodes.VKEY_UP         );
  MAP.put( 20, KeyboardCodes.VKEY_DOWN       );
  MAP.put( 21, KeyboardCodes.VKEY_LEFT       );
  MAP.put( 22, KeyboardCodes.VKEY_RIGHT      );
  MAP.put( 23, KeyboardCodes.VKEY_RETURN     );
  MAP.put( 24, KeyboardCodes.VKEY_VOLUME_UP  );
  MAP.put( 25, KeyboardCodes.VKEY_VOLUME_DOWN);
  MAP.put( 26, KeyboardCodes.VKEY_POWER      );
  MAP.put( 27, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 28, KeyboardCodes.VKEY_CLEAR      );
  // Key codes 29 to 54 map in order onto VKEY_A to VKEY_Z (0x41 to 0x5A); for example 40 gives
  // VKEY_L, 0x4C. Letter case is not encoded in keyCode; isShiftDown and isCapslockOn carry that
  // information.
  MAP.put( 29, KeyboardCodes.VKEY_A          );
  MAP.put( 30, KeyboardCodes.VKEY_B          );
  MAP.put( 31, KeyboardCodes.VKEY_C          );
  MAP.put( 32, KeyboardCodes.VKEY_D          );
  MAP.put( 33, KeyboardCodes.VKEY_E          );
  MAP.put( 34, KeyboardCodes.VKEY_F          );
  MAP.put( 35, KeyboardCodes.VKEY_G          );
  MAP.put( 36, KeyboardCodes.VKEY_H          );
  MAP.put( 37, KeyboardCodes.VKEY_I          );
  MAP.put( 38, KeyboardCodes.VKEY_J          );
  MAP.put( 39, KeyboardCodes.VKEY_K          );
  MAP.put( 40, KeyboardCodes.VKEY_L          );
  MAP.put( 41, KeyboardCodes.VKEY_M          );
  MAP.put( 42, KeyboardCodes.VKEY_N          );
  MAP.put( 43, KeyboardCodes.VKEY_O          );
  MAP.put( 44, KeyboardCodes.VKEY_P          );
  MAP.put( 45, KeyboardCodes.VKEY_Q          );
  MAP.put( 46, KeyboardCodes.VKEY_R          );
  MAP.put( 47, KeyboardCodes.VKEY_S          );
  MAP.put( 48, KeyboardCodes.VKEY_T          );
  MAP.put( 49, KeyboardCodes.VKEY_U          );
  MAP.put( 50, KeyboardCodes.VKEY_V          );
  MAP.put( 51, KeyboardCodes.VKEY_W          );
  MAP.put( 52, KeyboardCodes.VKEY_X          );
  MAP.put( 53, KeyboardCodes.VKEY_Y          );
  MAP.put( 54, KeyboardCodes.VKEY_Z          );
  MAP.put( 55, KeyboardCodes.VKEY_OEM_COMMA  );
  MAP.put( 56, KeyboardCodes.VKEY_OEM_PERIOD );
  // Left and right variants keep separate codes (VKEY_LMENU 0xA4, VKEY_RMENU 0xA5, and likewise
  // for shift), while the modifier flags in convertKeyEvent are set independently of this lookup.
  MAP.put( 57, KeyboardCodes.VKEY_LMENU      );
  MAP.put( 58, KeyboardCodes.VKEY_RMENU      );
  MAP.put( 59, KeyboardCodes.VKEY_LSHIFT     );
  MAP.put( 60, KeyboardCodes.VKEY_RSHIFT     );
  MAP.put( 61, KeyboardCodes.VKEY_TAB        );
  MAP.put( 62, KeyboardCodes.VKEY_SPACE      );
  MAP.put( 63, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 64, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 65, KeyboardCodes.VKEY_UNKNOWN    );
  // Second source of VKEY_RETURN after key code 23; key code 160 below is a third.
  MAP.put( 66, KeyboardCodes.VKEY_RETURN     );
  MAP.put( 67, KeyboardCodes.VKEY_BACK       );
  MAP.put( 68, KeyboardCodes.VKEY_OEM_3      );
  MAP.put( 69, KeyboardCodes.VKEY_OEM_MINUS  );
  MAP.put( 70, KeyboardCodes.VKEY_OEM_PLUS   );
  MAP.put( 71, KeyboardCodes.VKEY_OEM_4      );
  MAP.put( 72, KeyboardCodes.VKEY_OEM_6      );
  MAP.put( 73, KeyboardCodes.VKEY_OEM_5      );
  MAP.put( 74, KeyboardCodes.VKEY_OEM_1      );
  MAP.put( 75, KeyboardCodes.VKEY_OEM_7      );
  MAP.put( 76, KeyboardCodes.VKEY_OEM_2      );
  MAP.put( 77, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 78, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 79, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 80, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 81, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 82, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 83, KeyboardCodes.VKEY_UNKNOWN    );
  // Key codes 84 to 88 give browser search and the media values; for example 85 gives
  // VKEY_MEDIA_PLAY_PAUSE, 0xB3.
  MAP.put( 84, KeyboardCodes.VKEY_BROWSER_SEARCH);
  MAP.put( 85, KeyboardCodes.VKEY_MEDIA_PLAY_PAUSE);
  MAP.put( 86, KeyboardCodes.VKEY_MEDIA_STOP );
  MAP.put( 87, KeyboardCodes.VKEY_MEDIA_NEXT_TRACK);
  MAP.put( 88, KeyboardCodes.VKEY_MEDIA_PREV_TRACK);
  MAP.put( 89, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 90, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 91, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 92, KeyboardCodes.VKEY_PRIOR      );
  MAP.put( 93, KeyboardCodes.VKEY_NEXT       );
  MAP.put( 94, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 95, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 96, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 97, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 98, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put( 99, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(100, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(101, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(102, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(103, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(104, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(105, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(106, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(107, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(108, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(109, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(110, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(111, KeyboardCodes.VKEY_ESCAPE     );
  MAP.put(112, KeyboardCodes.VKEY_DELETE     );
  MAP.put(113, KeyboardCodes.VKEY_LCONTROL   );
  MAP.put(114, KeyboardCodes.VKEY_RCONTROL   );
  MAP.put(115, KeyboardCodes.VKEY_CAPITAL    );
  MAP.put(116, KeyboardCodes.VKEY_SCROLL     );
  MAP.put(117, KeyboardCodes.VKEY_LWIN       );
  MAP.put(118, KeyboardCodes.VKEY_RWIN       );
  MAP.put(119, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(120, KeyboardCodes.VKEY_ATTN       );
  MAP.put(121, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(122, KeyboardCodes.VKEY_HOME       );
  MAP.put(123, KeyboardCodes.VKEY_END        );
  MAP.put(124, KeyboardCodes.VKEY_INSERT     );
  MAP.put(125, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(126, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(127, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(128, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(129, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(130, KeyboardCodes.VKEY_UNKNOWN    );
  // Key codes 131 to 142 map in order onto VKEY_F1 to VKEY_F12 (0x70 to 0x7B).
  MAP.put(131, KeyboardCodes.VKEY_F1         );
  MAP.put(132, KeyboardCodes.VKEY_F2         );
  MAP.put(133, KeyboardCodes.VKEY_F3         );
  MAP.put(134, KeyboardCodes.VKEY_F4         );
  MAP.put(135, KeyboardCodes.VKEY_F5         );
  MAP.put(136, KeyboardCodes.VKEY_F6         );
  MAP.put(137, KeyboardCodes.VKEY_F7         );
  MAP.put(138, KeyboardCodes.VKEY_F8         );
  MAP.put(139, KeyboardCodes.VKEY_F9         );
  MAP.put(140, KeyboardCodes.VKEY_F10        );
  MAP.put(141, KeyboardCodes.VKEY_F11        );
  MAP.put(142, KeyboardCodes.VKEY_F12        );
  MAP.put(143, KeyboardCodes.VKEY_NUMLOCK    );
  // Key codes 144 to 153 map in order onto VKEY_NUMPAD0 to VKEY_NUMPAD9 (0x60 to 0x69);
  // convertKeyEvent records no num lock state alongside them.
  MAP.put(144, KeyboardCodes.VKEY_NUMPAD0    );
  MAP.put(145, KeyboardCodes.VKEY_NUMPAD1    );
  MAP.put(146, KeyboardCodes.VKEY_NUMPAD2    );
  MAP.put(147, KeyboardCodes.VKEY_NUMPAD3    );
  MAP.put(148, KeyboardCodes.VKEY_NUMPAD4    );
  MAP.put(149, KeyboardCodes.VKEY_NUMPAD5    );
  MAP.put(150, KeyboardCodes.VKEY_NUMPAD6    );
  MAP.put(151, KeyboardCodes.VKEY_NUMPAD7    );
  MAP.put(152, KeyboardCodes.VKEY_NUMPAD8    );
  MAP.put(153, KeyboardCodes.VKEY_NUMPAD9    );
  MAP.put(154, KeyboardCodes.VKEY_DIVIDE     );
  MAP.put(155, KeyboardCodes.VKEY_MULTIPLY   );
  MAP.put(156, KeyboardCodes.VKEY_SUBTRACT   );
  MAP.put(157, KeyboardCodes.VKEY_ADD        );
  MAP.put(158, KeyboardCodes.VKEY_SEPARATOR  );
  // Key codes 159, 160 and 161 reuse VKEY_OEM_COMMA, VKEY_RETURN and VKEY_OEM_PLUS, which key
  // codes 55, 23 or 66, and 70 already produce.
  MAP.put(159, KeyboardCodes.VKEY_OEM_COMMA  );
  MAP.put(160, KeyboardCodes.VKEY_RETURN     );
  MAP.put(161, KeyboardCodes.VKEY_OEM_PLUS   );
  MAP.put(162, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(163, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(164, KeyboardCodes.VKEY_VOLUME_MUTE);
  MAP.put(165, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(166, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(167, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(168, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(169, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(170, KeyboardCodes.VKEY_UNKNOWN    );
  // Duplicate target: key code 117 also yields VKEY_LWIN (0x5B).
  MAP.put(171, KeyboardCodes.VKEY_LWIN       );
  MAP.put(172, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(173, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(174, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(175, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(176, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(177, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(178, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(179, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(180, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(181, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(182, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(183, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(184, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(185, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(186, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(187, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(188, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(189, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(190, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(191, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(192, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(193, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(194, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(195, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(196, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(197, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(198, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(199, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(200, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(201, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(202, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(203, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(204, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(205, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(206, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(207, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(208, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(209, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(210, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(211, KeyboardCodes.VKEY_DBE_DBCSCHAR);
  MAP.put(212, KeyboardCodes.VKEY_DBE_SBCSCHAR);
  MAP.put(213, KeyboardCodes.VKEY_NONCONVERT );
  MAP.put(214, KeyboardCodes.VKEY_CONVERT    );
  MAP.put(215, KeyboardCodes.VKEY_UNKNOWN    );
  // Duplicate target: key code 73 also yields VKEY_OEM_5 (0xDC).
  MAP.put(216, KeyboardCodes.VKEY_OEM_5      );
  MAP.put(217, KeyboardCodes.VKEY_OEM_102    );
  MAP.put(218, KeyboardCodes.VKEY_KANA       );
  MAP.put(219, KeyboardCodes.VKEY_ASSISTANT  );
  MAP.put(220, KeyboardCodes.VKEY_BRIGHTNESS_DOWN);
  MAP.put(221, KeyboardCodes.VKEY_BRIGHTNESS_UP);
  MAP.put(222, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(223, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(224, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(225, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(226, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(227, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(228, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(229, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(230, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(231, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(232, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(233, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(234, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(235, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(236, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(237, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(238, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(239, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(240, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(241, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(242, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(243, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(244, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(245, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(246, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(247, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(248, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(249, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(250, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(251, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(252, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(253, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(254, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(255, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(256, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(257, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(258, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(259, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(260, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(261, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(262, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(263, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(264, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(265, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(266, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(267, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(268, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(269, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(270, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(271, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(272, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(273, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(274, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(275, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(276, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(277, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(278, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(279, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(280, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(281, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(282, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(283, KeyboardCodes.VKEY_UNKNOWN    );
  MAP.put(284, KeyboardCodes.VKEY_UNKNOWN    );
  // Highest key code in the table; any larger code, or a negative one, finds no entry and converts
  // to 0.
  MAP.put(285, KeyboardCodes.VKEY_BROWSER_REFRESH);
    }
    /**
     * Builds a new KeyEventData on every call, so callers never share a result object. The event
     * must be non-null because it is dereferenced immediately, and every field is filled from the
     * event alone, with keyCode taken from MAP.
     */
    public static KeyEventData convertKeyEvent(KeyEvent event) {
        KeyEventData data = new KeyEventData();
        // Only ACTION_DOWN counts as pressed; ACTION_UP and any other action give false. A held
        // key therefore arrives as a series of pressed events that differ only in isRepeat.
        data.pressed = (event.getAction()==KeyEvent.ACTION_DOWN);
        data.isShiftDown = event.isShiftPressed();
        data.isControlDown = event.isCtrlPressed();
        data.isAltDown = event.isAltPressed();
        // AltGr is read from the right-Alt meta bit alone. With right Alt held, both isAltDown and
        // isAltGrDown are true, for example META_ALT_ON | META_ALT_RIGHT_ON masked with
        // META_ALT_RIGHT_ON is nonzero. Left Alt alone sets only isAltDown.
        data.isAltGrDown = (event.getMetaState() & KeyEvent.META_ALT_RIGHT_ON) != 0;
        data.isCapslockOn = event.isCapsLockOn();
        // The raw hardware scan code is passed through unchanged and independently of the keyCode
        // lookup, so it stays available even when keyCode ends up 0.
        data.scanCode = event.getScanCode();
        // The first down event of a press has repeat count 0 and so is not a repeat; auto-repeated
        // downs have counts 1, 2 and so on, all reported as true.
        data.isRepeat = event.getRepeatCount() > 0;

        // 0 equals KeyboardCodes.VKEY_UNKNOWN and stays the result for any key code the table
        // lacks.
        data.keyCode = 0;
        // Checking containsKey before get matters: get returns null for an absent key, and
        // unboxing that null into the int field would throw a NullPointerException.
        if(MAP.containsKey(event.getKeyCode())){
            data.keyCode = MAP.get(event.getKeyCode());
        }

        return data;
    }
}
