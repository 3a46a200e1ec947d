/*
 * Builds the share menu for the file the browser last clicked, keeping a subset of four share
 * actions chosen by where the file lives and by partner type, then routes the chosen action. The
 * constructor passes the static items array to ListDialog and then runs prepareDialog, which
 * rebuilds itemList and removes entries. onResourceClicked later maps the tapped string resource
 * to an email, link or beam action. Every path reads the first entry of
 * mBrowserIface.getCurrentClickedFiles() as a JSONFile, so a file must be clicked before the
 * dialog is built or used.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.widget.Toast;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.json.JSONFile;
import com.welletro.pocketcloudfree.nfc.NfcBroadcaster;
import com.welletro.pocketcloudfree.nfc.NfcUtils;
import com.welletro.pocketcloudfree.runnables.EmailLauncher;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.DeviceUtils;

import java.net.URLDecoder;

public class ShareMenuDialog extends ListDialog {
    /**
     * Full menu in display order; prepareDialog only removes entries from it, so whatever remains
     * keeps this relative order.
     */
    private static final Integer[] items = new Integer[] {
            R.string.email,
            R.string.cloud_copy,
            R.string.email_computer_link,
            R.string.share_link_computer,
    };

    public ShareMenuDialog(BrowserInterface browserinterface) {
        super(browserinterface, items, R.string.share);
        prepareDialog();
    }

    protected void prepareDialog() {
        // Remove items that are not relevant
        itemList.clear();
        populateItemList();
        // A fullJID of "local" marks a file on the device and keeps email and cloud_copy. Any
        // other JID keeps cloud_copy and share_link_computer. email_computer_link is removed on
        // both branches.
        if ("local".equals(((JSONFile) mBrowserIface.getCurrentClickedFiles().get(0)).fullJID())) {
            // In this case it is a local file that we are sharing
            remove(R.string.share_link_computer);
            remove(R.string.email_computer_link);
        } else {
            // In this case we are working in the PCWS realm to share links via PCWS
            remove(R.string.email);
            remove(R.string.email_computer_link);
        }

        // Remove items that are not supported on different devices
        switch (AppUtils.getPartnerType()) {
            // On this partner the two link entries are also dropped, so a local file is left with
            // email only.
            case SOFTBANK:
                remove(R.string.cloud_copy);
                remove(R.string.share_link_computer);
                break;
            default:
                break;
        }

    }

    /**
     * True only when a first clicked file exists with a non-null JID other than "local". Each
     * check guards the next, so a null list, a null entry or a null JID gives false instead of an
     * exception.
     */
    private boolean isRemoteFile() {
        return (mBrowserIface.getCurrentClickedFiles() != null
                && mBrowserIface.getCurrentClickedFiles().get(0) != null
                && ((JSONFile) mBrowserIface.getCurrentClickedFiles().get(0)).fullJID() != null && !((JSONFile) mBrowserIface
                .getCurrentClickedFiles().get(0)).fullJID().equals("local"));
    }

    /**
     * Attaches a device file by its path. The file name part is URL-decoded and stripped of
     * invalid characters, then rejoined with the original directory and the separator style
     * detected in that path.
     */
    private void launchEmailWithAttachment() {
        String localpath = ((JSONFile) mBrowserIface.getCurrentClickedFiles().get(0)).getFullPath();
        String path = IOUtils.getFilePath(localpath);
        String sep = IOUtils.detectFileSeperatorType(localpath);
        String filename = IOUtils.filename(localpath);
        try {
            filename = URLDecoder.decode(filename);
            filename = IOUtils.stripInvalidChars(filename);
            // Reassigned only after both steps succeed. If decoding throws
            // IllegalArgumentException on a malformed escape, localpath keeps the undecoded
            // original.
            localpath = path + sep + filename;
        } catch (IllegalArgumentException e) {
            // ignore. Couldn't decode the filename
        }

        EmailLauncher launcher = new EmailLauncher(mBrowserIface, localpath);
        // run() is called directly, so EmailLauncher does its work on the calling thread, not on a
        // new one.
        launcher.run();
    }

    protected void onResourceClicked(int resource) {
        switch (resource) {
            case R.string.mms:
                IOUtils.downloadAndMms(IOUtils.getDownloadHome(),
                        (JSONFile) mBrowserIface.getCurrentClickedFiles().get(0), mBrowserIface,
                        R.string.action_mmsing);
                break;

            case R.string.nfc_beam:
                createBeamRequest();
                break;

            case R.string.email:
                // Device files are attached in place. Remote ones go through downloadAndEmail into
                // the download home first, with action_emailing passed along.
                if (!isRemoteFile()) {
                    launchEmailWithAttachment();
                } else {
                    IOUtils.downloadAndEmail(IOUtils.getDownloadHome(),
                            (JSONFile) mBrowserIface.getCurrentClickedFiles().get(0), mBrowserIface,
                            R.string.action_emailing);
                }
                break;

            case R.string.share_link_computer:
                // Only this entry closes the dialog itself before calling emailLink(false).
                // cloud_copy calls emailLink(true) and email_computer_link calls emailLink(false)
                // with no dismiss here.
                dismiss();
                mBrowserIface.emailLink(false);
                break;

            case R.string.cloud_copy:
                mBrowserIface.emailLink(true);
                break;

            case R.string.email_computer_link:
                mBrowserIface.emailLink(false);
                break;

            default:
                LogWrapper.e("Unhandled id (" + resource + ") for ShareMenuDialog.");
                break;
        }

    }

    /**
     * With no NFC adapter it only logs. With NFC off it shows a toast and opens wireless settings
     * so the user can turn it on, and sends nothing. Otherwise it packs the file's JID, the
     * current username, path, name, size and host ID into an intent and starts it.
     */
    private void createBeamRequest() {
        NfcAdapter nfc = DeviceUtils.getNfcAdapter(this.getContext());
        if (nfc == null) {
            LogWrapper.e("The Nfc adapter doesn't exist!");
            return;
        }
        if (!nfc.isEnabled()) {
            Toast.makeText(this.getContext(), R.string.nfc_please_enable, Toast.LENGTH_LONG).show();
            this.getContext().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        } else {
            JSONFile share = (JSONFile) mBrowserIface.getCurrentClickedFiles().get(0);

            String jid = share.fullJID();
            String email = JingleWrapper.getInstance().getCurrentUsername();
            String fullPath = share.getFullPath();
            String fileName = share.getFN();
            long fileSize = share.getFS();
            String mac = share.getHostID();

            // Implicit intent whose action string is the fully qualified class name of
            // NfcBroadcaster. Each extra is keyed by the getName() of an NfcKeys constant.
            Intent beam = new Intent(NfcBroadcaster.class.getName());
            beam.putExtra(NfcUtils.NfcKeys.JID.getName(), jid);
            beam.putExtra(NfcUtils.NfcKeys.EMAIL.getName(), email);
            beam.putExtra(NfcUtils.NfcKeys.FULL_PATH.getName(), fullPath);
            beam.putExtra(NfcUtils.NfcKeys.FILE_NAME.getName(), fileName);
            // fileSize is a long, so this uses the long overload of putExtra and must be read back
            // as a long extra.
            beam.putExtra(NfcUtils.NfcKeys.FILE_SIZE.getName(), fileSize);
            beam.putExtra(NfcUtils.NfcKeys.MAC_ADDRESS.getName(), mac);

            this.getContext().startActivity(beam);
        }
    }
}
