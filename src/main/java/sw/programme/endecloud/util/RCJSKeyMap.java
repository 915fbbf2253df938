/*
 * Translates browser key codes into Android KeyEvent codes through one static lookup table, filled
 * when the class is initialised. Several browser codes share a target, so the table cannot be
 * reversed, and codes with no entry give null from get.
 */
package sw.programme.endecloud.util;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

public class RCJSKeyMap {

    // JavaScript key code -> Android key code
    public static final Map<Integer, Integer> jsAndroidKeyCodeMap = new HashMap<>();

    static {
        // Alphabetical keys (JS 'A'..'Z')
        for (int i = 65; i<=90; i++) {
            // This relies on Android's letter codes being consecutive: JS 67 ('C') gives KEYCODE_A
            // + 2, which is KEYCODE_C.
            jsAndroidKeyCodeMap.put(i, KeyEvent.KEYCODE_A + (i - 65));
        }

        // Number keys (JS '0'..'9')
        for (int i = 48; i<=57; i++) {
            // Android's digit codes are consecutive too, so JS 53 ('5') gives KEYCODE_0 + 5.
            jsAndroidKeyCodeMap.put(i, KeyEvent.KEYCODE_0 + (i - 48));
        }

        // Symbol keys (JS numpad divide, multiply, subtract, add, decimal)
        jsAndroidKeyCodeMap.put(111, KeyEvent.KEYCODE_SLASH);
        jsAndroidKeyCodeMap.put(106, KeyEvent.KEYCODE_STAR);
        jsAndroidKeyCodeMap.put(109, KeyEvent.KEYCODE_MINUS);
        jsAndroidKeyCodeMap.put(107, KeyEvent.KEYCODE_PLUS);
        // JS 110 and 190 both map to KEYCODE_PERIOD, just as 109 and 189 both map to KEYCODE_MINUS
        // and 111 and 191 both map to KEYCODE_SLASH.
        jsAndroidKeyCodeMap.put(110, KeyEvent.KEYCODE_PERIOD);

        // Numpad keys (JS numpad 0..9), mapped to the regular number keys
        for (int i = 96; i<=105; i++) {
            // JS 101 (numpad 5) gives KEYCODE_0 + 5, the same code as JS 53, so the two cannot be
            // told apart after translation.
            jsAndroidKeyCodeMap.put(i, KeyEvent.KEYCODE_0 + (i - 96));
        }

        // Direction keys
        jsAndroidKeyCodeMap.put(37, KeyEvent.KEYCODE_DPAD_LEFT);
        jsAndroidKeyCodeMap.put(39, KeyEvent.KEYCODE_DPAD_RIGHT);
        jsAndroidKeyCodeMap.put(38, KeyEvent.KEYCODE_DPAD_UP);
        jsAndroidKeyCodeMap.put(40, KeyEvent.KEYCODE_DPAD_DOWN);

        // Navigation keys (JS home, end, insert, delete, page up, page down)
        jsAndroidKeyCodeMap.put(36, KeyEvent.KEYCODE_MOVE_HOME);
        jsAndroidKeyCodeMap.put(35, KeyEvent.KEYCODE_MOVE_END);
        jsAndroidKeyCodeMap.put(45, KeyEvent.KEYCODE_INSERT);
        // JS 46 becomes KEYCODE_FORWARD_DEL, while JS 8 below becomes KEYCODE_DEL, which is
        // Android's backspace.
        jsAndroidKeyCodeMap.put(46, KeyEvent.KEYCODE_FORWARD_DEL);
        jsAndroidKeyCodeMap.put(33, KeyEvent.KEYCODE_PAGE_UP);
        jsAndroidKeyCodeMap.put(34, KeyEvent.KEYCODE_PAGE_DOWN);

        // Additional symbol keys
        jsAndroidKeyCodeMap.put(188, KeyEvent.KEYCODE_COMMA);
        jsAndroidKeyCodeMap.put(190, KeyEvent.KEYCODE_PERIOD);
        jsAndroidKeyCodeMap.put(189, KeyEvent.KEYCODE_MINUS);
        jsAndroidKeyCodeMap.put(187, KeyEvent.KEYCODE_EQUALS);
        jsAndroidKeyCodeMap.put(191, KeyEvent.KEYCODE_SLASH);
        jsAndroidKeyCodeMap.put(192, KeyEvent.KEYCODE_GRAVE);
        jsAndroidKeyCodeMap.put(219, KeyEvent.KEYCODE_LEFT_BRACKET);
        jsAndroidKeyCodeMap.put(221, KeyEvent.KEYCODE_RIGHT_BRACKET);
        jsAndroidKeyCodeMap.put(220, KeyEvent.KEYCODE_BACKSLASH);
        jsAndroidKeyCodeMap.put(186, KeyEvent.KEYCODE_SEMICOLON);
        jsAndroidKeyCodeMap.put(222, KeyEvent.KEYCODE_APOSTROPHE);

        jsAndroidKeyCodeMap.put(32, KeyEvent.KEYCODE_SPACE);
        jsAndroidKeyCodeMap.put(8, KeyEvent.KEYCODE_DEL);
        jsAndroidKeyCodeMap.put(13, KeyEvent.KEYCODE_ENTER);
        jsAndroidKeyCodeMap.put(27, KeyEvent.KEYCODE_ESCAPE);
    }

    private RCJSKeyMap() {}
}
