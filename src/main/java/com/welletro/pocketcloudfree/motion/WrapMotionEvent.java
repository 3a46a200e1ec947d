/*
 * Wraps an Android MotionEvent behind one interface and sorts input into touch, HTC pen or mouse.
 * wrap() builds the multitouch subclass unless creating it has already thrown VerifyError; after
 * that, every call builds this base class. The base class reports exactly one pointer, with id 0.
 * getAction and getButton turn pen and mouse codes into MotionEvent actions and the ACTION_*_CLICK
 * constants. When nothing matches, they fall back to the raw action and to left click.
 */
package com.welletro.pocketcloudfree.motion;

import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.htc.pen.PenEvent;
import com.welletro.pocketcloudfree.helper.LogWrapper;

public class WrapMotionEvent {
	protected MotionEvent event;

	public static final int ACTION_LEFT_CLICK = 1;
	public static final int ACTION_MIDDLE_CLICK = 2;
	public static final int ACTION_RIGHT_CLICK = 3;
	public static final int ACTION_HOVER_MOVE = 7;
	public static final int ACTION_SCROLL = 8;
	public static final int AXIS_VSCROLL = 9;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	/**
	 * Shared by all calls and only ever cleared, so after one VerifyError the subclass is not
	 * tried again for the life of the process.
	 */
	private static boolean useEclaire = true;

	public static WrapMotionEvent wrap(MotionEvent event) {
		WrapMotionEvent wrapEvent = null;
		try {
			if (useEclaire) {
				wrapEvent = new EclaireMotionEvent(event);
			}
			
		} catch (VerifyError e) {
			useEclaire = false;
		}
		
		if (wrapEvent == null) {
			wrapEvent = new WrapMotionEvent(event);
		}
		
		return wrapEvent;
	}

	public final int getAction() {
		if (isPenEvent()) {
			int penAction = PenEvent.PenAction(event);

			// Map HTC pen actions to motion event actions
			switch (penAction) {
			case 30:
				return MotionEvent.ACTION_DOWN;
			case 31:
				return MotionEvent.ACTION_UP;
			case 32:
				return MotionEvent.ACTION_MOVE;
			}
		}

		// Pen codes other than the three mapped above, and every non-pen event, return the event's
		// raw action.
		return event.getAction();
	}

	public int getPointerCount() {
		return 1;
	}

	public int getPointerId(int index) {
		verifyPointerIndex(index);
		return 0;
	}

	public final float getX() {
		return event.getX();
	}

	public float getX(int index) {
		verifyPointerIndex(index);
		return getX();
	}

	public final float getY() {
		return event.getY();
	}

	public float getY(int index) {
		verifyPointerIndex(index);
		return getY();
	}

	private void verifyPointerIndex(int index) {
		// Index 0 is the only pointer this base wrapper exposes, which matches its pointer count
		// of 1.
		if (index > 0) {
			throw new IllegalArgumentException(
					"Invalid pointer index for Donut/Cupcake");
		}
	}

	public boolean isPenEvent() {
		boolean penEvent = false;

		try {
			// Any exception from the pen library is swallowed and counts as not a pen event.
			penEvent = PenEvent.isPenEvent(event);
		} catch (Exception e) {
		}

		return penEvent;
	}

	public boolean isMouseEvent() {
		return (Build.VERSION.SDK_INT > 8) &&
				event.getSource() == InputDevice.SOURCE_MOUSE;
	}

	public boolean isPenOrMouseEvent() {
		boolean penOrMouseEvent = false;
		if (isMouseEvent()) {
			penOrMouseEvent = true;
			LogWrapper.i("Mouse event detected");
		} else {
			penOrMouseEvent = isPenEvent();
		}

		return penOrMouseEvent;
	}

	public int getButton() {
		// Stays left click unless a pen button code or the mouse button state says otherwise; a
		// button state with several buttons held matches no case and keeps left.
		int button = ACTION_LEFT_CLICK;

		if (isPenEvent()) {
			int penButton = PenEvent.PenButton(event);

			// HTC pen button codes
			switch (penButton) {
			case 40:
				LogWrapper.i("PEN no button");
				break;
			case 41:
				LogWrapper.i("PEN 1 button");
				button = ACTION_RIGHT_CLICK;
				break;
			case 42:
				LogWrapper.i("PEN 2 button");
				button = ACTION_MIDDLE_CLICK;
				break;
			}
		} else if (isMouseEvent() && Build.VERSION.SDK_INT > 13)	{
			//Ice Cream Sandwich or above
			int buttonState = event.getButtonState();
			switch (buttonState)	{
			case MotionEvent.BUTTON_TERTIARY:
				button = ACTION_MIDDLE_CLICK;
				break;
			case MotionEvent.BUTTON_SECONDARY:
				button =  ACTION_RIGHT_CLICK;
				break;
			}
		}

		return button;
	}

}
