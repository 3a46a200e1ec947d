/*
 * Runs after an upload finishes and refreshes the file browser only if it still shows the folder
 * and host the file was uploaded to. An empty full JID means the target went offline and the event
 * is dropped; if the isEmpty check on the four location strings succeeds, or the paths or hosts
 * differ, nothing is refreshed.
 */
package com.welletro.pocketcloudfree.runnables;

import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.filebrowser.phone.FileBrowserListActivity;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JSONFile;
import com.welletro.pocketcloudfree.utils.StringUtils;

public class PageRefresher extends SerializableRunnable {

    private static final long serialVersionUID = 813530007046042722L;
    private JSONFile file;
    private BrowserInterface mbrowserInterface;

    public PageRefresher(BrowserInterface browserInterface, JSONFile fileToAttach) {
        super(browserInterface);
        file = fileToAttach;
        mbrowserInterface = browserInterface;

    }

    @Override
    public void run() {
        final String dstUri = file.fullJID();
        final String currentPath = mbrowserInterface.getCurrentLookedAtFolder();
        final String currentMac = mbrowserInterface.getCurrentHostID();
        final String dstPath = file.getFullPath();
        final String dstMac = file.getHostID();

        LogWrapper.v("currentPath: " + currentPath);
        LogWrapper.v("currentMac " + currentMac);
        LogWrapper.v("dstPath: " + dstPath);
        LogWrapper.v("dstMac: " + dstMac);

        // Paths are compared exactly, with no trailing-separator trimming, so /a/b/ against /a/b
        // does not refresh; the refresh casts the interface to FileBrowserListActivity.
        if (StringUtils.isEmpty(dstUri)) {
            LogWrapper.w("Upload location went offline! Ignoring refresh callback.");
        } else if (StringUtils.isEmpty(currentPath, currentMac, dstPath, dstMac)) {
            LogWrapper.i("User was doing something else when upload finished, ignoring refresh event.");
        } else if (currentPath.equals(dstPath) && currentMac.equals(dstMac)) {
            // User is still on same remote path, refresh!
            LogWrapper.i("Upload finished, refreshing!");
            ((FileBrowserListActivity) mbrowserInterface).refresh(null, null);
        }
    }

}
