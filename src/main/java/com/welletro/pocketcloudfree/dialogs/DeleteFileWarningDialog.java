/*
 * Asks the user to confirm deleting the browser's currently clicked files. The first file decides
 * where the delete happens. With no JID it returns to the connection list, with the JID "local" it
 * deletes on the device, and otherwise it asks the remote host over XMPP. The message and the
 * click handler both read the clicked files from the browser interface each time, so prepare()
 * must be called again when the selection changes.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JSONFile;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteFileWarningDialog extends AlertDialog {
    private BrowserInterface mBrowserIface;
    private final Context mContext;

    public DeleteFileWarningDialog(BrowserInterface bIface) {
        super(bIface.getActivity());
        mBrowserIface = bIface;
        mContext = bIface.getBrowserActivityContext();
        setIcon(AppUtils.getIcon());

        setTitle(R.string.warning);
        setCancelable(true);
        String yes = mContext.getResources().getString(R.string.yes);
        String no = mContext.getResources().getString(R.string.no);

        setButton(DialogInterface.BUTTON_POSITIVE, yes, listener);
        setButton(DialogInterface.BUTTON_NEGATIVE, no, listener);

        prepare();
    }

    /**
     * With no clicked files the previous message is left as it is; otherwise only the first file's
     * name appears, e.g. the about_to_delete text followed by " report.txt?".
     */
    public void prepare() {
        if (mBrowserIface.getCurrentClickedFiles() != null
                && mBrowserIface.getCurrentClickedFiles().size() > 0) {
            setMessage(mBrowserIface.getActivity().getResources().getText(R.string.about_to_delete)
                    + " " + mBrowserIface.getCurrentClickedFiles().get(0).getFN() + "?");
        }
    }

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:

                if (mBrowserIface.getCurrentClickedFiles() != null
                        && mBrowserIface.getCurrentClickedFiles().size() > 0) {
                    // A file without a JID has no known location, so the user is sent back to the
                    // connection list instead.
                    if (mBrowserIface.getCurrentClickedFiles().get(0).fullJID() == null) {
                        mBrowserIface.showConnections();
                    } else if (mBrowserIface.getCurrentClickedFiles().get(0).fullJID()
                            .equals("local")) {
                        // The local branch deletes every clicked file, not only the first.
                        handleLocalDelete(mBrowserIface.getCurrentClickedFiles());
                    } else {
                        // The remote branch marks only the first file as pending delete and sends
                        // one message for its full path to that file's JID; the result arrives
                        // asynchronously.
                        final List<String> f = new ArrayList<String>();
                        mBrowserIface.getCurrentClickedFiles().get(0)
                                .setPendingOp(JSONFile.PendingOp.DELETE);
                        f.add(mBrowserIface.getCurrentClickedFiles().get(0).getFullPath());
                        XmppMessages.sendFileDelete(mBrowserIface.getCurrentClickedFiles().get(0)
                                .fullJID(), f);
                    }
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                LogWrapper.e("Unhandled dialog action in DeleteFileWarningDialog.");
            }
            // The dialog is dismissed after every button, including unknown ones.
            dialog.dismiss();
        }
    };

    /**
     * Deletes each path with deleteDirectory, so both files and folders go, then refreshes the
     * local view on the parent folder of the last file deleted.
     */
    private void handleLocalDelete(List<JSONFile> files) {
        JSONFile last_seen = null;
        for (JSONFile temp : files) {
            last_seen = temp;
            LogWrapper.w("Deleting file: " + temp);
            IOUtils.deleteDirectory(new File(temp.getFullPath()));
        }
        // last_seen is null only when the list is empty, and then no refresh happens.
        if (last_seen != null) {
            final String parent = IOUtils.getFilePath(last_seen.getFullPath());
            LogWrapper.i("Parent file path: " + parent);
            mBrowserIface.showLocalFileSystem(new File(parent));
        }
    }
}
