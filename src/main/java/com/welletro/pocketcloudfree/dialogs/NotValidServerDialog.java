package com.welletro.pocketcloudfree.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.licensing.LicenseUtils;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * This dialog is shown when the user connects to a PCWS server that could
 * not be used. It shows the address that failed.
 *
 */
public class NotValidServerDialog extends NoSearchKeyDialog {

    /**
     * The basic constructor.
     *
     * @param context The context to create this dialog in.
     * @param exitListener
     *              The callback to execute when the user clicks 'exit'.
     */
    public NotValidServerDialog(final Context context,
                                final DialogInterface.OnClickListener
                                                    exitListener) {
        super(context);
        setTitle(R.string.connection_problem);
        setIcon(AppUtils.getIcon());
        String exit = getContext().getResources().getString(R.string.exit);
        setButton(DialogInterface.BUTTON_POSITIVE, exit, exitListener);
        // The base message is set here so the dialog has text even if prepare is never called.
        setMessage(getContext().getString(R.string.address_fail));
    }

    /**
     * Prepares the dialog by showing the user which address could not
     * be used.
     *
     * @param intent
     *        The intent that was supposed to open a session.
     */
    public void prepare(final Intent intent) {
        LicenseUtils.PCWSUri uri = LicenseUtils.parseIntent(intent);

        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append(getContext().getString(R.string.address_fail));

        // Session info takes precedence. The raw invalid URI is shown only when there is no
        // session info, and otherwise just the base message.
        if (uri.containsSessionInfo()) {
            msgBuilder.append("\n").append(uri.toString());
        } else if (uri.invalidUri()) {
            msgBuilder.append("\n").append(uri.getInvalidUri());
        }

        setMessage(msgBuilder.toString());
    }
}
