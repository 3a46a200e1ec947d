/*
 * Dialog reporting that license verification failed; its only button, Exit, clears the stored
 * license data and closes the dialog.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.licensing.LicenseUtils;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * If the license fails to be verified, show this.
 *
 */
public class LicenseFailed extends NoSearchKeyDialog {

    /**
     * Create and show the license failed dialog.
     *
     * @param context
     *            The context.
     */
    public LicenseFailed(final Context context) {
        super(context);
        setIcon(AppUtils.getIcon());
        setTitle(R.string.app_name);
        String msg = context.getString(R.string.license_verification_failed);
        String exit = context.getString(R.string.exit);
        setMessage(msg);
        setButton(DialogInterface.BUTTON_NEGATIVE, exit, doExit);
    }

    private OnClickListener doExit = new OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int option) {
            // The stored license is wiped before closing so that a later start does not reuse the
            // rejected key.
            LicenseUtils.clear(getContext());
            dismiss();
        }
    };

}
