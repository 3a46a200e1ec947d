package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.welletro.pocketcloudfree.helper.LogWrapper;

/**
 * A subclass of {@link AlertDialog} that consumes the key
 * search event and does nothing with it.
 *
 */
public class NoSearchKeyDialog extends AlertDialog {

    /**
     * Constructor.
     */
    public NoSearchKeyDialog(final Context context) {
        super(context);
        // Every subclass gets the search key blocked through this listener.
        setOnKeyListener(noSearchKeyListener);
    }


    /**
     * The {@link OnKeyListener} that will kill the search event.
     */
    public OnKeyListener noSearchKeyListener =
                                        new OnKeyListener() {
        public boolean onKey(final DialogInterface dialog,
                             final int keyCode,
                             final KeyEvent event) {
            boolean consumed = false;
            // Only events with a repeat count of zero are consumed. Auto-repeats fall through to
            // default handling.
            if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                && (event.getRepeatCount() == 0)) {
                LogWrapper.v("Ignoring key search event.");
                consumed = true;
            }
            return consumed;
        }
    };

}
