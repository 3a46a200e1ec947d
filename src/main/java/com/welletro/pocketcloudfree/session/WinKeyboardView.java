/*
 * Keyboard view that sends key releases to the session as scancodes. The shift key toggles left
 * shift and sends a press or a release to match the new state. Every other code is sent as a press
 * followed by a release, then the activity resets modifier keys.
 */
package com.welletro.pocketcloudfree.session;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.welletro.pocketcloudfree.keyboard.KeyboardManager;
import com.welletro.pocketcloudfree.keyboard.Scancodes;

public class WinKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener, Scancodes  {

	private AbstractSessionActivity activity;
		
	public WinKeyboardView(AbstractSessionActivity activity, Context context,
			AttributeSet attrs) {
		super(context, attrs);
				
		this.activity = activity;
		this.setOnKeyboardActionListener(this);
		this.setFocusableInTouchMode(true);
		// Takes focus as soon as it is created.
		this.requestFocus();
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
		// The switch has only a default case, so every code runs through the if-else below.
		KeyboardManager kbm = activity.keyboardManager;
		switch (primaryCode) {		
		default:
			if (primaryCode == Keyboard.KEYCODE_SHIFT) {
				kbm.toggleLeftShiftKey();
				// The state is read after toggling, so one release of shift presses it and the
				// next release lifts it.
				if (kbm.leftShiftKeyEnabled()) {
					activity.handleScancode(0, SessionKeyMap.SHIFTL.getScanCode());
				} else {
					activity.handleScancode(1, SessionKeyMap.SHIFTL.getScanCode());
				}
			} else {
				// primaryCode is sent unchanged as the scancode, pressed (0) then released (1).
				activity.handleScancode(0, primaryCode);
				activity.handleScancode(1, primaryCode);
				activity.resetModKeys();
			}
			break;
		}
		
	}

	@Override
	public void onText(CharSequence text) {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeUp() {
	}
	
	
	/**
	 * Both key classes only pass their arguments to Keyboard.Key.
	 */
	protected class AppleKey extends Keyboard.Key{
		public AppleKey(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
			super(res, parent, x, y, parser);
		}
	}
	
	protected class WindowsKey extends Keyboard.Key{
		public WindowsKey(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
			super(res, parent, x, y, parser);
		}
	}
}
