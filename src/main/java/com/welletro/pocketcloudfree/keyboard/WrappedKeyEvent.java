package com.welletro.pocketcloudfree.keyboard;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.KeyEvent;

import com.welletro.pocketcloudfree.VncSessionActivity;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.session.AbstractSessionActivity;

/**
 * Retains state and helps redirect key events.
 *
 * XXX: Due to modifier key changes, we don't want to
 * rely on the base KeyEvent's modifier as the source
 * of truth. Instead we reference the KeyboardManager's
 * state, when generating virtual modifier combination
 * events.
*/
public class WrappedKeyEvent extends KeyEvent implements Scancodes {

    @SuppressWarnings("unused")
    private static final String TAG = "WrappedKeyEvent";

    /**
     * Modifier flags.
     */
    public static final int flagAllOff = 0;
    /**
     * Each flag is a distinct bit, so they can be ORed into mod. For example, l_shift | r_alt = 1
     * | 16 = 17.
     */
    public static final int l_alt = 2;
    public static final int l_control = 4;
    public static final int l_shift = 1;
    public static final int r_alt = 16;
    public static final int r_control = 32;
    public static final int r_shift = 8;

    /**
     * Static so that the meta state captured by a DOWN event is still visible when a separate UP
     * event object runs. Events must therefore be executed one at a time.
     */
    private static int metaState = 0;

    /**
     * Set only while execute() runs and cleared before it returns. Outside that window the helpers
     * that read it see no keyboard manager and report the command and Win keys as off.
     */
    private KeyboardManager kbm = null;

    private int mod = 0;

    public WrappedKeyEvent(int action, int code) {
        super(action, code);
    }

    public WrappedKeyEvent(KeyEvent event) {
        super(event);
    }

    /**
     * Carries over only down time, event time, action, key code and repeat count. The meta state
     * is replaced by the given value.
     */
    public WrappedKeyEvent(KeyEvent event, int meta) {
        super(event.getDownTime(), event.getEventTime(),
                event.getAction(), event.getKeyCode(),
                event.getRepeatCount(), meta);
    }

    /**
     * This KeyEvent constructor builds an ACTION_MULTIPLE event with KEYCODE_UNKNOWN. execute()
     * therefore plays it back from getCharacters() through executeMultiKeyEvent.
     */
    public WrappedKeyEvent(String chars) {
        super(System.currentTimeMillis(), chars, -1, 0);
    }

    /**
     * isCtrlPressed() exists only from API 11 (Honeycomb). Calls to it are guarded by this check.
     */
    private boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Executes the wrapped KeyEvent.
     * Note if no relevant modifier is pressed, we play back any
     * level of event (down, up, multi).
     *
     * @param activity context to use when interacting with interface
     * @return true on success; false otherwise.
     */
    public boolean execute(AbstractSessionActivity activity) {
        LogWrapper.v("WrappedKeyEvent execute - in");
        boolean result = false;
        final boolean isVNC = activity instanceof VncSessionActivity;
        final int uc = KeyboardUtils.keyEventToUnicode(this);
        final int sc = KeyboardUtils.keyEventToScancode(this);
        // Modifiers are sent only when the event maps to a scan code. Unicode-only keys go out
        // without modifier scan codes.
        boolean scEnabled = sc != 0 ? true : false;
        kbm = activity.keyboardManager;
        if (getAction() == KeyEvent.ACTION_DOWN) {
            /**
             * KEY DOWN EVENT
             */
            metaState = getMetaState();
            // Modifiers go down before the key so the remote side sees the combination held. The
            // UP branch releases them only after the key.
            doModifiers(uc, scEnabled, activity, KeyEvent.ACTION_DOWN);
            if (isVNC) {
                result = executeVNCHelper(activity, uc, sc);
            } else {
                result = executeRDPHelper(activity, sc);
            }
        } else if (getAction() == KeyEvent.ACTION_UP) {
            /*
             * KEY UP EVENT
             */
            if (isVNC) {
                result = executeVNCHelper(activity, uc, sc);
            } else {
                result = executeRDPHelper(activity, sc);
            }
            // Key up first, then modifiers, mirroring the press order.
            doModifiers(uc, scEnabled, activity, KeyEvent.ACTION_UP);
            // metaState still holds what the last DOWN captured. Modifiers recorded there but no
            // longer pressed in this UP event get an explicit release.
            if (metaState > 0) {
                releaseMetaState(activity);
            }
        } else if (getAction() == KeyEvent.ACTION_MULTIPLE) {
            /**
             * MULTIPLE EVENTS (DOWN + UP)
             */
            metaState = 0;
            // The multiple action is played as a full press: modifiers down, the key or
            // characters, then modifiers up. metaState is reset so no later UP tries to release
            // it.
            doModifiers(uc, scEnabled, activity, KeyEvent.ACTION_DOWN);
            if (isVNC) {
                result = executeVNCHelper(activity, uc, sc);
            } else {
                result = executeRDPHelper(activity, sc);
            }
            doModifiers(uc, scEnabled, activity, KeyEvent.ACTION_UP);
        }
        // Drops the reference so this event does not keep the activity's keyboard manager.
        kbm = null;
        return result;
    }

    /**
     * Process MetaState and clean up old keys.
     * @param activity session activity to use for send KeyEvents
     */
    @SuppressLint("NewApi")
    private void releaseMetaState(AbstractSessionActivity activity) {
        boolean ctrl = MetaSupport.ctrl(metaState);
        if (isSupported()) {
            // Below API 11 there is no isCtrlPressed(), so ctrl is released whenever the captured
            // state had it.
            ctrl &= !isCtrlPressed();
        }
        boolean alt =  MetaSupport.alt(metaState) & !isAltPressed();
        // 0xC1 = 0x80 | 0x40 | 0x01, which covers KeyEvent.META_SHIFT_RIGHT_ON, META_SHIFT_LEFT_ON
        // and META_SHIFT_ON.
        boolean shift  = ((metaState & 0xC1) != 0) & !isShiftPressed();
        String d = "alt on? " + alt + ", ctrl on? " + ctrl + ", shift on? " + shift;
        if (ctrl | alt | shift) {
            LogWrapper.i("Releasing keys: " + d);
        }
        // Cleared before sending, so a following UP does not release the same keys again.
        metaState = 0;
        if (ctrl) {
            // Always releases the left variant, whichever side was captured.
            activity.handleScancode(KeyEvent.ACTION_UP, Scancodes.SessionKeyMap.CTRLL.getScanCode());
        }
        if (alt) {
            activity.handleScancode(KeyEvent.ACTION_UP, Scancodes.SessionKeyMap.ALTL.getScanCode());
        }
        if (shift) {
            activity.handleScancode(KeyEvent.ACTION_UP, Scancodes.SessionKeyMap.SHIFTL.getScanCode());
        }
    }

    /**
     * Execute a KeyEvent to the VNC engine.
     * @param activity the VNC Session activity.
     * @param uc unicode representation of the KeyEvent
     * @param sc scancode representation of the KeyEvent
     * @return true on success; false otherwise.
     */
    public boolean executeVNCHelper(final AbstractSessionActivity activity,
            final int uc, final int sc) {
        boolean result = true;
        LogWrapper.w("executeVNCHelper - in; uc=" + uc + "; sc=" + sc);
        // Unicode wins whenever it exists. Only when both codes are 0 is the event handed to the
        // multi-key path, which decides the return value.
        if (sc != 0 && uc == 0) {
            /**
             * if it can't be represented as unicode, then send the
             * scancode
             */
            activity.handleScancode(getAction(), sc);
        } else if (sc == 0 && uc != 0) {
            /**
             * Found compatible unicode, send it
             */
            activity.handleUnicode(getAction(), uc);
        } else if (sc != 0 && uc != 0) {
            String dbg = "scancode = %d; unicode (default) = %d";
            LogWrapper.w(String.format(dbg, sc, uc));
            /**
             * Somehow, we got both scancode and unicode - send
             * unicode
             */
            activity.handleUnicode(getAction(), uc);
        } else {
            /**
             * Neither scancode nor unicode was generated; special key
             * handling.
             */
            result = executeMultiKeyEvent(activity);
        }
        return result;
    }

    /**
     * Plays back an ACTION_MULTIPLE KeyEvent as down-up sequences,
     * either as scancodes or as unicode characters.
     * @param activity the session activity.
     * @return true on success; false otherwise.
     */
    private boolean executeMultiKeyEvent(final AbstractSessionActivity activity) {
        boolean result = true;
        boolean modifierEnabled = activity.keyboardManager.isExtraKeyDown();
        // Only ACTION_MULTIPLE produces output here. Any other action returns false without
        // sending anything.
        if (getAction() == KeyEvent.ACTION_MULTIPLE) {
            /**
             * KEYCODE_UNKNOWN: the event carries a character string.
             */
            if (getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
                LogWrapper.w("Multi-key event detected - trying some magic.");
                String chars = getCharacters();
                int[] scanCodes = KeyboardUtils.getScancodes(chars, modifierEnabled);
                // Scan codes are preferred when getScancodes yields any. Otherwise every character
                // is sent as unicode, each as a down-up pair.
                if (scanCodes.length > 0) {
                    /**
                     * case 1: scancodes found
                     */
                     for (int i = 0 ; i < scanCodes.length; i++) {
                         LogWrapper.d("Sending combined down-up sc event for " + scanCodes[i]);
                         activity.handleScancode(KeyEvent.ACTION_DOWN, scanCodes[i]);
                         activity.handleScancode(KeyEvent.ACTION_UP, scanCodes[i]);
                     }
                } else {
                    /**
                     * case 2: no scancodes, send unicode characters
                     */
                    for (int i = 0 ; i < chars.length(); i++) {
                        // charAt yields UTF-16 code units, so a character outside the BMP goes out
                        // as two surrogate values.
                        final int uc = chars.charAt(i);
                        LogWrapper.d("Sending combined down-up uc event for " + uc);
                        activity.handleUnicode(KeyEvent.ACTION_DOWN, uc);
                        activity.handleUnicode(KeyEvent.ACTION_UP, uc);
                    }
                }
            } else {
                // The repeat count is the number of down-up pairs. A repeat count of 2 gives 2 down-up pairs.
                final int eventCount  = getRepeatCount();
                final int uc = getUnicodeChar();
                if (uc != 0 && eventCount != 0) {
                    for (int i = 0; i < eventCount; i++) {
                        LogWrapper.d("Sending combined down-up event.");
                        activity.handleUnicode(KeyEvent.ACTION_DOWN, uc);
                        activity.handleUnicode(KeyEvent.ACTION_UP, uc);
                    }
                } else {
                    LogWrapper.e("Unable to coerce key event to VNC key event.");
                    LogWrapper.e("event: " + toString());
                    result = false;
                }
            }
        } else {
            result = false; // no multiple keys generated, no action done
        }
        return result;
    }

    /**
     * Helper method to determine if Meta modifiers should execute.
     * Meta keys are not fired the same way by all Android keyboards,
     * so we need a means of normalizing all events to an identical
     * representation.
     * @param unicode unicode character.
     * @param scEnabled scancode provided?
     * @param activity interface context
     * @param eventAction the Android KeyEvent action
     * @return true if any modifier was sent; false otherwise
     */
    private boolean doModifiers(final int unicode, final boolean scEnabled,
            final AbstractSessionActivity activity, int eventAction) {
        LogWrapper.v("doModifiers - in; unicode=" + unicode + "; scancodeEnabled=" + scEnabled +
                "; defaultAction=" + eventAction);
        boolean ran = false;
        String d = "unknown state!";
        /**
         * Only send modifiers if a scancode is associated.
         */
        if (scEnabled) {
            // These strings only feed the log. The action actually sent is eventAction, which for
            // ACTION_MULTIPLE is the half chosen by execute().
            if (getAction() == KeyEvent.ACTION_UP) {
                d = "Sending modifier(s) up event.";
            } else if (getAction() == KeyEvent.ACTION_DOWN) {
                d = "Sending modifier(s) down event.";
            } else if (getAction() == KeyEvent.ACTION_MULTIPLE && eventAction == KeyEvent.ACTION_UP) {
                d = "Sending modifier(s) up event*.";
            } else if (getAction() == KeyEvent.ACTION_MULTIPLE && eventAction == KeyEvent.ACTION_DOWN) {
                d = "Sending modifier(s) down event*.";
            }
            ran = processModifiers(activity, eventAction);
            if (ran) {
                LogWrapper.v(d);
            }
        } else if (scEnabled && unicode == 0) {
            LogWrapper.v("doModifiers - No scancode for " + unicode + ", ignoring modifiers.");
        }
        return ran;
    }

    /**
     * Executes a KeyEvent playback for RDP. It tries scancode and then
     * unicode before it gives up.
     *
     * @param activity the activity to broadcast the scancode to
     * @param scanCode scancode to broadcast
     * @return true on success; false otherwise
     */
    private boolean executeRDPHelper(AbstractSessionActivity activity,
            final int scanCode) {
        boolean result = true;
        // Multiple events bypass the scan code branches and use the same playback as VNC.
        if (getAction() == KeyEvent.ACTION_MULTIPLE) {
            result = executeMultiKeyEvent(activity);
        } else if (scanCode != 0) {
            /*
             * case 1: send the scancode directly
             */
            LogWrapper.d("Sending raw scancode '" + scanCode + "'");
            if (getAction() == KeyEvent.ACTION_MULTIPLE) {
                activity.handleScancode(KeyEvent.ACTION_DOWN, scanCode);
                activity.handleScancode(KeyEvent.ACTION_UP, scanCode);
            } else {
                activity.handleScancode(getAction(), scanCode);
            }
        } else {
            /**
             * case 2: no scancode - try unicode, then the scancode
             * defined in the KeyEvent.
             */
            final int uc = KeyboardUtils.keyEventToUnicode(this);
            // Same fallback order as VNC once no scan code was passed in: unicode first, then the
            // scan code derived from the event.
            if (uc != 0) {
                LogWrapper.d("Sending raw unicode " + uc + "; action=" + getAction());
                activity.handleUnicode(getAction(), uc);
            } else {
                final int sc = KeyboardUtils.keyEventToScancode(this);
                if (sc == 0) {
                    LogWrapper.w("executeRDPHelper - don't send this keyEvent; keycode="
                            + getKeyCode() + "; scancode=" + getScanCode());
                    result = false;
                } else if (sc != 0) {
                    LogWrapper.w("(last ditch effort, sending scancode defined in KeyEvent.");
                    activity.handleScancode(getAction(), sc);
                } else {
                    LogWrapper.w("Couldn't map sendKeyEvent char(s): " + getCharacters());
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Hook on top of isAltPressed() that ignores devices
     * flagged by KeyboardUtils.ignoreDevice().
     *
     * @return true if alt is pressed; false otherwise
     */
    public boolean altPressed() {
        boolean result = false;

        if (KeyboardUtils.ignoreDevice(this)) {
            result = false;
        } else {
            result = isAltPressed();
        }
        return result;
    }

    /**
     * DRY method for detecting shift key press.
     *
     * @return true if a shift key is pressed; false
     * otherwise.
     */
    private boolean shiftEnabled() {
        // True if any source reports shift: the mod bits, the keyboard manager's state, or the
        // event's meta state.
        boolean arg = leftShiftEnabled() || rightShiftEnabled();
        arg |= MetaSupport.shift(getMetaState());
        if (arg) {
            LogWrapper.d("shiftEnabled: shift " + getModifierState());
        }
        return arg;
    }

    /**
     * DRY method for detecting control key press.
     *
     * @return true if Control key is pressed; false
     * otherwise
     */
    @SuppressLint("NewApi")
    private boolean ctrlEnabled() {
        boolean arg = leftCtrlEnabled() || rightCtrlEnabled();
        arg |= MetaSupport.ctrl(getMetaState());
        // isCtrlPressed() is consulted only on API 11 and above.
        if (isSupported()) {
            arg |= isCtrlPressed();
        }
        if (arg) {
            LogWrapper.d("ctrlEnabled: ctrl " + getModifierState());
        }
        return arg;
    }

    /**
     * DRY method for detecting left or right alt key pressed.
     *
     * @return true if Alt key is pressed.
     */
    private boolean altEnabled() {
        boolean arg = leftAltEnabled() || rightAltEnabled();
        // isAltPressed() exists on every API level, so it needs no version check.
        arg |= isAltPressed();
        arg |= MetaSupport.alt(getMetaState());
        if (arg) {
            LogWrapper.d("altEnabled: alt " + getModifierState());
        }
        return arg;
    }

    private String getModifierState() {
        return getAction() == KeyEvent.ACTION_UP ? "released" :
            getAction() == KeyEvent.ACTION_DOWN ? "pressed" : "multiple";
    }

    /**
     * @return true if the command key is pressed
     */
    private boolean macCommandEnabled() {
        // kbm is null outside execute(), so this reports false there.
        return kbm != null ? kbm.commandKeyEnabled() : false;
    }

    /**
     * @return true if the WinKey key is pressed
     */
    private boolean winKeyEnabled() {
        return kbm != null ? kbm.winKeyEnabled() : false;
    }

    /**
     * Determines if left shift is enabled.
     *
     * @return true if left shift is enabled; false otherwise
     */
    private boolean leftShiftEnabled() {
        // The mod bit is checked first. The keyboard manager's state is consulted only when that
        // bit is clear.
        boolean enabled = (mod & l_shift) == l_shift;
        if (!enabled && kbm != null) {
            enabled = kbm.leftShiftKeyEnabled();
        }
        return enabled;
    }

    /**
     * Determines if left Ctrl is enabled.
     *
     * @return true if left Ctrl is enabled; false otherwise
     */
    private boolean leftCtrlEnabled() {
        boolean enabled = (mod & l_control) == l_control;
        if (!enabled && kbm != null) {
            enabled = kbm.leftCtrlKeyEnabled();
        }
        return enabled;
    }

    /**
     * Determines if left Alt is enabled.
     *
     * @return true if left Alt is enabled; false otherwise
     */
    private boolean leftAltEnabled() {
        boolean enabled = (mod & l_alt) == l_alt;
        if (!enabled && kbm != null) {
            enabled = kbm.leftAltKeyEnabled();
        }
        return enabled;
    }

    /**
     * Determines if right shift is enabled.
     *
     * @return true if right shift is enabled; false otherwise
     */
    private boolean rightShiftEnabled() {
        boolean enabled = (mod & r_shift) == r_shift;
        if (!enabled && kbm != null) {
            enabled = kbm.rightShiftKeyEnabled();
        }
        return enabled;
    }

    /**
     * Determines if right Ctrl is enabled.
     *
     * @return true if right Ctrl is enabled; false otherwise
     */
    private boolean rightCtrlEnabled() {
        return (mod & r_control) == r_control;
    }

    /**
     * Determines if right alt is enabled.
     *
     * @return true if right alt is enabled; false otherwise
     */
    private boolean rightAltEnabled() {
        return (mod & r_alt) == r_alt;
    }

    /**
     * Sends the scancodes of the active modifier keys.
     * Only modifiers are processed here.
     * @return true if any modifier was sent; false otherwise.
     */
    private boolean processModifiers(AbstractSessionActivity activity, int action) {
        boolean modified = false;
        String state = "unknown";
        if (action == KeyEvent.ACTION_UP) {
            state = "released";
        } else if (action == KeyEvent.ACTION_DOWN) {
            state = "pressed";
        }
        // Modifiers are sent in the same order for DOWN and UP: command, Win, shift, alt, ctrl.
        if (macCommandEnabled()) {
            LogWrapper.v("processModifiers - mac command " + state);
            modified = true;
            activity.handleScancode(action, Scancodes.SessionKeyMap.COMMAND.getScanCode());
        }
        if (winKeyEnabled()) {
            LogWrapper.v("processModifiers - win key " + state);
            modified = true;
            if (!(activity instanceof VncSessionActivity)) {
                /** RDP session */
                if (action == KeyEvent.ACTION_DOWN) {
                    activity.handleScancode(action, 0x005B);
                    activity.handleScancode(action, 0x005B);
                    activity.handleScancode(action, 0x005B);
                } else {
                    activity.handleScancode(action, 0x005B);
                }
            } else {
                /**
                 * VNC session: Ctrl + Esc
                 */
                if (action == KeyEvent.ACTION_DOWN) {
                    activity.handleScancode(action, Scancodes.SessionKeyMap.CTRLL.getScanCode());
                    activity.handleScancode(action, Scancodes.SessionKeyMap.ESC.getScanCode());
                } else {
                    activity.handleScancode(action, Scancodes.SessionKeyMap.ESC.getScanCode());
                    activity.handleScancode(action, Scancodes.SessionKeyMap.CTRLL.getScanCode());
                }
            }
        }
        // The right-hand variant takes precedence. For each modifier at most one scan code, left
        // or right, is sent.
        if (rightShiftEnabled()) {
            LogWrapper.v("processModifiers - left shift " + state);
            activity.handleScancode(action, Scancodes.SessionKeyMap.SHIFTR.getScanCode());
            modified = true;
        } else if (shiftEnabled()) {
            LogWrapper.v("processModifiers - left shift " + state);
            modified = true;
            activity.handleScancode(action, Scancodes.SessionKeyMap.SHIFTL.getScanCode());
        }
        if (rightAltEnabled()) {
            LogWrapper.v("processModifiers - left alt " + state);
            modified = true;
            activity.handleScancode(action, Scancodes.SessionKeyMap.ALTR.getScanCode());
        } else if (altEnabled()) {
            LogWrapper.v("processModifiers - left alt " + state);
            modified = true;
            activity.handleScancode(action, Scancodes.SessionKeyMap.ALTL.getScanCode());
        }
        if (rightCtrlEnabled()) {
            LogWrapper.v("processModifiers - right ctrl " + state);
            modified = true;
            activity.handleScancode(action, Scancodes.SessionKeyMap.CTRLR.getScanCode());
        } else if (ctrlEnabled()) {
            LogWrapper.v("processModifiers - left ctrl " + state);
            modified = true;
            activity.handleScancode(action, Scancodes.SessionKeyMap.CTRLL.getScanCode());
        }
        // Forces the result to false even if modifiers were already sent above. Those sends are
        // not undone.
        if (isSymPressed()) {
            /** unhandled for now */
            LogWrapper.w("processModifiers - (UNHANDLED SY KEY pressed " + state);
            modified = false;
        }
        return modified;
    }
}
