package com.welletro.pocketcloudfree;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.welletro.pocketcloudfree.helper.LogWrapper;

/**
 * ViewFlipper that works around Android issue 6191, where detaching the
 * flipper from its window can throw an IllegalArgumentException on older
 * platform versions.
 */
public class SafeViewFlipper extends ViewFlipper {

    public SafeViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     * 
     * @param context
     */
    public SafeViewFlipper(Context context) {
        super(context);
    }

    /**
     * on Detach from Window workaround for android issue 6191
     */
    protected void onDetachedFromWindow() {
        // Before Honeycomb, the super call can throw IllegalArgumentException on detach; it is
        // caught and logged instead of crashing the activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            try {
                super.onDetachedFromWindow();
            } catch (IllegalArgumentException e) {
                LogWrapper.e("Android project  issue 6191  workaround.");
            } finally {
                // Runs even when the super call threw, so the flipper never keeps flipping after
                // it leaves the window.
                super.stopFlipping();
            }
        } else {
            // Newer platforms take the plain path with no catch.
            super.onDetachedFromWindow();
        }
    }

}
