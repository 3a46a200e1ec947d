/*
 * Reads modifier state from Android meta-state bit fields. The class extends MetaKeyKeyListener so
 * its switch can use inherited constants such as META_CAP_LOCKED alongside its own flag values.
 * getMetaStateString names one exact value for logging, while shift, alt and ctrl test bit masks.
 * KeyboardUtils uses shift and alt to filter key events and to choose letter case.
 */
package com.welletro.pocketcloudfree.keyboard;

import android.text.method.MetaKeyKeyListener;

import com.welletro.pocketcloudfree.helper.LogWrapper;

public class MetaSupport extends MetaKeyKeyListener
{
    public static final int META_SHIFT_ON               = 0x0001;
    public static final int META_ALT_ON                 = 0x0002;
    public static final int META_SYM_ON                 = 0x0004;

    public static final int META_CTRL_ON                = 0x1000;
    public static final int META_CTRL_LEFT_ON           = 0x2000;
    public static final int META_CTRL_RIGHT_ON          = 0x4000;

    public static final int META_SELECTING              = 0x00010000;

    private static final int LOCKED_SHIFT               = 8;
    private static final int USED_SHIFT                 = 24;
    private static final int PRESSED_SHIFT              = 32;
    private static final int RELEASED_SHIFT             = 40;

    private static final int META_SHIFT_MASK            = 0x00C1;
    /**
     * Only exact single values match. A combined state such as shift plus alt (3) falls to the
     * default, logs a warning and returns UNKNOWN_META_STATE.
     */
    public static String getMetaStateString(int metaStateBits)
    {
        String returnString = "";

        switch( metaStateBits )
        {
            case 0:
                returnString = "NO_META_STATE_DEFINED";
                break;
            case META_SHIFT_ON:
                returnString = "META_SHIFT_ON";
                break;
            case META_ALT_ON:
                returnString = "META_ALT_ON";
                break;
            case META_SYM_ON:
                returnString = "META_SYM_ON";
                break;
            case LOCKED_SHIFT:
                returnString = "LOCKED_SHIFT";
                break;
            case PRESSED_SHIFT:
                returnString = "PRESSED_SHIFT";
                break;
            case RELEASED_SHIFT:
                returnString = "RELEASED_SHIFT";
                break;
            case USED_SHIFT:
                returnString = "USED_SHIFT";
                break;
            case META_SHIFT_MASK:
                returnString = "META_SHIFT_MASK";
                break;
            case META_CAP_LOCKED:
                returnString = "META_CAP_LOCKED";
                break;
            case META_ALT_LOCKED:
                returnString = "META_ALT_LOCKED";
                break;
            case META_SYM_LOCKED:
                returnString = "META_SYM_LOCKED";
                break;
            case META_SELECTING:
                returnString = "META_SELECTING";
                break;
            default:
                LogWrapper.w("Couldn't figure out the meta state: " + metaStateBits);
                returnString = "UNKNOWN_META_STATE";
                break;
        }

        return returnString;
    }

    /**
     * ms 0x000001 gives true, but 0x100001 also has the inverting bit set, so the XOR turns the
     * result into false.
     */
    public static boolean shift(int ms)
    {
        boolean bReturn = (ms & META_SHIFT_MASK) != 0;
        // caps lock inverts the shift state
        bReturn ^= (ms & 0x100000) != 0;
        LogWrapper.v("MetaSupport shift - ms=" + String.format("0x%06x", ms) + "; bReturn=" + bReturn);
        return bReturn;
    }

    public static boolean alt(int ms)
    {
        // alt, left alt and right alt
        return ((ms & 0x32) != 0);
    }

    /**
     * True if any of the three ctrl bits is set.
     */
    public static boolean ctrl(int ms)
    {
        return ((ms & (META_CTRL_ON  | META_CTRL_LEFT_ON | META_CTRL_RIGHT_ON)) != 0);
    }
}
