package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * Google asked for a captcha, which can only be answered on its web sign-in page: OK opens that
 * page in the browser, Cancel closes the dialog.
 */
public class CaptchaDialog extends AlertDialog.Builder {

    /** Google's web sign-in, where captchas and second factors are answered. */
    static final String WEB_LOGIN_URL = "https://mail.google.com";

    public CaptchaDialog(final Context context) {
        super(context);
        setTitle(R.string.captcha_required_t);
        setMessage(R.string.captcha_required);
        setIcon(AppUtils.getIcon());
        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                openWebLogin(context);
            }
        });
        setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
    }

    static void openWebLogin(final Context context) {
        LogWrapper.i("sending to web browser for captcha or two factor");
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_LOGIN_URL)));
        } catch (ActivityNotFoundException e) {
            LogWrapper.e("No browser!", e);
        }
    }
}
