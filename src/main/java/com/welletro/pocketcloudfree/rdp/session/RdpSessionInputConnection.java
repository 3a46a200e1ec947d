package com.welletro.pocketcloudfree.rdp.session;

import android.view.View;

import com.welletro.pocketcloudfree.keyboard.Scancodes;
import com.welletro.pocketcloudfree.session.AbstractSessionActivity;
import com.welletro.pocketcloudfree.session.SessionInputConnection;

/**
 * InputConnection for the RDP Session Activity
 */
public class RdpSessionInputConnection extends SessionInputConnection implements Scancodes {

    /**
     * Constructor
     *
     * @param activity Session activity
     * @param targetView View to use
     * @param fullEditor Flag to use
     */
    public RdpSessionInputConnection(AbstractSessionActivity activity, View targetView, boolean fullEditor) {
        super(activity, targetView, fullEditor);
    }

    /**
     * Deletion is sent to the remote session as a backspace keystroke rather than as a local text
     * edit. Sending only the down event would leave the key pressed remotely.
     */
    @Override
    public void deleteChar() {
        // Key down, then key up
        activity.handleScancode(0, SessionKeyMap.BACKSPACE.getScanCode());
        activity.handleScancode(1, SessionKeyMap.BACKSPACE.getScanCode());
    }

}
