/*
 * Turns an NFC share payload into a queued file download. When the AutoDiscovery service is not
 * running, onCreate converts the NDEF intent's payload to a string, passes it to SplashActivity as
 * the "NFC_PAYLOAD" extra and finishes. If this activity is later launched with that extra, it
 * parses the extra back into JSON. Otherwise it reads the payload straight from the NFC intent.
 * The payload is kept in nfcPayload, handed to the request dialog in onPrepareDialog, and read
 * again in onClick when the user accepts. onClick registers the sender as a discovered connection,
 * resolves a path inside the download folder, and passes an ActiveFile to QueueManager and
 * IOUtils.
 */
package com.welletro.pocketcloudfree.nfc;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.SplashActivity;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.dialogs.NfcPreparingDownloadDialog;
import com.welletro.pocketcloudfree.dialogs.RequestShareDialog;
import com.welletro.pocketcloudfree.dialogs.StaticMessageDialog;
import com.welletro.pocketcloudfree.filebrowser.utils.Constants;
import com.welletro.pocketcloudfree.fileoperations.ActiveFile;
import com.welletro.pocketcloudfree.fileoperations.queues.QueueManager;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.runnables.FileOpenerRunnable;
import com.welletro.pocketcloudfree.services.AutoDiscovery;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcReceiver extends FragmentActivity implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {
    /**
     * Set only in onCreate and read by onPrepareDialog and onClick; it stays null when the bundled
     * string fails to parse, and the activity then finishes.
     */
    private JSONObject nfcPayload;
    
    /**
     * These values serve both as setState states and as managed dialog ids, so each must stay
     * distinct; only 0, 1, 3 and 7 get a dialog built in onCreateDialog.
     */
    private final int SHARE_REQUEST_RECEIVED = 0;
    
    private final int REQUEST_FILE_DOWNLOAD = 1;
    
    private final int DOWNLOADING = 3;
    
    private final int COMPLETED = 4;
    
    private final int CANCELED = 5;
    
    private final int PAYLOAD_ERROR = 7;
    
    private final int REQUEST_REJECTED = 6;
    
    private final Object stateLock = new Object();
    
    @Override
    protected void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        
        // Must come before setContentView, since Android only accepts window features requested
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nfc_dialog);
        
        // Whether the app is up is judged only by the AutoDiscovery service being among the
        // running services.
        if (!isAppRunning()) {
            LogWrapper.i("The application was not running. Launching application before proceeding.");
            // Flattened to a string because the Bundle carries it as one; the hasNfcData branch
            // below parses it back from that extra.
            final String payload = NfcUtils.processNdefIntent(getIntent()).toString();
            
            final Intent i = new Intent(SplashActivity.class.getName());
            final Bundle b = new Bundle();
            b.putString("NFC_PAYLOAD", payload);
            
            i.putExtras(b);
            startActivity(i);
            finish();
        } else {
            if (hasNfcData()) {
                LogWrapper.i("The application started and payload exists, proceeding with file transfer.");
                // The key is known to exist, but its value can still be null; new JSONObject(null)
                // then throws the NullPointerException caught below.
                final String res = getIntent().getExtras().getString("NFC_PAYLOAD");
                LogWrapper.w("Got a payload in the bundle: " + res);
                
                try {
                    nfcPayload = new JSONObject(res);
                    setState(SHARE_REQUEST_RECEIVED);
                } catch (final JSONException e) {
                    LogWrapper.e("Failed to create well formed payload from res: " + res, e);
                    finish();
                } catch (final NullPointerException e) {
                    LogWrapper.e("The payload string was probably null.", e);
                    finish();
                }
            } else {
                LogWrapper.i("The application was already open, proceeding with transfer.");
                // With no bundled extra, the payload comes straight from the incoming NFC intent.
                nfcPayload = NfcUtils.processNdefIntent(getIntent());
                setState(SHARE_REQUEST_RECEIVED);
            }
        }
    }
    
    /**
     * True only when the launching intent carries the "NFC_PAYLOAD" extra, as put there by the
     * relaunch path in onCreate.
     */
    private boolean hasNfcData() {
        return getIntent() != null && getIntent().getExtras() != null &&
            getIntent().getExtras().containsKey("NFC_PAYLOAD");
    }
    
    /**
     * Android calls this once per managed dialog id and reuses the result, so payload-specific
     * content is filled in onPrepareDialog instead.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        
        switch (id) {
            case SHARE_REQUEST_RECEIVED:
                dialog = new RequestShareDialog(this, this);
                break;
            case REQUEST_FILE_DOWNLOAD:
                dialog = new NfcPreparingDownloadDialog(this, this, this);
                break;
            case PAYLOAD_ERROR:
                dialog = new StaticMessageDialog(this, R.string.error, R.string.nfc_corrupt);
                break;
            case DOWNLOADING:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Downloading");
                builder.setMessage("To do...");
                builder.setIcon(AppUtils.getIcon());
                dialog = builder.create();
                break;
            // Ids without a case here, such as COMPLETED, fall back to the base class.
            default:
                LogWrapper.e("Unhandled dialog id!");
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * Runs before every showing, so a reused dialog reflects the current nfcPayload; the other ids
     * need no preparation.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        switch (id) {
            case SHARE_REQUEST_RECEIVED:
                ((RequestShareDialog) dialog).prepare(nfcPayload);
                break;
            case REQUEST_FILE_DOWNLOAD:
                ((NfcPreparingDownloadDialog) dialog).prepare(nfcPayload);
                break;
            default:
                break;
        }
        super.onPrepareDialog(id, dialog);
    }
    
    /**
     * Scans all running services, with Integer.MAX_VALUE lifting the result limit, for one whose
     * class name equals AutoDiscovery's; returns false when none match.
     */
    private boolean isAppRunning() {
        final String wyse = AutoDiscovery.class.getName();
        for (final ActivityManager.RunningServiceInfo service : ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (wyse.equals(service.service.getClassName())) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Only SHARE_REQUEST_RECEIVED has an effect, showing its dialog; the other listed states are
     * accepted and ignored, and any other value is only logged.
     */
    private void setState(final int state) {
        synchronized (stateLock) {
            switch (state) {
                case SHARE_REQUEST_RECEIVED:
                    showDialog(SHARE_REQUEST_RECEIVED);
                    break;
                case REQUEST_REJECTED:
                case DOWNLOADING:
                case COMPLETED:
                case CANCELED:
                    break;
                default:
                    LogWrapper.e("Unhandled receiver state!");
                
            }
        }
    }

    /**
     * Only the positive button acts. On accept, the steps run in this order: move the offline
     * queue, parse the payload, register the session, resolve the path, enqueue and start. A
     * failed step breaks out before anything is queued.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                LogWrapper.i("User accepted download.");
                // Runs on every accept, before the payload is checked, so it happens even when the
                // payload turns out incomplete.
                QueueManager.getInstance().transferAllFilesToOfflineQueue();
                LogWrapper.w("Payload: " + nfcPayload.toString());
                final Payload data = new Payload(nfcPayload);
                // The MAC is read last, so it is null whenever any key was missing.
                if (data.getMAC() == null) {
                    LogWrapper.e("Shared payload is incomplete, nothing is queued.");
                    break;
                }
                try {
                    // The sender's MAC becomes the session's hostId, and the same MAC is passed to
                    // the ActiveFile below.
                    final SessionInfo session = new SessionInfo();
                    
                    session.put(SessionFields.fullJID.name(), data.getJID());
                    session.put(SessionFields.discovered.name(), true);
                    session.put(SessionFields.hostId.name(), data.getMAC());
                    ConnectionManager.getInstance(this).getDiscoveredConnections(true).add(session);
                } catch (final JSONException e) {
                    LogWrapper.e("Failed to create shared session.", e);
                    break;
                }

                // Example: a download home of /sdcard/Download and the file name report.pdf give
                // /sdcard/Download/report.pdf; the slash check keeps exactly one separator between
                // them.
                String absoluteLocalFilePath = IOUtils.getDownloadHome().getAbsolutePath();

                if (!absoluteLocalFilePath.endsWith("/")) {
                    absoluteLocalFilePath += "/";
                }

                absoluteLocalFilePath += data.getFileName();

                // Rejects names that leave the folder once resolved, such as ../x, before anything
                // is queued.
                if (!isInsideDirectory(IOUtils.getDownloadHome(), absoluteLocalFilePath)) {
                    LogWrapper.e("Shared file name does not resolve inside the download folder: "
                        + data.getFileName());
                    break;
                }

                final FileOpenerRunnable post = new FileOpenerRunnable(
                    Constants.ParentFileBrowserActivity, absoluteLocalFilePath);
                post.enableResumeAll();
                
                final ActiveFile file =
                    new ActiveFile(data.getFileName(), -1, new Date(),
                        absoluteLocalFilePath, data.getAbsoluteFilePath(),
                        Constants.ParentFileBrowserActivity.getBrowserHandler(),
                        null, post, ActiveFile.Operation.DOWNLOAD, null, ActiveFile.Priority.HIGH,
                                    R.string.action_downloading,
                                    data.getMAC());
                file.setFileShareKey(data.getFileShareKey());
                
                // Queued first, then started, then the download dialog is shown and this activity
                // finishes.
                QueueManager.getInstance().addFile(file);
                IOUtils.startOperation(file, Constants.ParentFileBrowserActivity);
                Constants.ParentFileBrowserActivity
                .showDownloadFileDialog(R.string.file_downlaod_message_for_view);
                    finish();
                break;
        }
    }

    /**
     * Cancelling a dialog that uses this activity as its cancel listener ends the activity without
     * queueing anything.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        finish();
    }
    
    /**
     * Both paths are made canonical, so ".." segments and symbolic links are resolved before
     * comparing. A separator is added to the base so that /sdcard/Download2/x does not count as
     * inside /sdcard/Download. /sdcard/Download/../x resolves to /sdcard/x and fails. An
     * IOException counts as outside.
     */
    private static boolean isInsideDirectory(final File base, final String path) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(basePath);
        } catch (final IOException e) {
            LogWrapper.e("Failed to resolve local file path.", e);
            return false;
        }
    }
    
    /**
     * Reads the five share fields in order; getString throws on the first missing key, which
     * leaves that field and every later one null.
     */
    private class Payload {
        private String jid;
        
        private String fileName;
        
        private String fileShareKey;
        
        private String absFilePath;
        
        private String mac;
        
        Payload(final JSONObject data) {
            try {
                jid = data.getString(NfcUtils.NfcKeys.JID.getName());
                fileName = data.getString(NfcUtils.NfcKeys.FILE_NAME.getName());
                fileShareKey = data.getString(NfcUtils.NfcKeys.FILE_KEY.getName());
                absFilePath = data.getString(NfcUtils.NfcKeys.FULL_PATH.getName());
                mac = data.getString(NfcUtils.NfcKeys.MAC_ADDRESS.getName());
            } catch (final JSONException e) {
                LogWrapper.e("Malformed json payload.", e);
            }
        }
        
        public String getJID() {
            return jid;
        }
        
        public String getFileShareKey() {
            return fileShareKey;
        }
        
        public String getFileName() {
            return fileName;
        }
        
        public String getMAC() {
            return mac;
        }
        
        public String getAbsoluteFilePath() {
            return absFilePath;
        }
    }
}
