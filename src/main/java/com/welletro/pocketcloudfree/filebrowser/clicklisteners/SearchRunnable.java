package com.welletro.pocketcloudfree.filebrowser.clicklisteners;

import com.welletro.pocketcloudfree.actionbar.ActionBarCallback;
import com.welletro.pocketcloudfree.asynctask.LocalFileSearch;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Executor for file search
 *
 */
public class SearchRunnable implements Runnable {
    private final BrowserInterface mBrowserInterface;
    private final ActionBarCallback actionBarCallback;
    private String query;
    private List<String> fullJIDList;
    private String searchFolder;
    private int startedFrom;

    public SearchRunnable(BrowserInterface browserInterface,
            ActionBarCallback actionBarCallback, String query,
            List<String> macs) {
        mBrowserInterface = browserInterface;
        this.actionBarCallback = actionBarCallback;
        this.query = query;
        fullJIDList = macs;
        searchFolder = "";
    }

    /**
     * Update the list of macs to search against.
     *
     * @param macs
     *            list of macs in source computer list
     * @param from from flag
     */
    public void setMacAddressList(List<String> macs, int from) {
        fullJIDList = macs;
        startedFrom = from;
    }

    /**
     * Update the folder to search within
     *
     * @param searchFolder
     *            current folder to search within
     */
    public void updateSearchFolder(String searchFolder) {
        this.searchFolder = searchFolder;
    }
    @Override
    public void run() {
        // The pending map is cleared and the search view reset before the query is checked, so
        // even an empty query wipes the previous search state.
        mBrowserInterface.getPendingSearch().clear();
        mBrowserInterface.setupSearch();

        // Null or empty query stops here, before the progress indicator is turned on and before
        // anything is sent.
        if (StringUtils.isEmpty(query)) {
            LogWrapper.e("Query was null, ignoring search.");
            return;
        }
        actionBarCallback.setProgressIndicatorEnabled(true);
        mBrowserInterface.setLastSearch(query);

        boolean show = false;
        // An explicit iterator lets outdated entries be removed while walking the list. This
        // changes the caller's list given to the constructor or to setMacAddressList. If that list
        // rejects removal, the error is logged and the entry stays in the search.
        Iterator<String> itr = fullJIDList.iterator();

        while (itr.hasNext()) {
            String uid = itr.next();

            // Exclude old deprecated clients
            if (ConnectionManager.getInstance().getByHID(uid).outdated()) {
                show = true;
                try {
                    String name = ConnectionManager.getInstance().getByHID(uid).name();
                    LogWrapper.w("Removing unsupported device '" + name + "'");
                    itr.remove();
                }
                catch (UnsupportedOperationException | IllegalStateException e) {
                    LogWrapper.e("Failed to remove unsupported device " + uid);
                }
            }
        }
        // The update dialog is shown once per run, however many outdated entries were found.
        if (show) {
            mBrowserInterface.showUpdateCompanionDialog();
        }
        // Initialize the pending results entry
        for (String fullJID : fullJIDList) {
            LogWrapper.v("Searching fullJID: " + fullJID);
            mBrowserInterface.getPendingSearch().put(fullJID, false);
        }
        // Request the search results from the remote computers
        XmppMessages.searchComputers(fullJIDList, searchFolder,
                query, 2);

        // Get the search results from the local file system
        if (fullJIDList.contains("local")) {
            String localSearch = searchFolder;
            // An empty searchFolder, the constructor default, means the search starts at the
            // storage root.
            if (searchFolder.equals("")) {
                localSearch = IOUtils.getRoot().getAbsolutePath();
            }

            // This reads the ID of the message just sent by searchComputers, so it must stay after
            // that call. It presumably tags local results with the same search. The search depth
            // starts at 0.
            LocalFileSearch.Create(mBrowserInterface, query, 0, new File(
                    localSearch), XmppMessages.getLastSentMessageID()).start();
        }

        mBrowserInterface.showSearchResults(query);
        // In single machine case, just show the result list itself
        if (fullJIDList.size() == 1) {
            mBrowserInterface.showSearchListView();
        } else {
            // Otherwise show the results per computer
            mBrowserInterface.showSearchComputers();
        }

        // startedFrom is 0 until setMacAddressList sets it.
        mBrowserInterface.setLastSearchMadeFrom(startedFrom);
    }

}
