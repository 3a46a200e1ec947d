package com.welletro.pocketcloudfree.keyboard;

import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.session.AbstractSessionActivity;

/** Manages the appearance, disappearance and behavior of the keyboard and
 toolbars within AbstractSessionActivity. Also records states of various
 toggles of keys within those keyboards. */

public final class KeyboardManager {

	/** Keeps track of whether the command key is toggled or not. */
	private boolean commandKey = false;

	// Modifier key state flags
	/** Keeps track of whether the left Windows key is pressed
	down or not. */
	private boolean leftWinKey = false;
	/** Keeps track of whether the left Alt key is pressed
	down or not. */
	private boolean leftAltKey = false;
	/** Keeps track of whether the left Control key is pressed
	down or not. */
	private boolean leftCtrlKey = false;
	/** Keeps track of whether the left Shift key is pressed
	down or not. */
	private boolean leftShiftKey = false;
	/** Keeps track of whether the right Windows key is pressed
	down or not. */
	private boolean rightWinKey = false;
	/** Keeps track of whether the right Alt key is pressed
	down or not. */
	private boolean rightAltKey = false;
	/** Keeps track of whether the right Control key is pressed
	down or not. */
	private boolean rightCtrlKey = false;
	/** Keeps track of whether the right Shift key is pressed
	down or not. */
	private boolean rightShiftKey = false;

	/** Keeps track of whether the functions key is toggled or not. */
	private boolean functionsKey = false;

	/** Keeps track of whether the keyboard is visible or not. */
	public boolean kbUp = false;
	/** Keeps track of whether the function keys are visible or not. */
	public boolean fnUp = false;

	/** The session activity whose keyboard and toolbars are managed. */
	private AbstractSessionActivity activity;

	/** KeyboardManager Constructor
	@param activity The current session activity */
	public KeyboardManager(AbstractSessionActivity activity) {
		// The activity must supply a non-null Handler and the show/hide Runnables that schedule()
		// posts.
		this.activity = activity;
	}

	/** Posts the given Runnable to the session activity's Handler. */
	private void schedule(Runnable r) {
		// View changes run later on the handler, in the order they were posted. The kbUp/fnUp
		// flags change at once, so they can run ahead of what is on screen.
		activity.getHandler().post(r);
	}

	/** Performs either raiseKeyboard or lowerKeyboard depending on whether the
	keyboard is there or not. */
	public void keyboardEvent() {
		// Clearing fnUp first means lowering the keyboard here also hides the extra keys.
		fnUp = false;
		if (!kbUp) {
			raiseKeyboard();
		}
		else {
			lowerKeyboard();
		}
	}

	/** Performs either raiseFunKeys or lowerExtras depending on whether the
	function keys are there or not. */
	public void funkeyEvent() {
		if (!fnUp) {
			raiseFunKeys();
		}
		else {
			lowerExtras();
		}
	}

	/** Records whether the onscreen soft-keyboard is currently up.

	@param up Flag indicating whether the onscreen soft-keyboard
	is now up or not */
	public void setKeyboardUpFlag(boolean up) {
		kbUp = up;
	}

	/** Marks the keyboard as lowered and hides the extra and function keys.
	Returns whether the function keys were visible. */
	public boolean backEvent() {
		// fnUp is read before lowerExtras(), because lowerExtras() clears it through
		// lowerFunkey().
		boolean fn = fnUp;
		kbUp = false;
		lowerExtras();
		return fn;
	}

	/** Raises the keyboard if it is not already up. */
	public void serverEvent() {
		// Only raises the keyboard and never lowers it, so repeated server requests leave it up.
		if (!kbUp) {
			raiseKeyboard();
		}
	}

	/** Shows the keyboard via the activity's handler. */
	private void raiseKeyboard() {
		kbUp = true;
		raiseExtras();
		// The keyboard and the function keys are never shown together; the extra keys stay with
		// either one.
		lowerFunkey();
		schedule(activity.showKeyboard);
	}

	/** Shows the function keys via the activity's handler. */
	private void raiseFunKeys() {
		// fnUp must be set before lowerKeyboard(). Otherwise lowerKeyboard() would post
		// hideExtraKeys after the showExtraKeys just posted, and the extras would end up hidden.
		fnUp = true;
		raiseExtras();
		lowerKeyboard();
		schedule(activity.showFunKeys);
	}

	/** Shows the extra keys via the activity's handler. */
	private void raiseExtras() {
		schedule(activity.showExtraKeys);
	}

	/** Hides the keyboard via the activity's handler. */
	private void lowerKeyboard() {
		kbUp = false;
		// The extra keys stay visible while the function keys are up.
		if (!fnUp) lowerExtras();
		schedule(activity.hideKeyboard);
	}

	/** Hides the function keys via the activity's handler. */
	private void lowerFunkey() {
		fnUp = false;
		schedule(activity.hideFunKeys);
	}

	/** Hides the extra keys via the activity's handler. */
	private void lowerExtras() {
		// Hiding the extra keys always hides the function keys too and clears fnUp.
		lowerFunkey();
		schedule(activity.hideExtraKeys);
	}

	/** Helper function to determine if at least one of the extra keys is depressed */
	public boolean isExtraKeyDown() {
		// The Shift keys and the command key are not counted here.
		return rightAltKey || rightCtrlKey || rightWinKey || leftAltKey || leftCtrlKey || leftWinKey;
	}

	/** Returns whether or not the functions keys are enabled or not. */
	public boolean functionKeysEnabled() {
		return functionsKey;
	}

	/** Sets whether or not the functions keys are enabled or not. */
	public void setFunctionsKeyEnabled(boolean val) {
		functionsKey = val;
	}

	/** Toggles the functions key's enabled status. */
	public void toggleFunctionsKey() {
		// toggle() only logs, using the old state, so it must run before the flag is flipped.
		toggle(functionsKey, "functions");
		functionsKey = !functionsKey;
	}

	/** Gets whether or not the Left Windows key is enabled or not. */
	public boolean leftWinKeyEnabled() {
		return leftWinKey;
	}

	/** Sets whether or not the Left Windows key is enabled or not. */
	public void setLeftWinKeyEnabled(boolean val) {
		leftWinKey = val;
	}

	/** Toggles the Left Windows keys enabled status. */
	public void toggleLeftWinKey() {
		toggle(leftWinKey, "left win");
		leftWinKey = !leftWinKey;
	}

	/** Gets whether or not the Command key is enabled or not. */
	public boolean commandKeyEnabled() {
		return commandKey;
	}

	/** Sets whether or not the command key is enabled or not. */
	public void setCommandKeyEnabled(boolean val) {
		commandKey = val;
	}

	/** Toggles the command key's enabled status. */
	public void toggleCommandKey() {
		toggle(commandKey, "command");
		commandKey = !commandKey;
	}

	/** Gets whether or not the left Alt key is enabled or not. */
	public boolean leftAltKeyEnabled() {
		return leftAltKey;
	}

	/** Sets whether or not the left Alt key is enabled or not. */
	public void setLeftAltKeyEnabled(boolean val) {
		leftAltKey = val;
	}

	/** Toggles the left Alt key's enabled status. */
	public void toggleLeftAltKey() {
		toggle(leftAltKey, "left alt");
		leftAltKey = !leftAltKey;
	}

	/** Gets whether or not the left Control key is enabled or not. */
	public boolean leftCtrlKeyEnabled() {
		return leftCtrlKey;
	}

	/** Sets whether or not the left Control key is enabled or not. */
	public void setLeftCtrlKeyEnabled(boolean val) {
		leftCtrlKey = val;
	}

	/** Toggles the left Control key's enabled status. */
	public void toggleLeftCtrlKey() {
		toggle(leftCtrlKey, "left ctrl");
		leftCtrlKey = !leftCtrlKey;
	}

	/** Gets whether or not the left Shift key is enabled or not. */
	public boolean leftShiftKeyEnabled() {
		return leftShiftKey;
	}

	/** Sets whether or not the left Shift key is enabled or not. */
	public void setLeftShiftKeyEnabled(boolean val) {
		leftShiftKey = val;
	}

	/** Toggles the left Shift key's enabled status. */
	public void toggleLeftShiftKey() {
		toggle(leftShiftKey, "left shift");
		leftShiftKey = !leftShiftKey;
	}

	/** Returns whether or not the right Windows key is enabled. */
	public boolean rightWinKeyEnabled() {
		return rightWinKey;
	}

	/** Sets whether or not the right Windows key is enabled. */
	public void setRightWinKeyEnabled(boolean val) {
		rightWinKey = val;
	}

	/** Toggles the right Windows key's enabled status.*/
	public void toggleRightWinKey() {
		toggle(rightWinKey, "right win");
		rightWinKey = !rightWinKey;
	}

	/** Sets whether or not the right Alt key is enabled. */
	public void setRightAltKeyEnabled(boolean val) {
		rightAltKey = val;
	}

	/** Toggles the right Alt keys enabled status.*/
	public void toggleRightAltKey() {
		toggle(rightAltKey, "right alt");
		rightAltKey = !rightAltKey;
	}

	/** Sets whether or not the right Ctrl key is enabled. */
	public void setRightCtrlKeyEnabled(boolean val) {
		rightCtrlKey = val;
	}

	/** Toggles the right Ctrl keys enabled status.*/
	public void toggleRightCtrlKey() {
		toggle(rightCtrlKey, "right ctrl");
		rightCtrlKey = !rightCtrlKey;
	}
	
	/** Retrieves the right shift key's enabled state. */
	public boolean rightShiftKeyEnabled() {
		return rightShiftKey;
	}
	
	/** Sets whether or not the right shift key is enabled. */
	public void setRightShiftEnabled(boolean enabled) {
		this.rightShiftKey = enabled;
	}
	
	/** Toggles the right shift key's enabled status. */
	public void toggleRightShiftKey() {
		toggle(rightShiftKey, "right shift");
		rightShiftKey = !rightShiftKey;
	}
	
	/** Clears the enabled flags of the Ctrl, Alt, Windows and command keys. */
	public void resetModifierKeys() {
		// The Shift keys and the functions key keep their state.
		rightCtrlKey = false;
        rightAltKey = false;
        rightWinKey = false;
        leftCtrlKey = false;
        leftAltKey = false;
        leftWinKey = false;
        commandKey = false;
	}

	/** Logs keyName and its beginning and ending toggle states.*/
	private void toggle(boolean keyArg, String keyName) {
		String from = "off";
		String to = "on";
		if (keyArg) {
			from = "on";
			to = "off";
		}
		LogWrapper.v("KeyboardManager toggle" + " - " + "Toggled " + keyName +
			" from " + from + " to " + to);
	}

	/** Helper function to determine if the winkey is enabled. */
	public boolean winKeyEnabled() {
		// True if either Windows key is on.
		return leftWinKeyEnabled() || rightWinKeyEnabled();
	}
	
	/** Returns if either shift key is enabled. */
	public boolean shiftKeyEnabled() {
		return leftShiftKeyEnabled() || rightShiftKeyEnabled();
	}
}
