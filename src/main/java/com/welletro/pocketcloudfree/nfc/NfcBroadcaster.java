/*
 * Runs a dialog-only activity that beams a file's details over NFC. onCreate copies the intent
 * extras named by NfcKeys into a JSON object and registers a receiver for companion replies. It
 * then enters the REQUEST_FILE_KEY state, which sends a file key request over XMPP and shows a
 * preparing dialog. A reply with status 0 stores the key, moves to BROADCASTING and pushes an NDEF
 * message built from the JSON; any other status, or a reply that fails to parse, moves to ERROR.
 * Every state change goes through setState, which swaps the dialogs, and cancelling or clicking a
 * dialog finishes the activity.
 */
package com.welletro.pocketcloudfree.nfc;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.dialogs.NfcPreparingTransferDialog;
import com.welletro.pocketcloudfree.dialogs.NfcTransmit;
import com.welletro.pocketcloudfree.dialogs.StaticMessageDialog;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JsonCommand;
import com.welletro.pocketcloudfree.nfc.NfcUtils.NfcKeys;
import com.welletro.pocketcloudfree.utils.DeviceUtils;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcBroadcaster extends FragmentActivity implements
        DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    // Error Codes
    private static final int SUCCESS = 0;
    /**
     * Status codes the companion returns in a file key reply; onRequestKeyResult maps each failure
     * to its own message and treats unlisted values as unknown.
     */
    private static final int ERR_PATH_INVALID = -100;
    private static final int ERR_ACCESS_DENIED = -101;
    private static final int ERR_FILE_CORRUPTED = -102;
    private static final int ERR_FILERECORD_NOTFOUND = -103;
    private static final int ERR_UNKNOWN_ERROR = -1;

    // Dialogs
    private static final int REQUEST_FILE_KEY = 0;
    /**
     * REQUEST_FILE_KEY, BROADCASTING and ERROR serve both as dialog ids and as values of mState,
     * which lets setState dismiss the current state's dialog by passing mState.
     */
    private static final int BROADCASTING = 1;
    private static final int ERROR = 3;
    private static final int CORRUPT_FILE = 4;

    // State management
    private Object stateLock = new Object();
    /**
     * Read and written only through getState and setState under stateLock; it starts at 0, which
     * equals REQUEST_FILE_KEY.
     */
    private int mState;

    // received broadcast intent
    private CompanionReceiver receiver;
    // Beam specific information
    private JSONObject sharedInfo;
    // Beam and other errors
    private String errorMessage;
    // Beam nfc dispatch mode
    private PendingIntent mNfcPendingIntent;
    // Beam nfc receive mode
    private IntentFilter[] mNdefExchangeFilters;

    /**
     * Counts timer-driven resends of the file key request; the timer resends only while this is
     * still 0.
     */
    private int attempts = 0;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nfc_dialog);

        errorMessage = getResources().getString(R.string.error);

        boolean corruptSendData = false;
        Bundle extras = getIntent().getExtras();

        sharedInfo = new JSONObject();
        try {
            // Add all of the nfc keys to the json object
            for (NfcKeys k : NfcKeys.values()) {
                String key = k.getName();

                // Once a required string is found missing, the loop stops, so later keys never
                // reach sharedInfo.
                if (corruptSendData == true) {
                    // There is corrupt data
                    break;
                }

                switch (k.getType()) {
                // PRIMATIVE_STRING keys are required: a null value marks the send data as corrupt
                // instead of being stored.
                case PRIMATIVE_STRING:
                    if (extras.getString(key) == null) {
                        corruptSendData = true;
                    } else {
                        sharedInfo.put(key, extras.getString(key));
                    }
                    break;
                case STRING:
                    // Optional strings are put as they are; in org.json, putting null removes the
                    // key, so an absent optional string leaves no entry.
                    sharedInfo.put(key, extras.getString(key));
                    break;
                case INT:
                    // A missing numeric extra comes back from the Bundle as 0 and is stored as 0.
                    sharedInfo.put(key, extras.getInt(key));
                    break;
                case LONG:
                    sharedInfo.put(key, extras.getLong(key));
                    break;
                case FLOAT:
                    sharedInfo.put(key, extras.getFloat(key));
                default:
                    break;
                }
            }
        } catch (JSONException e) {
            // A put failure skips the remaining keys but leaves corruptSendData false, so the
            // request flow still starts.
            LogWrapper.e("Malformed json object.", e);
        }
        LogWrapper.v("Broadcast args: " + sharedInfo.toString());

        // The companion's reply to the file key request can come at once, so the receiver is
        // registered before the request is sent.
        receiver = new CompanionReceiver();
        registerReceiver(receiver, new IntentFilter(
                "com.welletro.pocketcloudfree.services.jingleservice.filebrowser"));

        // Corrupt data skips NFC setup and the file key request and only shows the corrupt-file
        // dialog; mState stays at its initial value.
        if (!corruptSendData) {
            // This pending intent relaunches this activity class when foreground dispatch catches
            // a matching NFC intent.
            mNfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(
                    this, getClass()).addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP), 0);

            // Create a filter to only recognize NDEF intents
            IntentFilter ndefDetected = new IntentFilter(
                    NfcAdapter.ACTION_NDEF_DISCOVERED);
            ndefDetected.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);

            try {
                ndefDetected.addDataType("application/pocketcloud");
                // Add appname data to the mime type
                String packagename = getPackageName().toLowerCase();
                // Also accepts a MIME type built from the lowercased package name, so a package
                // a.b.c gives application/a.b.c.
                ndefDetected.addDataType("application/" + packagename);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                LogWrapper.e("Failed to set mime type.", e);
            }

            mNdefExchangeFilters = new IntentFilter[] { ndefDetected };

            // Entering REQUEST_FILE_KEY sends the first request and shows the preparing dialog;
            // setState skips dismissing here because no dialog is shown yet.
            setState(REQUEST_FILE_KEY);
        } else {
            showDialog(CORRUPT_FILE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case REQUEST_FILE_KEY:
                dialog = new NfcPreparingTransferDialog(this, this);
                break;
            case BROADCASTING:
                dialog = new NfcTransmit(this, this, this);
                break;
            case ERROR:
                dialog = new StaticMessageDialog(this, getResources()
                        .getString(R.string.error), errorMessage);
                break;
            case CORRUPT_FILE:
                dialog = new StaticMessageDialog(this, R.string.error,
                        R.string.nfc_corrupt);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Every prepared dialog finishes the activity when cancelled, through onCancel.
        dialog.setOnCancelListener(this);

        switch (id) {
            case REQUEST_FILE_KEY:
                ((NfcPreparingTransferDialog) dialog).prepare(getFileName());
                break;
            case BROADCASTING:
                ((NfcTransmit) dialog).prepare(getFileName());
                break;
            case ERROR:
                ((StaticMessageDialog) dialog).prepare(getResources()
                        .getString(R.string.error), errorMessage);
                break;
            default:
                break;
        }

        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Foreground dispatch is bound to the resumed period: it is enabled here and disabled in
        // onPause before the superclass call.
        enableNdefDispatchMode();
    }

    @Override
    protected void onPause() {
        disableNdefDispatchMode();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver that onCreate registers whether or not the data was corrupt.
        unregisterReceiver(receiver);
    }

    /**
     * Activates the Ndef broadcast mode after this activity is considered in
     * the foreground.
     */
    private void enableNdefDispatchMode() {
        // Requires API level 10 or higher; on older releases this does nothing.
        if (Build.VERSION.SDK_INT > 9) {
            try {
                NfcAdapter mNfcAdapter = DeviceUtils.getNfcAdapter(this);

                // A null adapter from DeviceUtils surfaces here as a NullPointerException, which
                // is caught and logged below.
                mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent,
                        mNdefExchangeFilters, (String[][]) null);
                LogWrapper.v("NFC foreground dispatch mode enabled.");
                
            } catch (IllegalStateException e) {
                LogWrapper.e("Failed to enable NFC dispatch mode.", e);
                
            } catch (NullPointerException e) {
                LogWrapper.e("The Nfc adapter doesn't exist!", e);
            }
        }
    }

    private void disableNdefDispatchMode() {
        if (Build.VERSION.SDK_INT > 9) {
            NfcAdapter adapter = DeviceUtils.getNfcAdapter(this);
            LogWrapper.v("Disabled NFC foreground dispatch mode.");

            if (adapter != null) {
                adapter.disableForegroundDispatch(this);
            }
        }
    }

    /**
     * After logging, returns null when the key is absent; callers pass the result straight to the
     * dialogs.
     */
    private String getFileName() {
        try {
            return sharedInfo.getString(NfcKeys.FILE_NAME.getName());
        } catch (JSONException e) {
            LogWrapper.e("File name does not exist!", e);
        }

        return null;
    }

    private String getFilePath() {
        try {
            return sharedInfo.getString(NfcKeys.FULL_PATH.getName());
        } catch (JSONException e) {
            LogWrapper.e("File path does not exist!", e);
        }

        return null;
    }

    private String getJid() {
        try {
            String jid = sharedInfo.getString(NfcKeys.JID.getName());
            LogWrapper.i("The JID is: " + jid);
            return jid;
        } catch (JSONException e) {
            LogWrapper.e("Failed to get jid.", e);
        }

        return null;
    }

    private void requestFileKey() {
        LogWrapper.i("Requesting the file key to beam android information.");
        JSONObject fileRequest = new JSONObject();
        try {
            fileRequest.put(NfcKeys.FILE_NAME.getName(), getFilePath());
        } catch (JSONException e) {
            LogWrapper.e("Failed to create share file request", e);
            // Reached from inside setState, which already holds stateLock; Java monitors are
            // reentrant, so this nested setState does not block.
            setState(ERROR);
            return;
        }

        LogWrapper.v("Requesting share key for file: " + getFilePath());
        // The XMPP request carries the jid and full path from sharedInfo; either is null if its
        // key was absent.
        XmppMessages.sendRequestFileKey(getJid(), getFilePath());
        // Each request arms a 30 second timer that may resend it if no reply has changed the
        // state.
        startTimer();
    }

    private void startTimer() {
        // A Handler built here binds to the calling thread's looper, which is the main thread when
        // called from onCreate, the receiver or an earlier timer.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if( !isFinishing() ) {
                    // attempts starts at 0, so the first timer resends and sets it to 1. The timer
                    // armed by that resend finds 1 and stops, giving at most two requests in all.
                    if( attempts <= 0 ) { //only try a max of 2 times for now
                        attempts++;
                        // Resends only while still waiting; a key or error reply has already moved
                        // the state on.
                        if (getState() == REQUEST_FILE_KEY) {
                            requestFileKey();
                        }
                    }
                }
            }           
        }, 1000*30); //30 seconds
    }

    /**
     * Processes the result of a file key request made by the broadcaster.
     * 
     * @param result
     *            The returned data from the request.
     */
    private void onRequestKeyResult(String result) { // and set state to
                                                     // BROADCASTING

        if (getState() != REQUEST_FILE_KEY) {
            LogWrapper.w("Blocking result: " + result.toString());
            // If we get another request then lets just ignore it, we
            // are either broadcasting or it's been too late.
            return;
        }
        try {
            // Expects a JSON object with file key and status fields. Bad JSON or a missing field
            // lands in the catch and ends in ERROR, with errorMessage still the generic error text
            // set in onCreate.
            JSONObject data = new JSONObject(result);
            String fileKey = data.getString(NfcKeys.FILE_KEY.getName());
            int status = data.getInt(NfcKeys.STATUS.getName());

            switch (status) {
                case SUCCESS:
                    LogWrapper.i("Companion returned file share key \"" + fileKey + "\"");

                    // Save file key
                    sharedInfo.put(NfcKeys.FILE_KEY.getName(), fileKey);

                    // Adjust state
                    setState(BROADCASTING);
                    // Returning here skips the setState(ERROR) that every non-success status
                    // reaches after the switch.
                    return;
                case ERR_PATH_INVALID:
                    errorMessage = getResources().getString(
                            R.string.err_invalid_path);
                    break;
                case ERR_ACCESS_DENIED:
                    errorMessage = getResources().getString(
                            R.string.err_access_denied);
                    break;
                case ERR_FILE_CORRUPTED:
                    errorMessage = getResources().getString(
                            R.string.err_file_corrupt);
                    break;
                case ERR_FILERECORD_NOTFOUND:
                    errorMessage = getResources().getString(
                            R.string.err_filerecord_not_found);
                    break;
                case ERR_UNKNOWN_ERROR:
                // Any status not listed, such as -50, gets the unknown-error text and is logged.
                default:
                    errorMessage = getResources()
                            .getString(R.string.err_unknown);
                    LogWrapper
                            .e("Unhandled response status code " + status);
                    break;
            }

        } catch (JSONException e) {
            LogWrapper
                    .e("Failed to parse command in onRequestKeyResult().", e);
        }

        setState(ERROR);
    }

    private int getState() {
        synchronized (stateLock) {
            return mState;
        }
    }

    private void setState(int state) {
        synchronized (stateLock) {
            // Dismiss the previous dialog
            if (state != REQUEST_FILE_KEY) {
                // Dismisses the dialog of the state being left. Entering REQUEST_FILE_KEY skips
                // this, as when onCreate sets the first state before any dialog exists.
                dismissDialog(mState);
            }

            mState = state;

            switch (mState) {
                case REQUEST_FILE_KEY:
                    requestFileKey();
                    showDialog(REQUEST_FILE_KEY);
                    break;
                case BROADCASTING:
                    // Enables the NDEF push before the transmit dialog appears; if the adapter is
                    // missing, only a log entry results and the dialog still shows.
                    startBroadcastingMessage();
                    showDialog(BROADCASTING);
                    break;
                case ERROR:
                    showDialog(ERROR);
                    break;
                default:
                    LogWrapper.e("Unhandled state: " + state);
            }
        }
    }

    private void startBroadcastingMessage() {
        try {
            NfcAdapter mNfcAdapter = DeviceUtils.getNfcAdapter(this);
            if (mNfcAdapter == null) {
                LogWrapper.e("The Nfc adapter doesn't exist!");
                return;
            }
            // Foreground NDEF push sends the message built from the package name and sharedInfo,
            // which now includes the file key, while this activity is in front.
            mNfcAdapter.enableForegroundNdefPush(this, NfcUtils
                    .createTransferMessage(getPackageName(), sharedInfo));
        } catch (IllegalStateException e) {
            LogWrapper.e("Failed to enable NFC send mode.", e);
        }
    }

    private class CompanionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies arrive as a JSON command string in the FILE_BROWSER_RETUNED_FILES extra; a
            // broadcast lacking it or the remote machine URI is ignored.
            String data = intent.getExtras().getString(
                    "FILE_BROWSER_RETUNED_FILES");
            String uri = intent.getExtras().getString(Conf.JINGE_REMOTE_MACHINE_URI);

            if (data != null && uri != null) {
                JsonCommand cmd = new JsonCommand(data);

                switch (cmd.getCmdId()) {
                    // File key result from the companion
                    case 69:
                        onRequestKeyResult(cmd.getData());
                        break;
                    default:
                        LogWrapper.w("Unrecognized command id "
                                + cmd.getCmdId());
                }
            } else {
                LogWrapper.i("Ignoring received broadcast.");
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling any dialog, even mid-request, ends the activity, and onDestroy then
        // unregisters the receiver.
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button on any of these dialogs also ends the activity.
        finish();
    }
}
