/*
 * Replays one key press to a session activity as scancodes, with optional modifier keys held
 * around it. The key's scancode sits in code and its modifiers in the bitmask mod. Each predicate
 * method tests one bit of mod. handleKeyPressed sends a down for every flagged modifier, then the
 * key's down and up, then an up for each of those modifiers.
 */
package com.welletro.pocketcloudfree.keyboard;

import android.view.KeyEvent;

import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.session.AbstractSessionActivity;

public class KeyboardPressed implements Scancodes {

	/**
	 * A mod of 0 means handleKeyPressed sends no modifier scancodes.
	 */
	public static final int flagAllOff = 0;
	
	/**
	 * Each flag is a separate bit, so flags combine with OR; for example l_shift | l_control gives
	 * 0x05.
	 */
	public static final int l_shift = 0x01;
	public static final int l_alt = 0x02;
	public static final int l_control = 0x04;
					        	    			
	public static final int r_shift = 0x08;
	public static final int r_alt = 0x10;
	public static final int r_control = 0x20;

	int code;
	String ascii;
	public int mod;
	
	public KeyboardPressed(int code, String ascii, int modifier) {
		this.code = code;
		this.ascii = ascii;
		this.mod = modifier;
	}
	
	/**
	 * Leaves mod at 0 and ascii null, so only the key's own down and up are sent.
	 */
	public KeyboardPressed(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	
	@Override
	public String toString() {
		return "Code: " + code + " Mod: " + mod;
	}
	
	public boolean L_Shift_pressed() {
		// Masking tests a single bit, so other bits set in mod don't change the result.
		return ((mod & l_shift) == l_shift);
	}
	
	public boolean L_Control_pressed() {
		return ((mod & l_control) == l_control);
	}
	
	public boolean L_Alt_pressed() {
		return ((mod & l_alt) == l_alt);
	}
	
	public boolean R_Shift_pressed() {
		return ((mod & r_shift) == r_shift);
	}

	public boolean R_Control_pressed() {
		return ((mod & r_control) == r_control);
	}
	
	public boolean R_Alt_pressed() {
		return ((mod & r_alt) == r_alt);
	}

	/**
	 * Sends the modifier downs, the key down and up, then the modifier ups.
	 * Scancodes: 42 left shift, 56 left alt, 29 left control, 54 right shift,
	 * 57400 right alt, 57373 right control.
	 */
	public void handleKeyPressed(AbstractSessionActivity activity) {
    	LogWrapper.i(toString());
    	
    	//handle down
    	if (L_Shift_pressed()) {
    		activity.handleScancode(KeyEvent.ACTION_DOWN, 42);
    	}
    	if (L_Alt_pressed()) {
    		activity.handleScancode(KeyEvent.ACTION_DOWN, 56);
    	}
    	if (L_Control_pressed()) {
    		activity.handleScancode(KeyEvent.ACTION_DOWN, 29);
    	}
    	
    	if (R_Shift_pressed()) {
    		activity.handleScancode(KeyEvent.ACTION_DOWN, 54);
    	}
    	if (R_Alt_pressed()) {
    		activity.handleScancode(KeyEvent.ACTION_DOWN, 57400);
    	}
    	if (R_Control_pressed()) {
    		activity.handleScancode(KeyEvent.ACTION_DOWN, 57373);
    	}
    	
    	// With mod 0x05, scancodes 42 and 29 are already down at this point, so the key goes down
    	// and up while both are held.
    	activity.handleScancode(KeyEvent.ACTION_DOWN, getCode());
    	activity.handleScancode(KeyEvent.ACTION_UP, getCode());
    	
    	//handle up
    	if (L_Shift_pressed()) {
    		activity.handleScancode(KeyEvent.ACTION_UP, 42);
    	}
    	if (L_Alt_pressed()) {
    		activity.handleScancode(KeyEvent.ACTION_UP, 56);
    	}
    	if (L_Control_pressed()) {
    		activity.handleScancode(KeyEvent.ACTION_UP, 29);
    	}
    	
    	if (R_Shift_pressed()) {
    		activity.handleScancode(KeyEvent.ACTION_UP, 54);
    	}
    	if (R_Alt_pressed()) {
    		activity.handleScancode(KeyEvent.ACTION_UP, 57400);
    	}
    	if (R_Control_pressed()) {
    		activity.handleScancode(KeyEvent.ACTION_UP, 57373);
    	}
    	
	}
}
