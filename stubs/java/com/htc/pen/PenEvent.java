// Stand-in for com.htc.pen.PenEvent of the HTC pen SDK, as on a device without a pen: no
// motion event is a pen event.
package com.htc.pen;

import android.view.MotionEvent;

public class PenEvent {
    /** No pen action (the pen actions are 30 down, 31 up, 32 move). */
    private static final int PEN_ACTION_NONE = 0;
    /** No pen button pressed. */
    private static final int PEN_BUTTON_NONE = 40;

    public static boolean isPenEvent(MotionEvent event) {
        return false;
    }

    public static int PenAction(MotionEvent event) {
        return PEN_ACTION_NONE;
    }

    public static int PenButton(MotionEvent event) {
        return PEN_BUTTON_NONE;
    }
}
