/*
 * Context menu for a row in the transfer status list, built around the browser's current clicked
 * ActiveFile. prepareDialog trims open, remove_from_list and cancel according to the file's state.
 * onResourceClicked cancels a running transfer and moves the queue on, opens a finished file in
 * another app, or drops the entry from the queues. Both methods re-read the clicked file from
 * mBrowserIface, so it must stay set while the menu is open.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.fileoperations.ActiveFile;
import com.welletro.pocketcloudfree.fileoperations.queues.QueueManager;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.io.File;

public class StatusFileMenuDialog extends ListDialog {

    private static Integer[] items = new Integer[] {
            R.string.open,
            R.string.remove_from_list,
            R.string.cancel

    };

    public StatusFileMenuDialog(BrowserInterface browserinterface) {
        super(browserinterface, items, R.string.menu);
        prepareDialog();
    }

    protected void prepareDialog() {
        populateItemList();
        ActiveFile file = mBrowserIface.getCurrentClickedActiveFile();

        // A null file leaves all three entries. A COMPLETED file shows open and remove_from_list,
        // and any other state shows only cancel.
        if (file == null) {
            LogWrapper.e("Why was the file null?");
        } else if (file.getFileState() == ActiveFile.FileState.COMPLETED) {
            remove(R.string.cancel);
        } else {
            remove(R.string.open);
            remove(R.string.remove_from_list);
        }
    }

    protected void onResourceClicked(int resource) {
        ActiveFile file = mBrowserIface.getCurrentClickedActiveFile();
        // With no clicked file, every choice does nothing.
        if (file != null) {
            switch (resource) {
                case R.string.cancel:
                    switch (file.getFileState()) {
                        // A partial download is deleted locally at its I/O name. An upload leaves
                        // cleanup of the incomplete copy to the other side.
                        case DOWNLOADING:
                            LogWrapper.i("Deleting incomplete file " + file.getFileName());
                            new File(file.getFixedNameForIO()).delete();
                            break;
                        case UPLOADING:
                            LogWrapper
                                    .i("Upload canceled. Companion should delete incomplete file.");
                            break;
                        default:
                            LogWrapper.w("Unhandled cancel operation for file fileState: "
                                    + file.getFileState());
                            break;
                    }
                    // Marked CANCELED, then removed from every queue. continueOperation then tries
                    // the next queued item, and the status list is redrawn.
                    file.setFileState(ActiveFile.FileState.CANCELED);
                    // remove from all queues
                    QueueManager.getInstance().deleteFromAllQueueByFile(file);

                    // Get the next file in queue
                    QueueManager.getInstance().getSelectedFile();

                    // try to continue processing the next item in download
                    // queue
                    IOUtils.continueOperation(mBrowserIface);
                    mBrowserIface.updateStatusUI(true);
                    break;

                case R.string.open:
                    try {
                        File localfile = new File(file.getFixedNameForIO());
                        // The extension is everything after the last dot: "report.pdf" gives
                        // "pdf". With no dot, lastIndexOf returns -1, so the whole name is looked
                        // up as the extension.
                        int mid = localfile.getName().lastIndexOf(".");
                        String ext = localfile.getName().substring(mid + 1,
                                localfile.getName().length());
                        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                        final String mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);
                        // A missing MIME type is turned into an exception, so it takes the same
                        // fallback as a failed launch.
                        if (StringUtils.isEmpty(mimeType)) {
                            throw new Exception("Invalid mimetype.");
                        }

                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        LogWrapper.i("Mime Type:" + mimeType);
                        String path = "file://" + localfile.getPath().replaceAll(" ", "%20");
                        intent.setDataAndType(Uri.parse(path), mimeType);
                        LogWrapper.i("Will open: " + Uri.parse(path).toString());

                        mBrowserIface.getActivity().startActivity(intent);
                    } catch (Exception ex) {
                        mBrowserIface.showOpenLastDownloadedFileDialog(new File(file
                                .getFixedNameForIO()));
                    }
                    break;
                case R.string.remove_from_list:
                    // Unlike cancel, this removes the entry by id and neither touches the local
                    // file nor continues the queue.
                    QueueManager.getInstance().deleteFromAllQueueById(file.getId());
                    mBrowserIface.updateStatusUI(true);
                    break;
                default:
                    LogWrapper.e("Unhandled id (" + resource + ") in StatusFileMenuDialog.");
                    break;
            }
        }
    }
}
