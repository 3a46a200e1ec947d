/*
 * Finishes a move by deleting the local source file, then refreshes the file browser if it shows a
 * folder the move touched: the destination folder on the destination host, or the source's parent
 * folder on the source host. The destination check comes first, and at most one refresh runs.
 */
package com.welletro.pocketcloudfree.runnables;

import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.filebrowser.phone.FileBrowserListActivity;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.io.File;

public class DeleteRunnable extends SerializableRunnable {

    private static final long serialVersionUID = 813530007046042722L;
    private final String srcPath;
    private final String srcMac;
    private final String dstMac;
    private final String dstPath;
    private final BrowserInterface mBrowserInterface;

    public DeleteRunnable(BrowserInterface browserInterface, String srcPath, String srcMac, String dstMac,
            String dstPath) {
        super(browserInterface);
        mBrowserInterface = browserInterface;
        this.srcPath = srcPath;
        this.srcMac = srcMac;
        this.dstMac = dstMac;
        this.dstPath = dstPath;
    }

    @Override
    public void run() {
        // Clean up the old file
        LogWrapper.w("(move operation) Deleting file " + srcPath);
        // getParent returns the folder without a trailing separator, for example /sdcard/Download
        // for /sdcard/Download/a.txt, which is why currentPath is trimmed below before comparing.
        File srcFile = new File(srcPath);
        //Read the parent folder to refresh
        String parentPath = srcFile.getParent();
        try {
            srcFile.delete();
        } catch (SecurityException e) {
            LogWrapper.e("Unable to delete file, not enough permissions?");
        }
        // Check if we need to refresh the view
        final String currentMac = mBrowserInterface.getCurrentHostID();
        String currentPath = mBrowserInterface.getCurrentLookedAtFolder();

        final String separator = IOUtils.detectFileSeperatorType(currentPath);
        // Trims one trailing separator so /sdcard/Download/ matches /sdcard/Download; a path of
        // length 1, such as the root /, is left as is.
        if (currentPath != null && currentPath.endsWith(separator)) {
            if (currentPath.length() > 1) {
                currentPath = currentPath.substring(0, currentPath.length() - 1);
            }
        }

        LogWrapper.v("currentMac=" + currentMac + ", currentPath=" + currentPath);
        LogWrapper.v("dstMac=" + dstMac + ", dstPath=" + dstPath);
        LogWrapper.v("srcMac=" + srcMac + ", parentPath=" + parentPath);
        // Both refresh calls cast the interface to FileBrowserListActivity, so any other
        // BrowserInterface implementation throws ClassCastException here.
        if (!StringUtils.isEmpty(currentMac, currentPath, dstMac, dstPath) && currentPath.equals(dstPath)
                && currentMac.equals(dstMac)) {
            ((FileBrowserListActivity) mBrowserInterface).refresh(null, null);
        } else if (!StringUtils.isEmpty(currentMac, currentPath, srcMac, srcPath) && currentPath.equals(parentPath)
                && currentMac.equals(srcMac)) {
            ((FileBrowserListActivity) mBrowserInterface).refresh(null, null);
        }
    }

}
