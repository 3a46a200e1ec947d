package com.welletro.pocketcloudfree.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * A newer enterprise build is out: Download opens the link the update check returned.
 */
public class UpgradeEnterpriseAppDialog extends NoSearchKeyDialog {

    private String mUrl;

    private final DialogInterface.OnClickListener download = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            LogWrapper.i("Downloading the new version from " + mUrl);
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
            } catch (ActivityNotFoundException e) {
                LogWrapper.e("No application can open " + mUrl, e);
            }
        }
    };

    private final DialogInterface.OnClickListener dismissDialog = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
        }
    };

    public UpgradeEnterpriseAppDialog(final Context context) {
        super(context);
        setIcon(AppUtils.getIcon());
        setTitle(R.string.enterprise_version);
        setMessage(context.getText(R.string.new_version_found));
        setCancelable(true);
        setButton(BUTTON_POSITIVE, context.getText(R.string.download), download);
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), dismissDialog);
    }

    /**
     * Sets the link Download opens.
     */
    public void prepare(final String url) {
        mUrl = url;
    }
}
