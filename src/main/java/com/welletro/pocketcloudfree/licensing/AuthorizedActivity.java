/*
 * Base activity that, while in the foreground, binds to the license-checker and update-checker
 * services and listens for their broadcasts. onResume binds both services and registers both
 * receivers, and onPause undoes that, so the two methods must stay paired. A failed license result
 * posts a runnable to the handler made in onCreate, which shows the license-failed dialog;
 * dismissing that dialog finishes the activity. An update broadcast stores its url in a field that
 * onPrepareDialog hands to the upgrade dialog before it appears. The application context is also
 * kept in a static field for code that has no activity reference.
 */
package com.welletro.pocketcloudfree.licensing;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.welletro.halo.DWAuth;
import com.welletro.pocketcloudfree.app.ApplicationActivity;
import com.welletro.pocketcloudfree.dialogs.LicenseFailed;
import com.welletro.pocketcloudfree.dialogs.UpgradeEnterpriseAppDialog;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.services.LicenseCheckerService;
import com.welletro.pocketcloudfree.services.UpdateCheckerService;

public class AuthorizedActivity extends ApplicationActivity
{
    /**
     * Status values read from the status extra of the license broadcast.
     */
    public static final int FAILED = 0;
    public static final int SUCCESS = 1;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    protected final int LICENSE_FAILED = 3000;
    protected final int UPGRADE = 3001;
    /**
     * True when a bind in onResume returned true; onPause calls unbindService only in that case.
     */
    private boolean serviceBound = false;
    private Handler mHandler;
    /**
     * Static and shared by every instance; overwritten on each onCreate and onResume, and null
     * until the first onCreate runs.
     */
    private static Context appContext;
    public static DWAuth ccManager;
    private String url = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created on the thread running onCreate (the main thread), so posted runnables run there.
        mHandler = new Handler();
        appContext = getApplicationContext();
    }

    /**
     * Posted through mHandler by the license receiver when the status is FAILED.
     */
    public Runnable showLicenseFailed = new Runnable()
    {
        @Override
        public void run()
        {
            showDialog(LICENSE_FAILED);
        }
    };

    /**
     * Finishes the activity whichever button was clicked; protected so subclasses can attach it to
     * their own dialogs.
     */
    protected DialogInterface.OnClickListener closeOnCancel = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int whichButton)
        {
            finish();
        }
    };
    /**
     * Attached to the license-failed dialog, so any way of closing that dialog also ends the
     * activity.
     */
    protected DialogInterface.OnDismissListener closeOnDismiss = new DialogInterface.OnDismissListener()
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            finish();
        }
    };

    /**
     * Only logs connection changes; the same instance is passed to both binds and to
     * unbindService.
     */
    private ServiceConnection onService = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            LogWrapper.v("Authorized activity service connected.");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            LogWrapper.v("Authorized active service disconnected.");
        }
    };

    /**
     * The managed-dialog system calls this once per id and reuses the result, so per-show data
     * belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case LICENSE_FAILED:
                LicenseFailed failed = new LicenseFailed(AuthorizedActivity.this);
                failed.setOnDismissListener(closeOnDismiss);
                dialog = failed;
                break;
            case UPGRADE:
                dialog = new UpgradeEnterpriseAppDialog(AuthorizedActivity.this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showing, so the reused upgrade dialog always gets the url stored by the
     * latest update broadcast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
       switch (id)
       {
         case UPGRADE:
           ((UpgradeEnterpriseAppDialog) dialog).prepare(url);
       }
    }

    private android.content.BroadcastReceiver licenseResultReceiver = new android.content.BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // getInt returns 0 for a missing key, and 0 equals FAILED, so a broadcast with no
            // status extra is handled as a failed check.
            int status = intent.getExtras().getInt(LicenseCheckerService.RESPONSE_STATUS);
            int command = intent.getExtras().getInt(LicenseCheckerService.RESPONSE_COMMAND);
            LogWrapper.i("License response status: " + status + ", command=" + command);
            LogWrapper.i("Auth recieved " + status);
            switch (status)
            {
                case FAILED:
                    LogWrapper.e("Enterprise license check failed!");
                    mHandler.post(showLicenseFailed);
                    break;
                case SUCCESS:
                    LogWrapper.i("Enterprise license check successful.");
                    break;
                default:
                    LogWrapper.w("Unhandled license result response:" + status);
                    break;
            }
        }
    };

    /**
     * Stores the broadcast's url extra, then shows the upgrade dialog; any exception is caught and
     * logged with whatever url currently holds.
     */
    private android.content.BroadcastReceiver updateReceiver = new android.content.BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                url = intent.getExtras().getString("url");
                showDialog(UPGRADE);
            }
            catch (Exception e)
            {
                LogWrapper.e("Update receiver url was bad: " + url);
            }
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();
        LogWrapper.i("AuthorizedActivity.onResume");
        // Flags of 0 mean the bind does not start the service; it connects only to a service that
        // is already running.
        serviceBound = bindService(new Intent(this, LicenseCheckerService.class), onService, 0);
        // Because || short-circuits, the update-checker bind is attempted only when the first bind
        // returned false.
        serviceBound = serviceBound || bindService(new Intent(this, UpdateCheckerService.class), onService, 0);
        // The license receiver listens for an action equal to the fully qualified name of
        // LicenseCheckerService.
        registerReceiver(licenseResultReceiver, new IntentFilter(LicenseCheckerService.class.getName()));
        registerReceiver(updateReceiver, new IntentFilter("com.welletro.pocketcloudfree.services.updatecheckerservice"));
        appContext = getApplicationContext();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // unregisterReceiver needs the registrations made in onResume, so these calls rely on
        // every onPause following an onResume.
        unregisterReceiver(updateReceiver);
        unregisterReceiver(licenseResultReceiver);
        if (serviceBound)
        {
            unbindService(onService);
        }
    }
    
    /**
     * Returns null if no instance has run onCreate yet.
     */
    public static Context getMainApplicationContext()
    {
        return appContext;
    }
}
