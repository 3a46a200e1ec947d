package com.welletro.pocketcloudfree.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * This dialog is shown when sharing a file over NFC.
 *
 */
public class NfcTransmit extends ProgressDialog {

    /**
     * Constructor.
     *
     * @param context
     *        The context to create this dialog from.
     * @param callback
     *        The callback to execute when the user presses 'cancel'.
     * @param callback2
     *        The callback to execute when the user presses 'done' after
     *        the payload is sent.
     */
    public NfcTransmit(final Context context,
                       final DialogInterface.OnCancelListener callback,
                       final DialogInterface.OnClickListener callback2) {
        super(context);

        setIcon(AppUtils.getIcon());
        setProgressStyle(STYLE_SPINNER);
        setTitle(R.string.nfc_beam);
        String done = getContext().getResources().getString(R.string.done);
        setOnCancelListener(callback);
        // -1 equals DialogInterface.BUTTON_POSITIVE, so Done is the positive button.
        setButton(-1, done, callback2);
    }

    /**
     * Prepares the dialog to be shown.
     *
     * @param filename
     *        The name of the file that is being shared.
     */
    public void prepare(final String filename) {
        String message = getContext().getResources()
                             .getString(R.string.nfc_share_file);
        try {
            // Any formatting failure leaves the raw template as the message.
            // IllegalFormatException is a subclass of IllegalArgumentException, so it is caught
            // too.
            message = String.format(message, filename);
        } catch (NullPointerException e) {
            LogWrapper.e("The filename was null!", e);
        } catch (IllegalArgumentException e) {
            LogWrapper.e("The formatter was null!", e);
        }

        setMessage(message);
    }

}
