/*
 * Transfer menu for the clicked files, offering download, copy to and move to; download is shown
 * only for files that are not on the device. Copy and move either send the user to the connection
 * list or call startSelf with a copy or move constant, the file's JID and the current host ID.
 * Download hands every clicked file to IOUtils.handleDownload.
 */
package com.welletro.pocketcloudfree.dialogs;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.filebrowser.utils.Constants;
import com.welletro.pocketcloudfree.fileoperations.ActiveFile;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JSONFile;

public class TransferFileMenuDialog extends ListDialog {

    private static final Integer[] items = new Integer[] {
            R.string.download,
            R.string.copy_to,
            R.string.move_to
    };

    public TransferFileMenuDialog(BrowserInterface browserinterface) {
        super(browserinterface, items, R.string.transfer);
        prepareDialog();
    }

    protected void prepareDialog() {
        populateItemList();

        // Decide based on whether the file is in the cloud or not
        // If in CLOud, add download to list
        // else remove it if It is there.
        if (mBrowserIface.getCurrentClickedFiles() == null
                || mBrowserIface.getCurrentClickedFiles().size() <= 0
                || !"local".equals(((JSONFile) mBrowserIface.getCurrentClickedFiles().get(0)).fullJID())) {
            add(R.string.download);
        } else {
            remove(R.string.download);
        }

    }

    protected void onResourceClicked(int resource) {
        switch (resource) {
            case R.string.copy_to:
                // A file with a null JID sends the user to showConnections instead of starting the
                // copy.
                if (((JSONFile) mBrowserIface.getCurrentClickedFiles().get(0)).fullJID() == null) {
                    mBrowserIface.showConnections();
                } else {
                    mBrowserIface.startSelf(Constants.FOR_COPY_TO, ((JSONFile) mBrowserIface
                            .getCurrentClickedFiles().get(0)).fullJID(), mBrowserIface
                            .getCurrentHostID());
                }
                break;

            case R.string.move_to:
                // Same rule as copy_to, but startSelf is given FOR_MOVE_TO.
                if (((JSONFile) mBrowserIface.getCurrentClickedFiles().get(0)).fullJID() == null) {
                    mBrowserIface.showConnections();
                } else {
                    mBrowserIface.startSelf(Constants.FOR_MOVE_TO, ((JSONFile) mBrowserIface
                            .getCurrentClickedFiles().get(0)).fullJID(), mBrowserIface
                            .getCurrentHostID());
                }
                break;

            case R.string.download:
                // The whole clicked list is passed, so a multi-selection queues all of its files
                // at LOW priority into the download home.
                IOUtils.handleDownload(mBrowserIface, IOUtils.getDownloadHome(), mBrowserIface
                        .getCurrentClickedFiles(), ActiveFile.Priority.LOW,
                        R.string.action_downloading);
                break;

            default:
                LogWrapper.e("Unhandled id (" + resource + ") in TransferFileMenuDialog.");
                break;
        }
    }
}
