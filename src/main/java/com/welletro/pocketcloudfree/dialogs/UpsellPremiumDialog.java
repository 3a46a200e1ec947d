package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.filebrowser.phone.FileBrowserSettingsActivity;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * A Builder, not a dialog: tells the user a feature needs premium and offers to open the premium
 * pane of the file-browser settings.
 */
public class UpsellPremiumDialog extends AlertDialog.Builder {
    private final Context mContext;

    public UpsellPremiumDialog(Context context, int titleRes, int messageRes) {
        super(context);

        mContext = context;
        setIcon(AppUtils.getIcon());
        setTitle(titleRes);
        setMessage(messageRes);
        setCancelable(true);

        setPositiveButton(R.string.go_premium, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                LogWrapper.i("Opening premium settings.");
                Intent intent = new Intent(mContext, FileBrowserSettingsActivity.class);
                intent.putExtra("premium", true);
                mContext.startActivity(intent);
            }
        });

        setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
    }
}
