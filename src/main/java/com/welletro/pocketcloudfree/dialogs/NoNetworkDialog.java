package com.welletro.pocketcloudfree.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * Tells that the device's own network (wifi or mobile) is off and offers its wireless settings.
 */
public class NoNetworkDialog extends NoSearchKeyDialog {

    private final DialogInterface.OnClickListener openSettings = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            try {
                getContext().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            } catch (ActivityNotFoundException e) {
                LogWrapper.e("No wireless settings screen.", e);
            }
        }
    };

    private final DialogInterface.OnClickListener dismissDialog = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
        }
    };

    public NoNetworkDialog(final Context context) {
        super(context);
        setIcon(AppUtils.getIcon());
        setTitle(R.string.no_network);
        setMessage(context.getText(R.string.wifi_disabled));
        setCancelable(true);
        setButton(BUTTON_POSITIVE, context.getText(R.string.go_to_settings), openSettings);
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), dismissDialog);
    }
}
