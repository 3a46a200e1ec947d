/*
 * Wraps ProgressDialog as an indeterminate spinner with the app icon, with constructors that take
 * the title and message as resource IDs or as strings. One constructor also installs a key
 * listener that swallows the search key and posts a caller-supplied exit runnable when the back
 * key is released. The prepare methods re-set the text when an instance is reused: one takes plain
 * strings, the other takes an address parsed out of an intent.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.KeyEvent;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.licensing.LicenseUtils;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * Common Spin while waiting dialog
 */
public class SpinnerProgressDialog extends ProgressDialog {

    public SpinnerProgressDialog(Context context, int title, final Handler handler, final Runnable exit) {
        super(context);
        this.setTitle(title);
        this.setProgressStyle(STYLE_SPINNER);
        this.setIcon(AppUtils.getIcon());

        this.setOnKeyListener(new DialogInterface.OnKeyListener() {

            // Returning true consumes search, so it has no effect while the spinner shows. Back
            // returns false, so the dialog's own back handling still runs after exit is posted.
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean retval = false;

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_SEARCH:
                        // Swallow this event.
                        retval = true;
                        break;

                    case KeyEvent.KEYCODE_BACK:
                        // Only the key-up event posts exit, so one press runs it once rather than
                        // on both down and up.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            // Posting through the handler runs exit later on that handler's
                            // thread, not inline in this callback.
                            handler.post(exit);
                        }
                        break;
                }

                return retval;
            }
        });

    }

    public SpinnerProgressDialog(Context context, String title, String message) {
        super(context);
        this.setTitle(title);
        this.setProgressStyle(STYLE_SPINNER);
        this.setIcon(AppUtils.getIcon());
        this.setMessage(message);
    }

    public SpinnerProgressDialog(Context context, int titleId, String message) {
        super(context);
        this.setTitle(titleId);
        this.setProgressStyle(STYLE_SPINNER);
        this.setIcon(AppUtils.getIcon());
        this.setMessage(message);
    }

    /**
     * Message-only variant: no title is set, and the message ID is resolved through the dialog's
     * own context.
     */
    public SpinnerProgressDialog(Context context, int message) {
        super(context);
        this.setIcon(AppUtils.getIcon());
        this.setMessage(getContext().getString(message));
        this.setProgressStyle(STYLE_SPINNER);
        this.setIcon(AppUtils.getIcon());

    }

    public SpinnerProgressDialog(Context context, int titleId, int messageId) {
        super(context);
        this.setTitle(titleId);
        this.setProgressStyle(STYLE_SPINNER);
        this.setIcon(AppUtils.getIcon());
        Resources res = context.getResources();
        this.setMessage(res.getString(messageId));
    }

    /**
     * Whenever the dialog or activity holding this dialog are reused, this will
     * set the window title, progress type, and message to relevant values
     */
    public void prepare(Context context, String title, String message) {
        this.setProgressStyle(STYLE_SPINNER);
        this.setTitle(title);
        this.setMessage(message);
    }

    /**
     * Set message based on the url used in the intent (from the previous
     * activity)
     */
    public void prepare(Intent intent) {
        LicenseUtils.PCWSUri uri = LicenseUtils.parseIntent(intent);

        // Set the URI for the progress dialog message.
        String address = uri.uri().toString();
        String tmpMsg = getContext().getString(R.string.fetching_address_info);
        // fetching_address_info is a format string that receives the URI LicenseUtils.parseIntent
        // extracted from the intent.
        String msg = String.format(tmpMsg, address);
        setMessage(msg);
    }

}
