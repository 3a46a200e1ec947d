/*
 * Base activity that, while resumed, binds to the license and update checker services and listens
 * for their broadcasts, showing a license-failure or update dialog on enterprise builds. onResume
 * binds and registers both receivers and onPause releases them, so the two must be changed
 * together. onCreateDialog maps dialog ids to the app's dialogs, and subclasses share helpers for
 * fades, slide transitions, toasts and a memory probe before large bitmaps.
 */
package com.welletro.pocketcloudfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.welletro.pocketcloudfree.dialogs.AboutDialog;
import com.welletro.pocketcloudfree.dialogs.DialogConstants;
import com.welletro.pocketcloudfree.dialogs.LicenseFailed;
import com.welletro.pocketcloudfree.dialogs.UpgradeEnterpriseAppDialog;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.keyboard.Scancodes;
import com.welletro.pocketcloudfree.services.LicenseCheckerService;
import com.welletro.pocketcloudfree.services.UpdateCheckerService;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class ParentActivity extends Activity implements Scancodes,  
                                                        DialogConstants {
	
	protected static final int PIXELS_BUFFER_SIZE = 20000;
	/**
	 * Result code for failures; 2 stays clear of RESULT_OK (-1), RESULT_CANCELED (0) and
	 * RESULT_FIRST_USER (1).
	 */
	protected static final int RESULT_ERROR = 2;
	protected static final int LICENSE_FAIL = 1000;
	private static final int SHOW_UPDATE = 1001;
	
	/**
	 * Kept as a Runnable so the license receiver can post it to the main thread's queue instead of
	 * opening the dialog within onReceive.
	 */
	public Runnable showLicenseFailed = new Runnable() {
		public void run() {
		 showDialog(LICENSE_FAIL);
		}
	};
	
	/**
	 * Bound with flags 0, so it only attaches to a service that is already running; the callbacks
	 * ignore the binder.
	 */
	private ServiceConnection onService = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,IBinder rawBinder) {}

		public void onServiceDisconnected(ComponentName className) {}
	};

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtils.isEnterprise() && Conf.IS_ENTERPRISE_UPDATE_NEEDED) {
                showDialog(SHOW_UPDATE);
            }
        }
    };
    
	private BroadcastReceiver licenseResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		    LogWrapper.e("Heared in Activity from license Fail");
	        // Only status 0 opens the license-failure dialog; any other value is ignored.
	        int rc = intent.getExtras().getInt(LicenseCheckerService.RESPONSE_STATUS);
	        if (rc == 0) {
		         final Handler handler = new Handler();
		         handler.post(showLicenseFailed);
       	    }
	    }
	};
	
	@Override 
	protected void onPause() {
    	super.onPause(); 
    	unregisterReceiver(licenseResultReceiver);
    	unregisterReceiver(updateReceiver);
    	unbindService(onService);
	}
	
	@Override 
	protected void onResume() {
    	super.onResume();
    	bindService(new Intent(this, LicenseCheckerService.class), onService, 0);
        bindService(new Intent(this, UpdateCheckerService.class), onService, 0);
       	// The license broadcast's action is the service's fully qualified class name.
       	final IntentFilter filter = new IntentFilter(LicenseCheckerService.class.getName());
	    registerReceiver(licenseResultReceiver, filter);
        final IntentFilter updateFilter = new IntentFilter("com.welletro.pocketcloudfree.services.updatecheckerservice");
        registerReceiver(updateReceiver, updateFilter);
		// The Conf flags are also checked here, so a result that arrived while the receivers were
		// unregistered still shows its dialog.
		if (AppUtils.isEnterprise()) {
			if (Conf.ONLINE_LICENSE_CHECKFAILED) {
	        	showDialog(LICENSE_FAIL);
			}
            if (Conf.IS_ENTERPRISE_UPDATE_NEEDED) {
                showDialog(SHOW_UPDATE);
            }
	    }
	}
		
	@Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog dialog = null;
        switch (id) {
            case LICENSE_FAIL:
                dialog = new LicenseFailed(this);
                break;
                
            // -1 is the about dialog; an id not listed here returns null.
            case -1:
                dialog = new AboutDialog(this).create();
                break;
                
            case SHOW_UPDATE:
                dialog = new UpgradeEnterpriseAppDialog(this);
                break;
        }
        return dialog;
    }
	
	protected void fade(final View toFade, boolean startVisible) {
		fade(toFade, startVisible, .1f, 1f, 533);
	}
	
	protected void fade(final View toFade, boolean startVisible, float startAlpha, float endAlpha, long duration) {
		float start;
		float end;
		// startVisible picks the direction: with the defaults, true fades 0.1 to 1 and false fades
		// 1 to 0.1 over 533 ms; setFillAfter keeps the final alpha once the animation ends.
		if (startVisible) {
			start = startAlpha;
			end = endAlpha;
		} else {
			start = endAlpha;
			end = startAlpha;
		}
		final AlphaAnimation fade = new AlphaAnimation(start, end);
		fade.setDuration(duration);
		fade.setFillAfter(true);
		toFade.startAnimation(fade);
	}
	
protected Animation inFromRightAnimation() {

	// Slides in from one parent width to the right over 250 ms, speeding up; the three methods
	// below use the same timing and change only the direction.
	Animation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	);
	inFromRight.setDuration(250);
	inFromRight.setInterpolator(new AccelerateInterpolator());
	return inFromRight;
}


protected Animation outToLeftAnimation() {

	Animation outtoLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	);
	outtoLeft.setDuration(250);
	outtoLeft.setInterpolator(new AccelerateInterpolator());
	return outtoLeft;
}
	

protected Animation inFromLeftAnimation() {

	Animation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	);
	inFromRight.setDuration(250);
	inFromRight.setInterpolator(new AccelerateInterpolator());
	return inFromRight;
}


protected Animation outToRightAnimation() {

	Animation outtoRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	);
	outtoRight.setDuration(250);
	outtoRight.setInterpolator(new AccelerateInterpolator());
	return outtoRight;
}

	protected void showToast(final int stringId) {
		Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
	}

	protected boolean checkMemoryForBitmap(int pixelWidth, int pixelHeight) {

		try {

			// allow for a buffer so that later allocations are less likely to run out of memory
			Bitmap testMap = Bitmap.createBitmap(pixelWidth + 400, pixelHeight + 400, Bitmap.Config.RGB_565);
			Canvas bitCanvas = new Canvas(testMap);

		} catch (OutOfMemoryError e) {

			// Returns false on OutOfMemoryError; System.gc only requests that memory be reclaimed
			// before the caller goes on.
			System.gc();
			return false;
		}
		System.gc();

		return true;

	}
}
