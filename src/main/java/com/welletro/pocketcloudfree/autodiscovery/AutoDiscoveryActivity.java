/*
 * Base activity for screens that follow the connection service. While resumed, it listens for
 * connection and presence broadcasts and turns connection, login and network events into one
 * tracked dialog at a time. onResume and onPause queue receiver registration, a state check and
 * unregistration on a single worker thread. Most on* event methods call the notifyStateChange hook
 * and then ask runDialog for a dialog. runDialog and closeDialog post to a UI-thread handler and
 * keep mActiveDialog naming the dialog shown. Issue messages gather in notifications for the
 * connection-issues dialog, and subclasses supply notifyDiscoveredConnection for presence
 * broadcasts.
 */
package com.welletro.pocketcloudfree.autodiscovery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.dialogs.CaptchaDialog;
import com.welletro.pocketcloudfree.dialogs.ConnectionIssuesDialog;
import com.welletro.pocketcloudfree.dialogs.LoginProgressDialog;
import com.welletro.pocketcloudfree.dialogs.NoNetworkDialog;
import com.welletro.pocketcloudfree.dialogs.SecondFactorDialog;
import com.welletro.pocketcloudfree.dialogs.StaticMessageDialog;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.receivers.ServicesNotificationReceiver;
import com.welletro.pocketcloudfree.secure.SecureActivity;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This is the extension of SecureActivity that you want if you are writing an Activity
 * that deals with companion connections. Remember to implement
 * the notifyDiscoveredConnection function to deal with all cases.
 */
public abstract class AutoDiscoveryActivity extends SecureActivity
        implements AutoDiscoveryCallback, DialogInterface.OnDismissListener
{
    // dialogs
    public static final int LOGIN_SUCCESS = 2001;
    public static final int LOGOUT_SUCCESS = 2002;
    /**
     * No case in onCreateDialog handles this ID, so runDialog(LOGIN_FAILED) relies on the
     * superclass's onCreateDialog.
     */
    public static final int LOGIN_FAILED = 2003;
    public static final int SECOND_FACTOR_REQUIRED = 2004;
    public static final int CAPTCHA_REQUIRED = 2005;
    public static final int INVALID_CREDENTIALS = 2007;
    public static final int CONNECTION_ISSUES = 2009;
    public static final int UNKNOWN_ERROR = 2010;
    public static final int LOGIN_PROGRESS = 2000;
    public static final int CONNECTION_OFFLINE = 2011;
    public static final int NETWORK_DISABLED = 2012;

    /**
     * ID of the dialog last created, prepared or requested. closeDialog resets it to null
     * when it still names the closed dialog.
     */
    private Integer mActiveDialog = null;
    /**
     * String resources, without duplicates, that the CONNECTION_ISSUES dialog displays; they are
     * cleared when the network comes back.
     */
    private ArrayList<Integer> notifications;
    protected ServicesNotificationReceiver connectionReceiver;
    /**
     * Created in onCreate on the UI thread, so runnables posted by runDialog and closeDialog run
     * there; neither may be called before onCreate.
     */
    private Handler mHandler;
    /**
     * One thread runs register and unregister work in submission order, so an unregister queued by
     * onPause never overtakes the register queued by the preceding onResume.
     */
    private final ExecutorService mReceiverExecutor = Executors.newSingleThreadExecutor();


    private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Each presence broadcast reaches notifyDiscoveredConnection on a new thread, off the
            // UI thread, so subclasses must post any view changes themselves.
            new Thread("BroadcastReceiver") {
                @Override
                public void run()
                {
                    synchronized (this) {
                        notifyDiscoveredConnection(intent);
                    }
                } 
             }.start();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogWrapper.i("onCreate() in auto discovery. Creating services notification receiver.");
        connectionReceiver = new ServicesNotificationReceiver(this,this);
        mHandler = new Handler();
        notifications = new ArrayList<Integer>();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        mActiveDialog = id;
        SecondFactorDialog sfd;
        ConnectionIssuesDialog issuesDialog;
        switch (id) {
        case LOGIN_PROGRESS:
            dialog = new LoginProgressDialog(this,this);
            break;
        case LOGIN_SUCCESS:
            dialog = new StaticMessageDialog(this, R.string.login_success, R.string.login_success_info);
            break;
        case LOGOUT_SUCCESS:
            dialog = new StaticMessageDialog(this, R.string.jingle_logout_success_t, R.string.jingle_logout_success);
            break;
        case SECOND_FACTOR_REQUIRED:
            // The second-factor, captcha and invalid-credentials dialogs cannot be cancelled with
            // back, and they call onDismiss when closed, which in the file-browser product ends
            // this activity.
            sfd = new SecondFactorDialog(this,this);
            dialog = sfd.create();
            ((AlertDialog) dialog).setOnDismissListener(this);
            ((AlertDialog) dialog).setCancelable(false);
            break;
        case CAPTCHA_REQUIRED:
            CaptchaDialog cd = new CaptchaDialog(this);
            dialog = cd.create();
            ((AlertDialog) dialog).setCancelable(false);
            ((AlertDialog) dialog).setOnDismissListener(this);
            break;
        case INVALID_CREDENTIALS:
            AlertDialog ic = new StaticMessageDialog(this,
                    R.string.jingle_login_failed_t, R.string.invalid_password_or_username);
            ic.setCancelable(false);
            ic.setOnDismissListener(this);
            dialog = ic;
            break;
        case CONNECTION_ISSUES:
            issuesDialog = new ConnectionIssuesDialog(this, notifications);
            dialog = issuesDialog;
            break;
        case UNKNOWN_ERROR:
            LogWrapper.e("An error occured from a failed http login attempt (unknown).");
            dialog = new StaticMessageDialog(this, R.string.connection_error, R.string.connection_error);
            break;
        case CONNECTION_OFFLINE:
            dialog = new StaticMessageDialog(this, R.string.jingle_offline_connection_t,
                    R.string.jingle_offline_connection);
            break;
        case NETWORK_DISABLED:
            // the wifi (or mobile) network is disabled locally
            LogWrapper.d("Local machine network unavailable for this scenario.");
            dialog = new NoNetworkDialog(this);
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        mActiveDialog = id; 
        switch (id) {
        // Refreshes the issues dialog with the current notifications each time it is shown,
        // because onCreateDialog runs only once per ID.
        case CONNECTION_ISSUES:
            LogWrapper.e("Preparing connection issues.");
            ((ConnectionIssuesDialog) dialog).prepare(notifications);
        default:
            break;
        }
    }

    /**
     * Listen for connection broadcasts for auto-discovery
     */
    private synchronized void setConnectionReceiver() {
        registerReceiver(connectionReceiver, new IntentFilter(
                        "com.welletro.pocketcloudfree.services.jingleservice.connection"));
    }

    /**
     * Listen for presence packets for auto-discovery
     */
    private synchronized void setPresenceReceiver() {
        registerReceiver(presenceReceiver, new IntentFilter(
                        "com.welletro.pocketcloudfree.services.jingleservice.presence"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // checkState runs after both registrations on the same worker thread, so the state is
        // requested only once both receivers are listening.
        mReceiverExecutor.execute(new Runnable() {
            @Override
            public void run() {
                setConnectionReceiver();
                setPresenceReceiver();
                checkState();
            }
        });
    }

    private synchronized void freePresenceReceiver() {
        unregisterReceiver(presenceReceiver);
    }

    private synchronized void freeConnectionReceiver() {
        unregisterReceiver(connectionReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mReceiverExecutor.execute(new Runnable() {
            @Override
            public void run() {
                freeConnectionReceiver();
                freePresenceReceiver();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops new work; tasks already queued, such as the unregister from onPause, still run.
        mReceiverExecutor.shutdown();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (AppUtils.isFileBrowserProduct()) {
            // Result code 16 goes back to the caller; in other builds dismissing leaves the
            // activity open.
            setResult(16);
            finish();
        }
    }

    @Override
    public void onNetworkConnected() {
        notifyStateChange();
        notifications.clear();
        // Closes whichever dialog is recorded; with none recorded, CONNECTION_ISSUES is closed
        // anyway, and closeDialog only logs if it was never shown.
        if (mActiveDialog != null)
            closeDialog(mActiveDialog);
        else {
            LogWrapper.w("This shouldn't happen, need to figure out why mActiveDialog is null.");
            closeDialog(CONNECTION_ISSUES);
        }
    }

    @Override
    public void onNetworkDisabled() {
        // Skipped while the issues dialog is already active, so repeated disabled events neither
        // add a notification nor show it again.
        if (mActiveDialog == null || mActiveDialog != CONNECTION_ISSUES) {
            notifyStateChange();
            addNotification(R.string.discovered_connections_network_disabled);
            runDialog(CONNECTION_ISSUES);
        }
    }

    @Override
    public void onGoogleServerFailed(Intent intent) {
        notifyStateChange();
        addNotification(R.string.discovered_connections_server_failed);
        // There is no such guard here: a repeat adds nothing to notifications, since duplicates
        // are ignored, but shows the dialog again, which re-runs onPrepareDialog.
        runDialog(CONNECTION_ISSUES);
    }

    @Override
    public void onJingleNetworkFailed(Intent intent) {
        notifyStateChange();
        addNotification(R.string.discovered_connections_network_failed);
        runDialog(CONNECTION_ISSUES);
    }

    @Override
    public void onConnectionFailed() {
        notifyStateChange();
    }

    @Override
    public void onJingleLoginFailed(Intent intent) {
        notifyStateChange();
        runDialog(LOGIN_FAILED);
    }

    @Override
    public void onJingleLoginSuccess(Intent intent) {
        notifyStateChange();
        runDialog(LOGIN_SUCCESS);
    }

    @Override
    public void onJingleLogoutSuccess() {
        notifyStateChange();
    }

    @Override
    public void onCaptchaRequired() {
        notifyStateChange();
        runDialog(CAPTCHA_REQUIRED);
    }

    @Override
    public void onInvalidCredentials() {
        LogWrapper.i("Showing invalid credentials dialog.");
        notifyStateChange();
        runDialog(INVALID_CREDENTIALS);
    }

    @Override
    public void onInvalidSecondFactor() {
        notifyStateChange();
        runDialog(SECOND_FACTOR_REQUIRED);
    }

    @Override
    public void onUnknownError(String msg) {
        notifyStateChange();
        runDialog(UNKNOWN_ERROR);
    }

    // Hooks
    @Override
    public void notifyStateChange() { }
    @Override
    abstract public void notifyDiscoveredConnection(Intent intent);

    public void checkState() {
        JingleWrapper.getInstance().checkState(getApplicationContext(), this);
    }

    @Override
    protected void runDialog(final int id) {
        // If another dialog is recorded as active, its close is queued behind this runnable on the
        // same handler. For example, with 2009 active, runDialog(LOGIN_SUCCESS) shows 2001 and
        // then dismisses 2009. Requesting the active ID again goes straight to showDialog.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (mActiveDialog != null && mActiveDialog != id)
                        closeDialog(mActiveDialog);
                    mActiveDialog = id;
                    showDialog(id);
                }
            }
            
        });
    }

    /**
     * dismissDialog throws IllegalArgumentException for an ID that was never shown. That case is
     * logged and ignored. mActiveDialog is cleared either way if it still names this ID.
     */
    protected void closeDialog(final int id) {
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                if (!isFinishing()) {
                    // Clears the record only if it still names this dialog, so a newer dialog
                    // already set by runDialog stays tracked.
                    if (mActiveDialog != null && mActiveDialog == id)
                        mActiveDialog = null;
                    try {

                        dismissDialog(id);
                    } catch (IllegalArgumentException e) {
                        LogWrapper.w("Unable to dismiss dialog (already dismissed?) ["+getDialogName(id)+"]");
                    }
                }
            }
            
        });
    }
    
    public void addNotification(int res) {
        // Duplicate resources are ignored, so each message appears once in the issues dialog.
        if (!notifications.contains(res)) {
            LogWrapper.e("Adding notifcation resource "+res);
            notifications.add(res);
        }
        else
            LogWrapper.e("Notifications already contains resource "+res);
    }
    
    /**
     * Gives log names for dismiss failures; IDs without a case come out as text, for example
     * LOGIN_PROGRESS gives "unknown dialog id (2000)".
     */
    private String getDialogName(int id) {
        String s;
        switch (id) {
            case LOGIN_SUCCESS:
                s = "LOGIN_SUCCESS";
                break;
            case LOGOUT_SUCCESS:
                s = "LOGOUT_SUCCESS";
                break;
            case LOGIN_FAILED:
                s = "LOGIN_FAILED";
                break;
            case SECOND_FACTOR_REQUIRED:
                s = "SECOND_FACTOR_REQUIRED";
                break;
            case CAPTCHA_REQUIRED:
                s = "CAPTCHA_REQUIRED";
                break;
            case INVALID_CREDENTIALS:
                s = "INVALID_CREDENTIALS";
                break;
            case CONNECTION_ISSUES:
                s = "CONNECTION_ISSUES";
                break;
            case UNKNOWN_ERROR:
                s = "UNKNOWN_ERROR";
                break;
            default:
                s = "unknown dialog id ("+id+")";
                break;
        }
        return s;
    }
    
    protected String getValidEmail(String input) {
        String validEmail;
        // Empty input or input containing '@' is returned unchanged; otherwise spaces are removed
        // and the fixed domain is appended, so "ab cd" becomes "abcd" followed by that domain.
        if (StringUtils.isEmpty(input) || input.contains("@"))
            validEmail = input;
        else {
            input = input.replaceAll(" ", "");
            validEmail = input+"@gmail.com";
        }
        
        return validEmail;
    }
}
