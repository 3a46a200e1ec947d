/*
 * ListActivity counterpart of ParentActivity with the same license and update handling. onResume
 * binds to the license and update checker services, registers their receivers and shows the
 * dialogs that the Conf flags call for on enterprise builds, and onPause releases all of it.
 * onCreateDialog builds the license, about and update dialogs by id.
 */
package com.welletro.pocketcloudfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.welletro.pocketcloudfree.dialogs.AboutDialog;
import com.welletro.pocketcloudfree.dialogs.DialogConstants;
import com.welletro.pocketcloudfree.dialogs.LicenseFailed;
import com.welletro.pocketcloudfree.dialogs.UpgradeEnterpriseAppDialog;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.services.LicenseCheckerService;
import com.welletro.pocketcloudfree.services.UpdateCheckerService;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class ParentListActivity extends ListActivity implements DialogConstants {
	
	/**
	 * Dialog ids passed to showDialog; they match ParentActivity's, so both kinds of screen use
	 * the same numbers.
	 */
	private static final int LICENSE_FAIL = 1000;
	private static final int SHOW_UPDATE = 1001;
	
	public Runnable showLicenseFailed = new Runnable() {
        public void run() {
         showDialog(LICENSE_FAIL);
        }
    };
	
   /**
    * Flags 0 only attach to an already running service; the binder is not used.
    */
   private ServiceConnection onService = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,IBinder rawBinder) {}                   
        public void onServiceDisconnected(ComponentName className) {}
    };
    
   private BroadcastReceiver licenseResultReceiver = new BroadcastReceiver() {
       @Override
       public void onReceive(final Context context, final Intent intent) {
           LogWrapper.e("Heared in Activity from license Fail");
           // Only status 0 schedules the license-failure dialog, posted through a Handler created
           // on the receiving thread.
           int rc = intent.getExtras().getInt(LicenseCheckerService.RESPONSE_STATUS);
           if (rc == 0) {
                final Handler handler = new Handler();
                handler.post(showLicenseFailed);
           }
       }
   };

   private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
       @Override
       public void onReceive(Context context, Intent intent) {
           if (AppUtils.isEnterprise() && Conf.IS_ENTERPRISE_UPDATE_NEEDED) {
               showDialog(SHOW_UPDATE);
           }
       }
   };
   
   @Override 
   protected void onPause() {
       super.onPause(); 
       // Releases what onResume set up; each receiver must have been registered there, or
       // unregisterReceiver throws.
       unregisterReceiver(updateReceiver);
       unregisterReceiver(licenseResultReceiver);
       unbindService(onService);
   }
   
   @Override 
   protected void onResume() {
       super.onResume();
       bindService(new Intent(this, LicenseCheckerService.class), onService, 0);
       bindService(new Intent(this, UpdateCheckerService.class), onService, 0);
       final IntentFilter filter = new IntentFilter(LicenseCheckerService.class.getName());
       registerReceiver(licenseResultReceiver, filter);
       final IntentFilter updateFilter = new IntentFilter("com.welletro.pocketcloudfree.services.updatecheckerservice");
       registerReceiver(updateReceiver, updateFilter);
       // Checking the flags on every resume catches results broadcast while the receivers were
       // off.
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
               
           // -1 builds the about dialog; an id not listed here returns null.
           case -1:
               dialog = new AboutDialog(this).create();
               break;
           case SHOW_UPDATE:
               dialog = new UpgradeEnterpriseAppDialog(this);
               break;
       }
       return dialog;
   }
  
}
