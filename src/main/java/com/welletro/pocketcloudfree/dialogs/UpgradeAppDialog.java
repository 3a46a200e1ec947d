/*
 * Offers an upgrade with a message and two buttons: the positive one opens a store listing and the
 * negative one closes the dialog. The three listener fields are built before the constructor body
 * runs. The constructor then picks a launcher for the positive button, builds the message and sets
 * it. Both launchers start an ACTION_VIEW intent through the context passed to the constructor.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * This dialog will use the vzw application URI to start the application
 * (if there is one for the current build) or an android browser intent to load
 * the market
 */
public class UpgradeAppDialog extends NoSearchKeyDialog {

    private final Context mContext;
    private static final String TAG = "UpgradeAppDialog";

    private DialogInterface.OnClickListener dismissDialog = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
        }
    };

    /**
     * Opens a fixed custom-scheme URI with ACTION_VIEW through mContext.
     */
    private DialogInterface.OnClickListener vcastLauncher = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int whichButton) {
            LogWrapper.i("Launching VCAST Market.");
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse("vzw://ky/WysePocketCloudPro"));
            mContext.startActivity(intent);

        }
    };

    private DialogInterface.OnClickListener androidLauncher = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int whichButton) {
            LogWrapper.i("Launching Android Market.");
            // The store link comes from AppUtils and is opened with ACTION_VIEW.
            String marketLink = AppUtils.getFullRemoteDesktopMarketLink();
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(marketLink));
            // NEW_TASK lets the intent start even when mContext is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogWrapper.e("No play market!", e);
                Toast
                        .makeText(getContext(), "Google Play not found",
                                Toast.LENGTH_LONG).show();
            }
        }
    };

    public UpgradeAppDialog(Context context) {
        super(context);
        mContext = context;
        LogWrapper.v("UpgradeAppDialog.UpgradeAppDialog in");
        setTitle(R.string.free_upgrade);
        setIcon(AppUtils.getIcon());

        StringBuilder message = new StringBuilder();
        message.append(context.getResources().getString(R.string.free_upgrade_reasons));
        // The selector is the constant 0, so the default branch runs and the positive button gets
        // androidLauncher.
        switch (0) {
            case 1:
                message.append("\n");
                message.append(context.getResources().getString(R.string.vcast_upgrade));
                setButton(BUTTON_POSITIVE, context.getResources().getText(R.string.free_upgrade_now),
                        vcastLauncher);
                break;
            case 2:
                LogWrapper.w("There is no market launcher for generic build.");
                break;
            default:
                setButton(BUTTON_POSITIVE, context.getResources().getText(R.string.free_upgrade_now),
                        androidLauncher);
                break;
        }
        // Set after the switch so that any text appended inside a case is included.
        setMessage(message.toString());
        // Cancelable, so the back key closes the dialog as well as the negative button.
        setCancelable(true);
        setButton(BUTTON_NEGATIVE, context.getResources().getText(R.string.cancel), dismissDialog);
    }

}
