/*
 * Stand-in for the desktop of the remote computer behind an RDP or VNC session: it receives the
 * user's input that the native engine stand-ins (stubs/native/wyse/rdp.c, stubs/native/vnc/vnc.c)
 * would send to the server, and keeps it in the order it came.
 *
 * Entry point, called by the native stand-ins while a session is connected:
 *
 *   static void input(String event)
 *       one event as text, with the values the app handed its natives:
 *       "rdp touch <action> <x> <y> <swap>"   RdpSessionActivity.processTouch (action 0 down, 1 up,
 *                                             2 move, 3 secondary click, 4 scroll)
 *       "rdp scancode <action> <code>"        RdpSessionActivity.processScancode (0 down, 1 up)
 *       "rdp unicode <action> <code>"         RdpSessionActivity.processUnicode (0 down, 1 up)
 *       "vnc pointer <buttons> <x> <y>"       VncWrapper.processTouch (button mask)
 *       "vnc key <keysym> <state>"            VncWrapper.sendKeyEvent (1 down, 0 up)
 *
 * received() gives what came so far.
 */
package stubs.desktop;

import java.util.ArrayList;
import java.util.List;

public final class RemoteDesktop {

    private static final List<String> EVENTS = new ArrayList<String>();

    private RemoteDesktop() {
    }

    static synchronized void input(String event) {
        EVENTS.add(event);
    }

    public static synchronized List<String> received() {
        return new ArrayList<String>(EVENTS);
    }
}
