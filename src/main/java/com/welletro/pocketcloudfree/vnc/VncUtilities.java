package com.welletro.pocketcloudfree.vnc;

import android.view.KeyEvent;

import com.welletro.pocketcloudfree.helper.LogWrapper;

public class VncUtilities {

	/**
	 * Newline is first rewritten to 13, so it falls into the control range below and becomes
	 * 0xff0d. This is the same keysym as scancode 28 (enter).
	 */
	public static int unicodeToVncKey(int unicode) {
		switch (unicode) {
		case 10:  // \n is sent as carriage return (13)
			unicode = 13;
			break;
		}
		
		// Handle 'unicode' values of ASCII control characters since the VNC spec
		//   requires using x11 keysym values to represent ctrl+<key> when using modifiers.
		if (unicode > 0 && unicode <= 0x1f) {
			// Look up x11 keysyms for ASCII control characters in X11/keysymdef.h.
			int keysym = 0xff00 | unicode;
			LogWrapper.i("converted unicode control char to x11-keysym: " + keysym);
			return keysym;
		}
		return unicode;
	}
	
	/**
	 * Only the four arrows and DEL are mapped. Any other keycode returns 0.
	 */
	public static int keyCodeToVncKey(int keyCode) {
		int out = 0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			out = scanCodeToVncKey(72); // up arrow
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			out = scanCodeToVncKey(80); // down arrow
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			out = scanCodeToVncKey(75); // left arrow
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			out = scanCodeToVncKey(77); // right arrow
			break;
		case KeyEvent.KEYCODE_DEL:
			out = scanCodeToVncKey(14); // backspace
		}
		return out;
	}
	
	/**
	 * convert the scancode to a keysym.
	 * Scancodes without a mapping are returned unchanged.
	 * @param scanCode
	 * @return a vnc-server-known virtual key
	 */
	public static int scanCodeToVncKey(int scanCode) {
		int virtualKey = scanCode;
		
		switch (scanCode) {
		//-not- to be confused with the KEYCODE_* which gets passed from android
		case 14: // backspace
			virtualKey = 0xff08;
			break;
		case 1: // esc
			virtualKey = 0xff1b;
			break;
		case 15: // tab
			virtualKey = 0xff09;
			break;
		// Only left-hand modifiers have cases. Scancodes 54, 57400 and 57373 fall to the default
		// and come back unchanged.
		case 42: // shift
			virtualKey = 0xffe1;
			break;
		case 28: // enter
			virtualKey = 0xff0d;
			break;
		case 29: // left control
			virtualKey = 0xffe3;
			break;
		case 56: // left alt
			virtualKey = 0xffe9;
			break;
				
		// Scancode 11 follows the 2..10 run but maps to '0' (0x30), not to 58.
		case 11: //that's on the zero on the keyboard
			virtualKey = 0x30;
			break;
		
		case 73: // page up
			virtualKey = 0xFF55;
			break;
		case 75: // left arrow
			virtualKey = 0xFF51;
			break;
		case 72: // up arrow
			virtualKey = 0xFF52;
			break;
		case 77: // right arrow
			virtualKey = 0xFF53;
			break;
		case 80: // down arrow
			virtualKey = 0xFF54;
			break;
			
		case 81: // page down
			virtualKey = 0xFF56;
			break;
		case 71: // home
			virtualKey = 0xFF50;
			break;
		case 79: // end
			virtualKey = 0xFF57;
			break;
		case 82: // insert
			virtualKey = 0xFF63;
			break;
		case 83: // delete
			virtualKey = 0xFFFF;
			break;
		
		//funtions
		case 59:
			virtualKey = 0xFFBE;
			break;
		case 60:
			virtualKey = 0xFFBF;
			break;
		case 61:
			virtualKey = 0xFFC0;
			break;
		case 62:
			virtualKey = 0xFFC1;
			break;
		case 63:
			virtualKey = 0xFFC2;
			break;
		case 64:
			virtualKey = 0xFFC3;
			break;
		case 65:
			virtualKey = 0xFFC4;
			break;
		case 66:
			virtualKey = 0xFFC5;
			break;
		case 67:
			virtualKey = 0xFFC6;
			break;
		case 68:
			virtualKey = 0xFFC7;
			break;
		case 87:
			virtualKey = 0xFFC8;
			break;
		case 88:
			virtualKey = 0xFFC9;
			break;
		default:
			// number row 1-9 maps to '1'..'9'
			if (scanCode >= 2 && scanCode <= 10) {
				virtualKey = scanCode + 47;
			}
			break;
		}
		
		return virtualKey;
	}
	
}
