package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.autodiscovery.AutoDiscoveryCallback;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * Google asked for the account's second factor, which can only be given on its web sign-in page:
 * OK opens that page in the browser. Either button then lets the callback refresh its sign-in
 * state.
 */
public class SecondFactorDialog extends AlertDialog.Builder {

    public SecondFactorDialog(final Context context, final AutoDiscoveryCallback callback) {
        super(context);
        setMessage(R.string.twofactor_required);
        setIcon(AppUtils.getIcon());
        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                CaptchaDialog.openWebLogin(context);
                callback.notifyStateChange();
            }
        });
        setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                callback.notifyStateChange();
            }
        });
    }
}
