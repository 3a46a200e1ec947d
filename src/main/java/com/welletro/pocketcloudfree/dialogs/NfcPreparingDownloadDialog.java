package com.welletro.pocketcloudfree.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.nfc.NfcUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This dialog instructs the user that the app is preparing for a download.
 *
 */
public class NfcPreparingDownloadDialog extends ProgressDialog {

    private final DialogInterface.OnClickListener errorCallback;
    private final DialogInterface.OnCancelListener callback;

    /**
     * Constructor.
     *
     * @param context
     *        The context to create the dialog with.
     * @param errorCallback
     *              The {@link DialogInterface.OnClickListener} that is executed
     *              when the 'OK' click is received.  Only displays a button
     *              if the payload is invalid.
     * @param callback
     *              The callback that is executed when the cancel
     *              event is received.
     */
    public NfcPreparingDownloadDialog(final Context context,
                                      final DialogInterface.OnClickListener
                                                        errorCallback,
                                      final DialogInterface.OnCancelListener
                                                        callback) {
        super(context);

        this.callback = callback;
        this.errorCallback = errorCallback;
        setOnCancelListener(callback);

        setProgressStyle(STYLE_SPINNER);
        String message = getContext().getResources()
                                        .getString(R.string.nfc_prepare_download);
        setMessage(message);
    }


    /**
     * Prepares the dialog for the NFC payload.
     *
     * @param payload
     *        The payload that was sent over NFC.
     */
    public void prepare(final JSONObject payload) {
        // A null payload only fires callback and returns; the message is left unchanged.
        if (payload == null) {
            callback.onCancel(this);
            return;
        }

        String message;

        message = getContext()
                    .getResources()
                    .getString(R.string.nfc_prepare_download);
        try {
            // The template takes the file name from the payload.
            message = String.format(message,
                                    payload.getString(NfcUtils.NfcKeys.FILE_NAME.getName()));
        } catch (JSONException e) {
            LogWrapper.e("Failed to get file name from payload.", e);
            // A payload without a file name shows the corrupt message. The spinner is hidden and
            // an OK button bound to errorCallback is added.
            message = getContext()
                        .getResources()
                        .getString(R.string.nfc_corrupt);
            findViewById(android.R.id.progress).setVisibility(View.GONE);

            String ok = getContext().getResources().getString(R.string.ok);
            setButton(BUTTON_POSITIVE, ok, errorCallback);
        }
        setMessage(message);
    }

}
