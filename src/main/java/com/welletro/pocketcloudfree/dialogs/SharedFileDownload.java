/*
 * Shows a spinner while a shared file downloads, naming the file from the SharedFileObserver and
 * passing a user cancel back to that observer. Call prepare once the observer has a selected file
 * and before showing, because the message is only set there.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.cloud.SharedFileObserver;
import com.welletro.pocketcloudfree.helper.LogWrapper;

/**
 * Acts as the observer in an observer-observable pattern along with
 * {@link SharedFileObserver}
 */
public class SharedFileDownload extends ProgressDialog {
    private final SharedFileObserver callback;
    private final String message;

    public SharedFileDownload(Context context, final SharedFileObserver callback) {
        super(context);
        this.callback = callback;
        setProgressStyle(STYLE_SPINNER);
        // Loaded once and used in prepare as a format string that receives the file name.
        message = getContext().getResources().getString(R.string.downloading_file);
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new OnCancelListener() {

            // A back-key cancel reaches the observer's onCancel. Outside touches can't cancel,
            // because of setCanceledOnTouchOutside(false).
            public void onCancel(DialogInterface arg0) {
                LogWrapper.e("The user has canceled the download.");
                callback.onCancel();
            }
        });

    }

    public void prepare() {
        setMessage(String.format(message, callback.getSelectedFile().getFileName()));
    }
}
