package com.welletro.pocketcloudfree.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.secure.Crypto;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * Android Market license check of the paid build. The checker and its obfuscated policy are set
 * up in the background; the market answers on a thread of its own. Only an allowed answer posts
 * the on-licensed callback; not licensed and every error show the unlicensed dialog, whose
 * buttons lead to the market or close the app.
 */
public class AndroidLicenseChecker extends AsyncTask<Void, Void, Void> implements LicenseCheckerCallback {

    // The market listing's public key, which the market's signed answers are checked against. It
    // is not part of these sources.
    private static final String BASE64_PUBLIC_KEY = "";

    private final Activity mActivity;
    private final Handler mHandler;
    private final Runnable mOnLicensed;

    private LicenseChecker mChecker;

    public AndroidLicenseChecker(Activity activity, Handler handler, Runnable onLicensed) {
        mActivity = activity;
        mHandler = handler;
        mOnLicensed = onLicensed;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final String deviceId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        AESObfuscator obfuscator = new AESObfuscator(Crypto.SALT, mActivity.getPackageName(), deviceId);
        mChecker = new LicenseChecker(mActivity, new ServerManagedPolicy(mActivity, obfuscator), BASE64_PUBLIC_KEY);
        LogWrapper.i("Checking license with Android Market.");
        mChecker.checkAccess(this);
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void allow() {
        LogWrapper.i("Android Market license check succeeded.");
        mChecker.onDestroy();
        mHandler.post(mOnLicensed);
    }

    /** {@inheritDoc} */
    @Override
    public void dontAllow() {
        LogWrapper.w("Android Market license check failed: not licensed.");
        mChecker.onDestroy();
        mHandler.post(showUnlicensed);
    }

    /** {@inheritDoc} */
    @Override
    public void applicationError(ApplicationErrorCode errorCode) {
        LogWrapper.e("Android Market license check could not be made: " + errorCode);
        mChecker.onDestroy();
        mHandler.post(showUnlicensed);
    }

    private final Runnable showUnlicensed = new Runnable() {
        public void run() {
            if (mActivity.isFinishing()) {
                // Don't update the UI if the Activity is finishing.
                LogWrapper.w("Activity was finishing, ignoring license response.");
                return;
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            alert.setTitle(R.string.lv_unlicensed_dialog_title);
            alert.setIcon(AppUtils.getIcon());
            alert.setMessage(R.string.lv_unlicensed_dialog_body);
            alert.setCancelable(false);
            alert.setPositiveButton(R.string.lv_buy_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getMarketLink(mActivity)));
                    try {
                        mActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LogWrapper.e("No play market!", e);
                    }
                    mActivity.finish();
                }
            });
            alert.setNegativeButton(R.string.lv_quit_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mActivity.finish();
                }
            });
            alert.show();
        }
    };
}
