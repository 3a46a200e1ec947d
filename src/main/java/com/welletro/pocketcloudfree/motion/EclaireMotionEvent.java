/*
 * Reports multitouch data (pointer count, ids and coordinates per index) straight from the wrapped
 * MotionEvent, overriding the base wrapper's single-pointer answers.
 */
package com.welletro.pocketcloudfree.motion;

import android.view.MotionEvent;

/**
 * Motion event wrapper for touch screen phones
 * 
 */
public class EclaireMotionEvent extends WrapMotionEvent {
	protected EclaireMotionEvent(MotionEvent event) {
		super(event);
	}

	@Override
	public final int getPointerCount() {
		return event.getPointerCount();
	}

	@Override
	public final int getPointerId(int index) {
		return event.getPointerId(index);
	}

	@Override
	public final float getX(int index) {
		return event.getX(index);
	}

	@Override
	public final float getY(int index) {
		return event.getY(index);
	}
}
