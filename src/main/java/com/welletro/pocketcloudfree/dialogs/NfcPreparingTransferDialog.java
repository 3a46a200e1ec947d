package com.welletro.pocketcloudfree.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.util.IllegalFormatException;

/**
 * This dialog is shown when preparing a share with a peer via NFC.
 *
 */
public class NfcPreparingTransferDialog extends ProgressDialog {

    /**
     * Constructor.
     *
     * @param context
     *          The context from which to create this dialog.
     * @param callback
     *          The callback to execute when the user presses 'cancel'
     *          to abort.
     */
    public NfcPreparingTransferDialog(final Context context,
                                      final
                                      DialogInterface.OnCancelListener callback) {
        super(context);
        setProgressStyle(STYLE_SPINNER);
        setOnCancelListener(callback);
        // Sets a message right away, so the dialog has text before a file name is known.
        prepare("");
    }

    /**
     * Prepares this dialog to be shown.
     *
     * @param filename
     *        The name of the file being transferred.
     *
     */
    public void prepare(final String filename) {
        String message = getContext()
                .getResources()
                .getString(R.string.nfc_prepare_share);
        try {
            // On a null or invalid template, the unformatted string is shown instead.
            message = String.format(message, filename);
        } catch (NullPointerException e) {
            LogWrapper.e("Format was null!", e);
        } catch (IllegalFormatException e) {
            LogWrapper.e("Unable to format message!", e);
        }
        setMessage(message);
    }
}
