/*
 * Shows its message as a long toast in the browser interface's activity.
 */
package com.welletro.pocketcloudfree.runnables;

import android.widget.Toast;

import com.welletro.pocketcloudfree.browser.BrowserInterface;

public class ToastRunnable extends SerializableRunnable {

    private static final long serialVersionUID = -6455760905495066588L;
    String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ToastRunnable(BrowserInterface browserInterface, String message) {
        super(browserInterface);
        this.message = message;
    }

    @Override
    public void run() {
        // Nothing is shown when the activity or message is null; getInterface itself must be
        // non-null, and setMessage can change the text before run.
        if (getInterface().getActivity() != null && message != null) {
            Toast.makeText(getInterface().getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

}
