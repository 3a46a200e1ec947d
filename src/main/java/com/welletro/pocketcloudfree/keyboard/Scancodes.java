/*
 * Holds the key tables for a remote session: each SessionKeyMap entry ties a display name to a PC
 * scancode, an Android keycode and a keycode label string. The static lookups walk
 * SessionKeyMap.values() in declaration order and stop at the first match, so entry order decides
 * which entry wins when values repeat. Converting to X11 keysyms always goes through a scancode,
 * which KeyboardUtils turns into the keysym. SCROLL_WHEEL_KEYCODES separately sorts a keycode into
 * up, down or NOP by comparing it with the DPAD up and down keycodes.
 */
package com.welletro.pocketcloudfree.keyboard;

import android.view.KeyEvent;

import com.welletro.pocketcloudfree.helper.LogWrapper;

/**
 * Keyboard scancode mappings.
 *
 * References:
 * @see android.view.KeyEvent Android keyboard mappings.
 */
public interface Scancodes {

    int   KEY_FUNCTION_KEYS      = -99;

    /**
     * Android keyboard codes translations.
     *
     * References:
     * @see android.view.KeyEvent
     */
    int   __KEYCODE_PAUSE        = 121;
    /**
     * Raw Android keycode numbers that SessionKeyMap entries put in their keyCode slot; they are
     * compared directly with incoming keycodes, so each must equal the value Android reports for
     * that key.
     */
    int   __KEYCODE_PAGE_UP      = 92;
    int   __KEYCODE_PAGE_DOWN    = 93;
    int   __KEYCODE_MOVE_HOME    = 122;
    int   __KEYCODE_MOVE_END     = 123;
    int   __KEYCODE_INSERT       = 124;
    int   __KEYCODE_CAPS_LOCK    = 115;
    int   __KEYCODE_CTRL_LEFT    = 113;
    int   __KEYCODE_CTRL_RIGHT   = 114;
    int   __KEYCODE_F1           = 131;
    int   __KEYCODE_F2           = 132;
    int   __KEYCODE_F3           = 133;
    int   __KEYCODE_F4           = 134;
    int   __KEYCODE_F5           = 135;
    int   __KEYCODE_F6           = 136;
    int   __KEYCODE_F7           = 137;
    int   __KEYCODE_F8           = 138;
    int   __KEYCODE_F9           = 139;
    int   __KEYCODE_F10          = 140;
    int   __KEYCODE_F11          = 141;
    int   __KEYCODE_F12          = 142;
    int   __KEYCODE_SCROLL_LOCK  = 116;
    int   __KEYCODE_SYSRQ        = 120;
    int   __KEYCODE_NUM_LOCK     = 143;

    /**
     * Most common keyboard scancodes.
     */
    int   SC_ESC                 = 1;
    /**
     * Scancodes stored in SessionKeyMap and handed to KeyboardUtils for keysym conversion;
     * SC_CTRLR (57373) and SC_ALTR (57400) are the only values above 255, so code that packs
     * scancodes into one byte cannot carry them.
     */
    int   SC_TAB                 = 15;
    int   SC_ENTER               = 28;
    int   SC_BACKSPACE           = 14;
    int   SC_SPACE               = 57;
    int   SC_CAPSLOCK            = 58;
    int   SC_SHIFTL              = 42;
    int   SC_SHIFTR              = 54;
    int   SC_CTRLL               = 29;
    int   SC_CTRLR               = 57373;
    int   SC_ALTL                = 56;
    int   SC_ALTR                = 57400;
    int   SC_VOLU                = 233;  /* volume up */
    int   SC_VOLD                = 234;  /* volume down */
    int   SC_UP                  = 72;  /* up arrow key */
    int   SC_RIGHT               = 77;  /* right arrow key */
    int   SC_DOWN                = 80;  /* down arrow key */
    int   SC_LEFT                = 75;  /* left arrow key */
    int   SC_INSERT              = 82;  /* insert key */
    int   SC_HOME                = 71;  /* home */
    int   SC_PGUP                = 73;  /* page up */
    int   SC_PGDN                = 81;  /* page down */
    int   SC_DELETE              = 83;
    int   SC_END                 = 79;
    int   SC_F1                  = 59;
    int   SC_F2                  = 60;
    int   SC_F3                  = 61;
    int   SC_F4                  = 62;
    int   SC_F5                  = 63;
    int   SC_F6                  = 64;
    int   SC_F7                  = 65;
    int   SC_F8                  = 66;
    int   SC_F9                  = 67;
    int   SC_F10                 = 68;
    int   SC_F11                 = 87;
    int   SC_F12                 = 88;
    int   SC_PRINT_SCRN          = 99;
    int   SC_SCROLL_LOCK         = 70;
    int   SC_PAUSE               = 119;
    int   SC_NUM_LOCK            = 69;
    int   SCANCODE_CLEAR         = 76;
    /**
     * Alias with the same value (76) as SCANCODE_CLEAR; the CLR entry uses this name.
     */
    int   SC_CLEAR               = SCANCODE_CLEAR;
    int   SC_COMMAND             = 157;
    int   SC_WINLOGO             = 125;

    /**
     * Returned by keyCodeToKeySym when no entry's keycode matches; getX11KeySym also starts from
     * this value.
     */
    int   X11_KEYSYM_UNKNOWN     = 0;

    /**
     * Maps session keys to scancodes, Android keycodes and X11 keysyms.
     */
    enum SessionKeyMap implements ScanCode, AndroidKeyEvent {
        /**
         * Entry order matters: keyCodeToKeySym returns the first entry whose keycode matches, and
         * DELETE is the first entry with keycode 0, ahead of COMMAND and WINLOGO.
         */
        VOUME_UP("Volume Up", SC_VOLU, KeyEvent.KEYCODE_VOLUME_UP, "KEYCODE_VOLUME_UP"),
        VOLUME_DOWN("Volume Down", SC_VOLD, KeyEvent.KEYCODE_VOLUME_DOWN, "KEYCODE_VOLUME_DOWN"),
        SPACE("Space", SC_SPACE, KeyEvent.KEYCODE_SPACE, "KEYCODE_SPACE"),
        BACKSPACE("Backspace", SC_BACKSPACE, KeyEvent.KEYCODE_DEL, "KEYCODE_DEL"),
        /**
         * Keycode 0 means keyCodeToScanCode can never return this entry, since that lookup skips
         * keycode 0; getX11KeySym on DELETE falls through to the scancode path with 83.
         */
        DELETE("Delete", SC_DELETE, 0, "KEYCODE_UNKONWN <delete>"),
        ENTER("Enter", SC_ENTER, KeyEvent.KEYCODE_ENTER, "KEYCODE_ENTER"),
        TAB("Tab", SC_TAB, KeyEvent.KEYCODE_TAB, "KEYCODE_TAB"),
        /**
         * Modifiers.
         */
        CAPSLOCK("Capslock", SC_CAPSLOCK, __KEYCODE_CAPS_LOCK, "KEYCODE_CAPS_LOCK"),
        SHIFTL("Left shift", SC_SHIFTL, KeyEvent.KEYCODE_SHIFT_LEFT, "KEYCODE_SHIFT_LEFT"),
        SHIFTR("Right shift", SC_SHIFTR, KeyEvent.KEYCODE_SHIFT_RIGHT, "KEYCODE_SHIFT_RIGHT"),
        ALTL("Left alt", SC_ALTL, KeyEvent.KEYCODE_ALT_LEFT, "KEYCODE_ALT_LEFT"),
        ALTR("Right alt", SC_ALTR, KeyEvent.KEYCODE_ALT_RIGHT, "KEYCODE_ALT_RIGHT"),
        /**
         * Uses the raw value 113 here; getFunctionKey's KEYCODE_CTRL_LEFT case catches this same
         * keycode before any table lookup.
         */
        CTRLL("Left ctrl", SC_CTRLL, __KEYCODE_CTRL_LEFT, "KEYCODE_CTRL_LEFT"),
        CTRLR("Right ctrl", SC_CTRLR, __KEYCODE_CTRL_RIGHT, "KEYCODE_CTRL_RIGHT"),
        /**
         * Navigation keys.
         */
        PAGE_UP("Page up", SC_PGUP, __KEYCODE_PAGE_UP, "KEYCODE_PAGE_UP"),
        PAGE_DOWN("Page down", SC_PGDN, __KEYCODE_PAGE_DOWN, "KEYCODE_PAGE_DOWN"),
        HOME("Home", SC_HOME, __KEYCODE_MOVE_HOME, "KEYCODE_HOME"),
        END("End", SC_END, __KEYCODE_MOVE_END, "KEYCODE_UNKONWN <end>"),
        INSERT("Insert", SC_INSERT, __KEYCODE_INSERT, "KEYCODE_INSERT"),
        /**
         * Function keys.
         */
        ESC("Escape", SC_ESC, KeyEvent.KEYCODE_ESCAPE, "KEYCODE_ESCAPE"),
        F1("F1", SC_F1, __KEYCODE_F1, "KEYCODE_F1"),
        F2("F2", SC_F2, __KEYCODE_F2, "KEYCODE_F2"),
        F3("F3", SC_F3, __KEYCODE_F3, "KEYCODE_F3"),
        F4("F4", SC_F4, __KEYCODE_F4, "KEYCODE_F4"),
        F5("F5", SC_F5, __KEYCODE_F5, "KEYCODE_F5"),
        F6("F6", SC_F6, __KEYCODE_F6, "KEYCODE_F6"),
        F7("F7", SC_F7, __KEYCODE_F7, "KEYCODE_F7"),
        F8("F8", SC_F8, __KEYCODE_F8, "KEYCODE_F8"),
        F9("F9", SC_F9, __KEYCODE_F9, "KEYCODE_F9"),
        F10("F10", SC_F10, __KEYCODE_F10, "KEYCODE_F10"),
        F11("F11", SC_F11, __KEYCODE_F11, "KEYCODE_F11"),
        F12("F12", SC_F12, __KEYCODE_F12, "KEYCODE_F12"),
        PRINT_SCREEN("Print Screen", SC_PRINT_SCRN, __KEYCODE_SYSRQ, "KEYCODE_SYSQ (print-screen)"),
        SCROLL_LOCK("Scroll lock", SC_SCROLL_LOCK, __KEYCODE_SCROLL_LOCK, "KEYCODE_SCROLL_LOCK"),
        PAUSE("Pause", SC_PAUSE, __KEYCODE_PAUSE, "KEYCODE_BREAK (pause)"),
        NUM_LOCK("Num lock", SC_NUM_LOCK, __KEYCODE_NUM_LOCK, "KEYCODE_NUM_LOCK"),
        /**
         * Special keys.
         */
        COMMAND("Mac command", SC_COMMAND, 0, "KEYCODE_UNKNOWN <mac command>"),
        WINLOGO("Windows-left", SC_WINLOGO, 0, "KEYCODE_UNKNOWN <win left>"),
        /**
         * Arrow keys.
         */
        UP("Up arrow", SC_UP, KeyEvent.KEYCODE_DPAD_UP, "KEYCODE_DPAD_UP"),
        DOWN("Down arrow", SC_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, "KEYCODE_DPAD_DOWN"),
        LEFT("Left arrow", SC_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, "KEYCODE_DPAD_LEFT"),
        RIGHT("Right arrow", SC_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, "KEYCODE_DPAD_RIGHT"),
        CLR("Clear", SC_CLEAR, KeyEvent.KEYCODE_CLEAR, "KEYCODE_CLEAR");

        /**
         * Set once by the constructor and only read afterwards through the getters.
         */
        private int scanCode;
        private int keyCode;
        private String name;
        private String keyCodeName;

        /**
         * The display name arrives as keyName and is stored in name, which getName returns.
         */
        SessionKeyMap(String keyName, int scanCode, int keyCode, String keyCodeName) {
            this.scanCode = scanCode;
            this.keyCode = keyCode;
            this.name = keyName;
            this.keyCodeName = keyCodeName;
        }

        @Override
        public int getScanCode() {
            return scanCode;
        }

        @Override
        public int getKeyCode() {
            return keyCode;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String keyCodeName() {
            return keyCodeName;
        }

        /**
         * Prefers the keycode: F1 has keycode 131, so keyCodeToKeySym(131) finds F1 and converts
         * scancode 59. COMMAND has keycode 0, so it goes straight to scanCodeToKeySym(157). Every
         * listed entry has a positive scancode, so none of them reaches the warning branch, which
         * would return 0.
         */
        public int getX11KeySym() {
            int sym = 0;
            if (getKeyCode() > 0) {
                sym = keyCodeToKeySym(getKeyCode());
            } else if (getScanCode() > 0){
                sym = scanCodeToKeySym(getScanCode());
            } else {
                LogWrapper.w("No keysym mapping exists.");
            }
            return sym;
        }

        /**
         * Linear scan over all entries; a keyCode of 0 never matches, even though DELETE, COMMAND
         * and WINLOGO store 0. KEYCODE_ENTER returns 28; a keycode with no entry returns 0 and
         * logs that no mapping exists.
         */
        public static int keyCodeToScanCode(int keyCode) {
            int code = 0;
            for (SessionKeyMap map : SessionKeyMap.values()) {
                if (map.getKeyCode() == keyCode && keyCode != 0) {
                    LogWrapper.v("Got scancode for " + map.getName());
                    code = map.getScanCode();
                    break;
                }
            }
            if (code == 0) {
                LogWrapper.v("Scancodes keyCodeToScanCode - No scancode " +
                        "mapped to keycode " + keyCode);
            }
            return code;
        }

        /**
         * Unlike keyCodeToScanCode, there is no zero guard here, so keyCode 0 matches DELETE and
         * yields the keysym for scancode 83. On a match the keycode is first turned into that
         * entry's scancode, then KeyboardUtils converts the scancode.
         */
        public static int keyCodeToKeySym(int keyCode) {
            int result = X11_KEYSYM_UNKNOWN;
            for (SessionKeyMap map : SessionKeyMap.values()) {
                if (map.getKeyCode() == keyCode) {
                    int sc = map.getScanCode();
                    result = KeyboardUtils.scanCodeToX11KeySym(sc);
                    break;
                }
            }
            return result;
        }

        /**
         * Passes the scancode straight to KeyboardUtils' Mac table without consulting
         * SessionKeyMap.
         */
        public static int scanCodeToKeySymForMac(int scanCode) {
            return KeyboardUtils.scanCodeToX11KeySymForMac(scanCode);
        }

        /**
         * Direct scancode-to-keysym conversion; getX11KeySym uses it for entries whose keycode is
         * not positive.
         */
        public static int scanCodeToKeySym(int scanCode) {
            return KeyboardUtils.scanCodeToX11KeySym(scanCode);
        }

        /**
        * @param keycode
        * @return -1 for modifier keys; the mapped scancode (0 if none) otherwise.
        */
        public static int getFunctionKey(final int keycode) {
            LogWrapper.v("Scancodes getFunctionKey in - keycode=" + keycode);
            int result;
            // The six shift, alt and ctrl keycodes return -1 before any table lookup, so the
            // SHIFTL, ALTL and CTRLL entries are never returned from here. Every other keycode
            // goes to keyCodeToScanCode, for example KEYCODE_TAB gives 15 and an unmapped code
            // gives 0.
            switch (keycode) {
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                result = -1;
                break;

            default:
                 result = keyCodeToScanCode(keycode);
                 break;
            }
            return result;
        }
    }

    /**
     * Defines an interface for an Android Keycode unwrapper.
     */
    interface AndroidKeyEvent {
        /**
         * @return KeyEvent keycodes.
         */
        int getKeyCode();

        /**
         * @return Android defined constant key identifiers.
         */
        String keyCodeName();
    }

    /**
     * Defines an interface for a scancode enum wrapper.
     */
    interface ScanCode {
        /**
         * @return raw scancode.
         */
        int getScanCode();

        /**
         * @return scancode name.
         */
        String getName();
    }

    /*
     * Helper/processor for scroll wheel events.
     */
    enum SCROLL_WHEEL_KEYCODES {
        /**
         * NOP stores KEYCODE_UNKNOWN; getDirectionFor also falls back to NOP for any code that is
         * neither DPAD up nor DPAD down.
         */
        UP(KeyEvent.KEYCODE_DPAD_UP),
        DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
        NOP(KeyEvent.KEYCODE_UNKNOWN);

        /**
         * Holds the Android keycode that identifies this direction; getDirectionFor compares
         * incoming codes against it.
         */
        private int direction;

        SCROLL_WHEEL_KEYCODES(int d) {
            direction = d;
        }

        /**
         * Identify a key code as up/down scroll wheel event.
         * @param code to decode
         * @return an enum representation of the keycode
         */
        public static SCROLL_WHEEL_KEYCODES getDirectionFor(int code) {
            // Starts from NOP and scans every constant, including NOP itself, so KEYCODE_DPAD_UP
            // gives UP, KEYCODE_DPAD_DOWN gives DOWN, and any other code, such as KEYCODE_ENTER,
            // gives NOP.
            SCROLL_WHEEL_KEYCODES result = NOP;
            for (SCROLL_WHEEL_KEYCODES kc : values()) {
                if (kc.getDirection() == code) {
                    result = kc;
                    break;
                }
            }
            return result;
        }

        /**
         * @return direction of scroll wheel event (embedded in keycode)
         */
        private int getDirection() {
            return direction;
        }
    }
}
