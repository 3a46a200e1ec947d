package com.welletro.pocketcloudfree.keyboard;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.welletro.pocketcloudfree.RdpSessionActivity;
import com.welletro.pocketcloudfree.VncSessionActivity;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.session.AbstractSessionActivity;

/**
 * Tracks sticky alt, sym and shift for the device keyboard. The first press arms a modifier for
 * the next character key, the second locks it, and the third clears both flags.
 */
public class BuiltInKeyboard {
	/**
	 * Indexed by the isAlt..isShiftLock constants. shakeDown sets a lock flag only while its key
	 * flag is already set, and nonMetaKeyDown clears a key flag only when it is unlocked.
	 */
	boolean[] metaState = {false, false, false, false, false, false};
	private KeyCharacterMap keyCharMap;
	static final int isAlt = 0;
	static final int isSym = 1;
	static final int isShift = 2;
	static final int isAltLock = 3;
	static final int isSymLock = 4;
	static final int isShiftLock = 5;
	
	private AbstractSessionActivity activity;
	private static final boolean debug = true;
	
	/**
	 * Only device ids 0 and 65538 count as this keyboard. Events from any other id return false.
	 */
	public static boolean isEventFrom(KeyEvent event) {
		LogWrapper.i("isEventFrom: " + event.getDeviceId());
		return (event.getDeviceId() == 0 ||
			event.getDeviceId() == 65538);
	}
	
	public BuiltInKeyboard(AbstractSessionActivity a) {
		this(0, a);
	}
	
	public BuiltInKeyboard(int deviceId, AbstractSessionActivity a) {
		activity = a;
		// If loading fails, keyCharMap stays null. Only debug() reads it, so key handling does not
		// depend on it.
		try {
			keyCharMap = KeyCharacterMap.load(deviceId);
		} catch (Exception e) {
			LogWrapper.e("Unavailable KeyCharacterMap.");
			LogWrapper.exception(e);
		}
	}

	public boolean altDown() {
		return shakeDown(isAlt, isAltLock);
	}
	
	public boolean symDown() {
		return shakeDown(isSym, isSymLock);
	}
	
	public boolean shiftDown() {
		return shakeDown(isShift, isShiftLock);
	}
	
	/**
	 * if we're not locking on shift/alt/sym, turn off those states when some other key down message arrives
	 */
	public void nonMetaKeyDown() {
		if (metaState[isAltLock] == false) {
			metaState[isAlt] = false;
		}
		
		if (metaState[isShiftLock] == false) {
			metaState[isShift] = false;
		}
		
		if (metaState[isSymLock] == false) {
			metaState[isSym] = false;
		}
	}
	
	/**
	 * Deals with shake down - mostly from shift/alt/sym
	 * @param key
	 * @param keyLock
	 * @return
	 */
	public boolean shakeDown(int key, int keyLock) {
		boolean trueDown = false;
		  
		// If the key was on before
		if (metaState[key] == true) {
			LogWrapper.i("key was true");
			// and the keyLock is on
			if (metaState[keyLock] == true) {
				LogWrapper.i("keyLock was true");
				// set the keyLock to off
				metaState[keyLock] = false;
				// and the key to off
				metaState[key] = false;
			} else {
				// the key was on and not locked.. so we want to lock it.
				// keyLock from false to true
				LogWrapper.i("keyLock was false");
				metaState[keyLock] = true;
				trueDown = true;
			}
		} else {
			// key is currently off.. since we are down, we want to turn it on
			LogWrapper.i("key was false");
			metaState[key] = true;
			trueDown = true;
		}
		
		return trueDown;
	}
	
	/**
	 * use the keycharactermap to get a unicode value, using metastate
	 * @param event
	 * @return a unicode short
	 */
	public int getUnicode(KeyEvent event) {
		return event.getUnicodeChar(getMetaState());
	}
	
	/**
	 * A locked modifier keeps its key flag set, so it yields both bits. For example, locked shift
	 * gives META_SHIFT_ON | 0x100.
	 */
	private int getMetaState() {
		int state = 0;
	    if (metaState[isAlt]) {
	       	state |= KeyEvent.META_ALT_ON;
	    }
	    if (metaState[isAltLock]) {
	       	state |= 0x200; // MetaKeyKeyListener.META_ALT_LOCKED
	    }
	    if (metaState[isShift])  {
	    	state |= KeyEvent.META_SHIFT_ON;
	    }
	    if (metaState[isShiftLock]) {
	    	state |= 0x100; // MetaKeyKeyListener.META_CAP_LOCKED
	    }
	    if (metaState[isSym]) {
	     	state |= KeyEvent.META_SYM_ON;
	    }
	    if (metaState[isSymLock]) {
	        state |= 0x400; // MetaKeyKeyListener.META_SYM_LOCKED
	    }
	    return state;
	}
	
	
	/**
	 * @param event to be received.
	 * @return whether or not the event was caught - if it can't be, send it up.
	 */
	public boolean handleKeyEvent(KeyEvent event) {
		debug(event);
		boolean eventUsed = true;
		switch (event.getKeyCode()) {
		// Modifier keys change state only on ACTION_DOWN, but their up events are still reported
		// as used.
		case KeyEvent.KEYCODE_ALT_LEFT:
		case KeyEvent.KEYCODE_ALT_RIGHT:
	    case KeyEvent.KEYCODE_FUNCTION:
	        if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        	altDown();
	        }
	       	break;
	       	
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
	    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        	shiftDown();
	        }
	    	break;
	
		case KeyEvent.KEYCODE_SYM:
	    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
	    		symDown();
	    	}	
	    	break;
	    // Backspace and enter pass both down and up through as scancodes and leave armed modifiers
	    // set.
	    case KeyEvent.KEYCODE_DEL:
	    	// backspace scancode
	    	activity.handleScancode(event.getAction(), 14);
	    	break;
	    case KeyEvent.KEYCODE_ENTER:
	    	// enter scancode
	    	activity.handleScancode(event.getAction(), 28);
	    	break;
		default:
			// RDP receives characters only on key down, while VNC receives both down and up. Any
			// other activity type gets no characters.
			if (
					((activity instanceof RdpSessionActivity) && event.getAction() == KeyEvent.ACTION_DOWN)
					|| (activity instanceof VncSessionActivity)
					) {
				// Zero means the key has no character under the current meta state. The event is
				// then reported as unused, and armed modifiers stay set.
				if (getUnicode(event) != 0) {
					activity.handleUnicode(event.getAction(), getUnicode(event));
					if (event.getAction() == KeyEvent.ACTION_UP || activity instanceof RdpSessionActivity) {
						nonMetaKeyDown();
					}
				} else {
					eventUsed = false;
				}
			} else {
				eventUsed = false;
			}
			break;
		}
		return eventUsed;
	}
	
	/**
	 * Logging only, with no effect on key state. With no key map loaded, it logs an error and
	 * returns.
	 */
	public void debug(KeyEvent key) {

		if (keyCharMap != null) {
			int str = key.getUnicodeChar();
			int alt = keyCharMap.get(key.getKeyCode(), KeyEvent.META_ALT_ON);
			int shift = keyCharMap.get(key.getKeyCode(), KeyEvent.META_SHIFT_ON);
			int sym = keyCharMap.get(key.getKeyCode(), KeyEvent.META_SYM_ON);
			int unicodeMapped = getUnicode(key);
			
			LogWrapper.i("\n" + key.toString() );
			LogWrapper.i("keylabel " + key.getDisplayLabel() + " unicodeMapped " + unicodeMapped +
					" keycode " + key.getKeyCode() +
					" deviceId " + key.getDeviceId() + " meta " + getMetaState());
			
			byte[] bytes = new byte[4];
			bytes[0] = (byte) str;
			bytes[1] = (byte) alt;
			bytes[2] = (byte) shift;
			bytes[3] = (byte) sym;
			
			String strr = new String(bytes);
			if (debug) {
				LogWrapper.i("KeyCharacterMap: " + strr + " unicode: " + str + " alt unicode: " + alt + " shift unicode: " + shift + " sym unicode: " + sym);
			}
			
			
			LogWrapper.i("has tab? " + KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_TAB));
		} else {
			LogWrapper.e("Stll haven't loaded KeyCharacterMap");
		}
	}
}
