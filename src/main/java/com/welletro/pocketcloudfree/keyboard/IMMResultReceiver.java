package com.welletro.pocketcloudfree.keyboard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

import com.welletro.pocketcloudfree.helper.LogWrapper;

/**
 * Receives results from the Android keyboard and transforms them into
 * string responses.
 *
 */
public class IMMResultReceiver extends ResultReceiver {
    public static final String RESULT_UNCHANGED_SHOWN =
        "RESULT_UNCHANGED_SHOWN";
    public static final String RESULT_UNCHANGED_HIDDEN =
        "RESULT_UNCHANGED_HIDDEN";
    public static final String RESULT_SHOWN = "RESULT_SHOWN";
    public static final String RESULT_HIDDEN = "RESULT_HIDDEN";
    public static final String UNKNOWN = "UNKNOWN";
    
    public static final String MSG_KEY = "kbResult";
    
    /**
     * -1 marks "no result yet". getResult() polls for a change from it, and lookup() maps -1 to
     * UNKNOWN because it matches none of the four cases.
     */
    public volatile int result = -1;
    
    public Handler mHandler;

    /**
     * Create a new IMMResultReceiver.
     * @param handler A handler to be sent a message with the result.
     */
    public IMMResultReceiver(Handler handler) {
        // Passing the handler to the superclass makes onReceiveResult run on that handler's
        // thread.
        super(handler);
        mHandler = handler;
    }

    @Override
    public void onReceiveResult(int result, Bundle data) {
        this.result = result;
        LogWrapper.i("RECEIVED " + lookup(result));
        if (mHandler != null) {
            Message m = Message.obtain(mHandler);
            // A result may arrive without a Bundle; one is created so the string can always be
            // attached.
            if (data==null) {
                data = new Bundle();
            }
            data.putString(MSG_KEY, lookup(result));
            m.setData(data);
            mHandler.sendMessage(m);
            
        }
    }

    /**
     * Get the result of the keyboard toggle attempt
     * @return A String representation of the result
     */
    public String getResult() {
        try {
            int i = 0;
            // i counts milliseconds: at most 8 sleeps of 100 ms (about 800 ms). An interrupt ends
            // the wait early. Either way the current value is returned, UNKNOWN if still -1.
            while (result == -1 && i < 800) {
                Thread.sleep(100);
                i += 100;
            }
        }
        catch (InterruptedException e) {
            // ignore
        }
        return lookup(result);
    }

    /**
     * Get the action taken based on an int result
     * @param val The integer result of the toggle
     * @return The string representation of the result
     */
    public static String lookup(int val) {
        switch (val) {
        case InputMethodManager.RESULT_HIDDEN:
            return RESULT_HIDDEN;
        case InputMethodManager.RESULT_SHOWN:
            return RESULT_SHOWN;
        case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
            return RESULT_UNCHANGED_HIDDEN;
        case InputMethodManager.RESULT_UNCHANGED_SHOWN:
            return RESULT_UNCHANGED_SHOWN;
        default:
            return UNKNOWN;
        }
    }

}
