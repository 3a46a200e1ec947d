/*
 * Builds a dialog telling a free user they have reached the connection limit, with an upgrade
 * button and an OK button that dismisses it. It extends AlertDialog.Builder, so callers still need
 * to create or show the dialog from it. The upgrade button opens the full app's store listing
 * through an ACTION_VIEW intent.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class ConnectionLimitDialog extends AlertDialog.Builder {
    /**
     * Kept so the button listeners, which run after construction, can start activities.
     */
    private final Context mContext;

    public ConnectionLimitDialog(Context context) {
        super(context);

        mContext = context;
        setIcon(AppUtils.getIcon());

        StringBuilder message = new StringBuilder();
        message.append(context.getResources().getString(R.string.free_connection_limit));

        // Build variant selector: 1 = VCAST build, 2 = generic build, otherwise Android market.
        switch (0) {
        case 1:
            message.append("\n");
            message.append(context.getResources().getString(R.string.vcast_upgrade));
            setPositiveButton(context.getResources().getText(R.string.free_upgrade_now),
                    vcastLauncher);
            break;
        case 2:
            LogWrapper.w("There is no market launcher for generic build.");
            break;
        default:
            // androidLauncher is already set here: field initializers run right after
            // super(context), before the rest of the constructor body.
            setPositiveButton(context.getResources().getText(R.string.free_upgrade_now),
                    androidLauncher);
            break;
        }

        setMessage(message.toString());

        setCancelable(true);

        setNegativeButton(context.getResources().getText(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
    }

    private DialogInterface.OnClickListener vcastLauncher = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            LogWrapper.i("Launching VCAST Market.");
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("vzw://ky/WysePocketCloudPro"));
            mContext.startActivity(intent);
        }
    };
    /**
     * Opens the store link from AppUtils as a separate activity.
     */
    private DialogInterface.OnClickListener androidLauncher = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            LogWrapper.i("Launching Android Market.");

            String marketLink = AppUtils.getFullRemoteDesktopMarketLink();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));
            // With this flag, resetting the task clears the store activity from it, so returning
            // to the app does not land back in the store.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            mContext.startActivity(intent);
        }
    };
}
