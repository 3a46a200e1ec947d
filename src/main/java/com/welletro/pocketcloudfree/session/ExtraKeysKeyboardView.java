/*
 * Turns taps on an on-screen extra-keys keyboard into scan-code events for the session activity,
 * where a first argument of 0 presses and 1 releases. onKey stores a multi-code key, and the next
 * onRelease sends it as a combo. Otherwise onRelease toggles a sticky modifier kept in the
 * activity's KeyboardManager, switches the function-key layout or taps the code once. A long press
 * on the key coded 0x7D sends a fixed sequence at once.
 */
package com.welletro.pocketcloudfree.session;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.welletro.pocketcloudfree.VncSessionActivity;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.keyboard.KeyboardManager;
import com.welletro.pocketcloudfree.keyboard.Scancodes;

public class ExtraKeysKeyboardView extends KeyboardView implements
KeyboardView.OnKeyboardActionListener, Scancodes {
	private static final String TAG = "ExtraKeysKeyboardView";

	private AbstractSessionActivity activity;
	/**
	 * Codes of the pending multi-code key, set by onKey; null means the next release sends
	 * primaryCode alone, and handleKeyCombo sets it back to null.
	 */
	private int[] keyCombo = null;

	private boolean bPressedStateWinLogo = false;

	class KeyCodeLongPressed {
		public boolean bWasLongPressed = false;
		public int longPressedCode = 0;
		public Keyboard.Key key = null;
	}

	private KeyCodeLongPressed keyCodeLongPressed = null;

	public ExtraKeysKeyboardView(AbstractSessionActivity activity,
			Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = activity;
		setOnKeyboardActionListener(this);
		setFocusableInTouchMode(true);
		requestFocus();

		keyCodeLongPressed = new KeyCodeLongPressed();
	}

	@Override
	public void onPress(int primaryCode) {
		LogWrapper.v(TAG + ".onPress - primaryCode: " + primaryCode);
	}

	@Override
	protected boolean onLongPress(Keyboard.Key popupKey) {
		LogWrapper.v(TAG + ".onLongPress - popupKey.codes.length="
				+ popupKey.codes.length);

		// Only a key whose first code is 0x7D is handled here; any other long press falls through
		// to the default behaviour.
		if (popupKey.codes.length >= 1 && popupKey.codes[0] == 0x7D) {
			keyCodeLongPressed.bWasLongPressed = true;
			keyCodeLongPressed.longPressedCode = popupKey.codes[0];
			keyCodeLongPressed.key = popupKey;

			// Outside a VNC session the same code is pressed three times and then released once.
			if (!(activity instanceof VncSessionActivity)) {
				activity.handleScancode(0, 0x5b);
				activity.handleScancode(0, 0x5b);
				activity.handleScancode(0, 0x5b);
				activity.handleScancode(1, 0x5b);
			} else {
			// Send Ctrl+Esc as down/up keypresses to the remote host
			activity.handleScancode(0,
					SessionKeyMap.CTRLL.getScanCode());
			activity.handleScancode(0,
					SessionKeyMap.ESC.getScanCode());
			activity.handleScancode(1,
					SessionKeyMap.ESC.getScanCode());
			activity.handleScancode(1,
					SessionKeyMap.CTRLL.getScanCode());
			}

			// Reset the key to a not pressed state and redraw
			keyCodeLongPressed.key.onReleased(true);

			// Clears the sticky Win state and the extra-key toggles; returning true consumes the
			// long press so no popup opens.
			activity.keyboardManager.setLeftWinKeyEnabled(false);
			activity.resetExtraKeys();
			return true;
		} else {
			return super.onLongPress(popupKey);
		}
	}

	private void handleKeyCombo() {
		LogWrapper.v("handleKeyCombo - Performing key combo");
		int i;

		// Presses stop at the first negative entry, then releases run from the end backwards, so
		// {10, 20, 30} sends down 10, 20, 30 and then up 30, 20, 10.
		for (i = 0; i < keyCombo.length && keyCombo[i] >= 0; i++) {
			LogWrapper.v(TAG
					+ ".handleKeyCombo - handling scan code down for: "
					+ keyCombo[i]);
			activity.handleScancode(0, keyCombo[i]);
		}
		for (i = keyCombo.length - 1; i >= 0; i--) {
			if (keyCombo[i] >= 0) {
				LogWrapper.v(TAG
						+ ".handleKeyCombo - handling scan code up for: "
						+ keyCombo[i]);
				activity.handleScancode(1, keyCombo[i]);
			}
		}
		// Clearing the combo makes the next release a plain key again; resetModKeys then drops the
		// sticky modifiers.
		keyCombo = null;
		activity.resetModKeys();
	}

	public void onRelease(int primaryCode) {
		LogWrapper.v(TAG + ".onRelease - in");
		KeyboardManager kbm = activity.keyboardManager;
		if (keyCombo != null) {
			handleKeyCombo();
		} else {
			// Modifiers are sticky: each release flips the flag in KeyboardManager and sends only
			// a press when it turns on, or only a release when it turns off, so the key stays held
			// in the session until it is tapped again.
			if (primaryCode == SessionKeyMap.CTRLL.getScanCode()) {
				kbm.toggleLeftCtrlKey();
				if (kbm.leftCtrlKeyEnabled()) {
					activity.handleScancode(0,
							SessionKeyMap.CTRLL.getScanCode());
				} else {
					activity.handleScancode(1,
							SessionKeyMap.CTRLL.getScanCode());
				}
			} else if (primaryCode == SessionKeyMap.COMMAND.getScanCode()) {
				kbm.toggleCommandKey();
				if (kbm.commandKeyEnabled()) {
					activity.handleScancode(0,
							SessionKeyMap.COMMAND.getScanCode());
				} else {
					activity.handleScancode(1,
							SessionKeyMap.COMMAND.getScanCode());
				}
			} else if (primaryCode == SessionKeyMap.WINLOGO.getScanCode()) {
				kbm.toggleLeftWinKey();
				// VNC sends Win as Ctrl+Esc with the next key; there 125 would be a '}'.
				if (!(activity instanceof VncSessionActivity)) {
					activity.handleScancode(kbm.leftWinKeyEnabled() ? 0 : 1,
							SessionKeyMap.WINLOGO.getScanCode());
				}
			} else if (primaryCode == SessionKeyMap.ALTL.getScanCode()) {
				kbm.toggleLeftAltKey();
				if (kbm.leftAltKeyEnabled()) {
					// With Ctrl already on, its press is sent again just before Alt's, so both are
					// down together.
					if (kbm.leftCtrlKeyEnabled()) {
						activity.handleScancode(0,
								SessionKeyMap.CTRLL.getScanCode());
					}
					activity.handleScancode(0,
							SessionKeyMap.ALTL.getScanCode());
				} else {
					activity.handleScancode(1,
							SessionKeyMap.ALTL.getScanCode());
				}
			} else if (primaryCode == -99) {
				kbm.toggleFunctionsKey();
				if (kbm.functionKeysEnabled()) {
					activity.keyboardManager.funkeyEvent();
				} else {
					activity.keyboardManager.keyboardEvent();
				}
			} else {
				LogWrapper
						.v("onRelease - Sending down/up event with primaryCode = "
								+ primaryCode);
				// Any other code is tapped down and up at once, and then the sticky modifiers are
				// released through resetModKeys.
				activity.handleScancode(0, primaryCode);
				activity.handleScancode(1, primaryCode);
				activity.resetModKeys();
			}
		}
	}

	/**
	 * Remembers keys with several codes as a key combo, sent on release.
	 */
	public void onKey(int primaryCode, int[] keyCodes) {
		// A combo needs a second code that is not negative; a single code or a negative second
		// entry leaves keyCombo unchanged.
		if (keyCodes.length > 1 && keyCodes[1] >= 0) {
			keyCombo = keyCodes;
		}
	}

	public void onText(CharSequence text) {
	}

	public void swipeRight() {
	}

	public void swipeLeft() {
	}

	public void swipeDown() {
	}

	public void swipeUp() {
	}
}
