package com.welletro.pocketcloudfree.markets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.PreferenceObfuscator;
import com.verizon.vcast.apps.LicenseAuthenticator;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.secure.Crypto;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class VcastLicenseChecker extends AsyncTask<Void, Integer, Void>{
	
	private static final String PREFS_FILE = "com.android.vending.licensing.ServerManagedPolicy";
	private static final String PREF_LAST_RESPONSE = "vcastLastResponse";
	private static final String LICENSED = "LICENSED";
	private static final String NOT_LICENSED = "NOT_LICENSED";
	
	private final Activity mActivity;
	private final Handler mHandler;
	private final Runnable mCallback;
	
	private PreferenceObfuscator mPreferences;
	private String mLastResponse;
	private Runnable goToMarket;
	private AlertDialog.Builder alert;
	/**
	 * Result code of checkLicense; -1 until doInBackground has run.
	 */
	private int isValid = -1;
	/**
	 * Set only for codes 50 and 52; goToMarket checks it, so for other failures OK only finishes
	 * the activity.
	 */
	private boolean needsToUpgrade = false;
	
	// Vcast License Checker
	protected LicenseAuthenticator mChecker;
	
	static public final String keyword="WysePocketCloudPro";
	
	public VcastLicenseChecker(Activity activity, Handler handler, Runnable callback){
		mActivity = activity;
		mHandler = handler;
		mCallback = callback;
		// Posted when the dialog's OK is pressed; it starts the store intent only when
		// needsToUpgrade is set.
		goToMarket = new Runnable() {
            public void run() {
            	if(needsToUpgrade) {
            		Intent i = new Intent(Intent.ACTION_VIEW);
		    		i.setData(Uri.parse("vzw://ky/"+keyword));
		    		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		mActivity.startActivity(i);
            	}
            }
        };
		SharedPreferences sp = mActivity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		final String deviceId = Settings.Secure.getString (mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		AESObfuscator o = new AESObfuscator(Crypto.SALT, mActivity.getPackageName(), deviceId);
		mPreferences = new PreferenceObfuscator(sp, o);
		// Defaults to NOT_LICENSED when nothing was saved; it is read once here, so a LICENSED
		// saved later in this run doesn't change it.
		mLastResponse = mPreferences.getString(PREF_LAST_RESPONSE, NOT_LICENSED);
		LogWrapper.i("VCAST: Last license response: " + mLastResponse);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		mChecker = new LicenseAuthenticator(mActivity);
		isValid = mChecker.checkLicense(keyword);
		return null;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCancelled(Void result) {
		LogWrapper.e("LicenseChecker timed out.");
		super.onCancelled(result);
	}
	@Override
	protected void onPostExecute(Void result){
		if (mActivity.isFinishing()) {
			// Don't update the UI if the Activity is finishing.
			LogWrapper.w("Activity was finishing, ignoring callback.");
			return;
		}
		
		// The upgrade message set here stays for codes 50 and 52; other failure codes replace it
		// in the switch.
		alert = new AlertDialog.Builder(mActivity);
		alert.setTitle(R.string.vcast_license_verification);
		alert.setIcon(AppUtils.getIcon());
		alert.setCancelable( false );
		alert
		.setMessage(R.string.vcast_unlicensed_upgrade);
		alert.setPositiveButton(mActivity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
                dialog.dismiss();

                //go to market
        		mHandler.post(goToMarket);
        		mActivity.finish();
            }
        });
		
		String code = "(not set)";
		boolean allow = false;
		// Codes 0 and 1 allow the app and refresh the cache. Code 107 sets the code text
		// "ERROR_UNABLE_TO_CONNECT_TO_CDS", and with a cached LICENSED the app still proceeds.
		switch (isValid) {
		case 0:
		case 1:
			allow = true;
			LogWrapper.e("Saving LICENSED preft.");
			mPreferences.putString(PREF_LAST_RESPONSE, LICENSED);
			mPreferences.commit();
			break;
		case 100:
			code = "ERROR_CONTENT_HANDLER";
			alert.setMessage(R.string.vcast_err_content);
			break;
		case 101:
			code = "ERROR_ILLEGAL_ARGUMENT";
			alert.setMessage(R.string.vcast_err_illegal_arg);
			break;
		case 52:
			code = "LICENSE_NOT_FOUND";
			needsToUpgrade = true;
			break;
		case 50:
			code = "LICENSE_VALIDATION_FAILED";
			needsToUpgrade = true;
			break;
		case 102:
			code = "ERROR_SEUCIRTY";
			alert.setMessage(R.string.vcast_err_security);
			break;
		case 106:
			code = "ERROR_GENERAL";
			alert.setMessage(R.string.vcast_err_general);
			break;
		case 107:
			code = "ERROR_UNABLE_TO_CONNECT_TO_CDS";
			alert.setMessage(R.string.vcast_err_cds_fail);
			break;
		default:
			code = "UNHANDLED (default)";
			alert.setMessage(R.string.vcast_unknown);
			LogWrapper.e("Failed to parse validation(" + isValid + ")");
			break;
		}
		
		if (allow) {
			LogWrapper.i("VCAST License validation succeeded.");
			proceed();
		} else {
			// A failed check still proceeds if an earlier run cached LICENSED; the error code is
			// only logged.
			if (mLastResponse != null && mLastResponse.equals(LICENSED)) {
				LogWrapper.w("Cached response is valid, error: " + code);
				proceed();
			} else {
				alert.show();
			}
		}
		
		super.onPostExecute(result);
	}
    
    /**
     * Posts the caller's callback only when both the handler and the callback are non-null.
     */
    private void proceed(){
    	if (mHandler != null && mCallback != null)
    		mHandler.post(mCallback);
    }
}
