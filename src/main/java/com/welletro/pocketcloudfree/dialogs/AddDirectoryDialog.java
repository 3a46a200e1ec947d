/*
 * Prompts for a new folder name inside the browser's current folder. For the "local" host it
 * validates the name, creates the directory with File.mkdir, and refreshes the local listing. On
 * failure it shows a toast and re-shows itself through the browser's handler. For other hosts it
 * looks up the host's JID and sends a new-folder XMPP message without waiting for a reply. Call
 * prepare before each show to clear the text and raise the keyboard.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.filebrowser.phone.FileBrowserListActivity;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.keyboard.KeyboardUtils;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.io.File;

public class AddDirectoryDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private final BrowserInterface mBrowserInterface;
    private final EditText         input;
    private final Context          mContext;

    public AddDirectoryDialog(BrowserInterface bIface) {
        super(bIface.getActivity());
        mBrowserInterface = bIface;
        mContext = getContext();
        input = new EditText(mContext);
        input.setSingleLine(true);
        this.setIcon(AppUtils.getIcon());
        this.setTitle(R.string.new_folder);
        this.setView(input);
        String add = this.getContext().getResources().getString(R.string.add);
        String cancel = this.getContext().getResources().getString(R.string.cancel);
        // Both buttons report to onClick, which tells them apart by the which argument.
        this.setButton(DialogInterface.BUTTON_POSITIVE, add, this);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, this);
    }

    public void prepare() {
        input.setText("");
        KeyboardUtils.requestSoftKeyboardFromDialog(this);
    }

    /**
     * Posted rather than called directly, because onClick ends by dismissing the dialog. The
     * posted show reopens it afterwards with the typed name still in the field.
     */
    private Runnable showWithWarning = new Runnable() {

        @Override
        public void run() {
            AddDirectoryDialog.this.show();
        }
    };

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String currentFolder = mBrowserInterface.getCurrentLookedAtFolder();
        String hostID = mBrowserInterface.getCurrentHostID();
        // When StringUtils.isEmpty rejects the folder or host id, the dialog closes without
        // creating anything.
        if (StringUtils.isEmpty(currentFolder, hostID)) {
            LogWrapper.w("Invalid folder and mac uri in AddDirectoryDialog.");
            dismiss();
            return;
        }
        input.clearFocus();

        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE: {
            LogWrapper.v("Canceled new folder creation.");
        }
        break;
        case DialogInterface.BUTTON_POSITIVE:
            LogWrapper.i("Adding new folder in " + currentFolder);
            // The host id "local" selects the device file system. Any other id is treated as a
            // remote host.
            if (hostID.equals("local")) {
                String name = input.getText().toString();
                
                if (!StringUtils.isValidLocalFileName(name)) {
                    LogWrapper.w("Failed to create new directory " + name);
                    Toast.makeText(mContext, R.string.invalid_folder_name, Toast.LENGTH_LONG).show();
                    mBrowserInterface.getBrowserHandler().post(showWithWarning);
                    break;
                }

                // For example, with "/" detected as the separator, folder /sdcard/Docs and name
                // New give /sdcard/Docs/New.
                File file = new File(currentFolder + IOUtils.detectFileSeperatorType(currentFolder) + name);
                LogWrapper.i("New directory name: " + file.getAbsolutePath());
                // mkdir creates only the last path segment. It returns false if the directory
                // exists or its parent is missing.
                if (file.mkdir()) {
                    LogWrapper.i("Successfully created new directory " + file.getAbsolutePath());
                    dismiss();
                } else {
                    LogWrapper.w("Failed to create new directory " + file.getAbsolutePath());
                    Toast.makeText(mContext, R.string.invalid_folder_name, Toast.LENGTH_LONG).show();
                    mBrowserInterface.getBrowserHandler().post(showWithWarning);
                }

                // The local listing is refreshed whether or not creation succeeded.
                mBrowserInterface.showLocalFileSystem(new File(mBrowserInterface.getCurrentLookedAtFolder()));
            } else {
                String name = input.getText().toString();
                String jid = ConnectionManager.getInstance(getContext()).findJID(hostID);
                String directory = currentFolder + IOUtils.detectFileSeperatorType(currentFolder) + name;
                LogWrapper.i("Requesting to create new folder: " + directory);
                // The remote result is not awaited here.
                XmppMessages.sendNewFolder(jid, directory);
            }

            break;
        default:
            LogWrapper.w("Unhandled action in New Folder dialog.");
            break;
        }
        // The browser interface must actually be a FileBrowserListActivity, or this cast throws
        // ClassCastException.
        KeyboardUtils.forceKeyboardDown((FileBrowserListActivity) mBrowserInterface);
        // Reached on every path, including failures. In those cases the posted showWithWarning
        // brings the dialog back.
        dismiss();
    }
}
