/*
 * Indeterminate spinner shown while a login runs. Cancelling it with the back key closes it, logs
 * out of Jingle and tells the optional callback that the state changed.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.autodiscovery.AutoDiscoveryCallback;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;

/**
 * Shows 'login in progress'.
 *
 */
public class LoginProgressDialog extends ProgressDialog {

    /**
     * Constructor.
     *
     * @param context
     *            The context.
     * @param callback
     *            Notified of the state change when the login is cancelled.
     */
    public LoginProgressDialog(final Context context,
                               final AutoDiscoveryCallback callback) {
        super(context);
        setIndeterminate(true);
        // Touches outside are ignored, but the back key still cancels because the dialog is
        // cancelable.
        setCanceledOnTouchOutside(false);
        setCancelable(true);

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                dialog.dismiss();
                JingleWrapper.getInstance().logoutJingle(getContext());
                // The callback may be null; the logout above still happens.
                if (callback != null) {
                    callback.notifyStateChange();
                }
            }
        });

        setMessage(context.getResources().getText(R.string.inprogress));
    }
}
