/*
 * Turns one file-browsing reply, either a folder listing or a page of search results, into browser
 * updates. run executes on this worker thread. It parses the reply into files and header through
 * HelperUtils, drops stale listing entries, may append a new-folder entry and starts icon
 * requests. It then posts runPost to the browser's handler. runPost reads the same files, header,
 * hostID and connection fields to fill the folder adapter or the per-host search results, and
 * installs the listener that asks for the next page.
 */
package com.welletro.pocketcloudfree.asynctask;

import android.app.Activity;
import android.util.Log;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.actionbar.ActionBarCallback;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.browser.HelperUtils;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.filebrowser.utils.RequestMoreListener;
import com.welletro.pocketcloudfree.filebrowser.utils.SearchResult;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JSONFile;
import com.welletro.pocketcloudfree.json.JSONFileBrowserHeader;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class is responsible for posting your file browsing related results
 * (folder listings and search results) to the browser.
 */
public class PostReceivedFiles extends Thread {
    /**
     * The activity passed to the constructor is cast both to this interface and to
     * ActionBarCallback, so it must implement both.
     */
    private BrowserInterface exploreCallback;
    private ActionBarCallback abCallback;
    private String data;
    private JSONFileBrowserHeader header;
    private List<JSONFile> files;
    /**
     * Message ID this reply answers; it is compared with the last sent message ID to spot stale
     * listings.
     */
    private String mIndex;
    private String hostID;
    // 0 = folder listing, 1 = search results
    private int fileType = 0;
    boolean isLastRequestMore = false;

    /**
     * Looked up from hostID only for search replies; runPost hands it to a newly created
     * SearchResult.
     */
    private SessionInfo connection;

    public PostReceivedFiles(String data, Activity act, String from, int type, String index) {
        super("PostReceivedFiles");

        this.data = data;
        this.exploreCallback = (BrowserInterface) act;
        this.abCallback = (ActionBarCallback) act;
        this.fileType = type;
        this.mIndex = index;
        files = new ArrayList<JSONFile>();
        // Maps the sender to a host ID, which keys the search results and pending searches and is
        // passed to the request-more listener.
        this.hostID = ConnectionManager.getInstance().findHID(from);
    }

    @Override
    public void run() {
        // Fills files as a side effect and returns the header; a null header makes runPost only
        // send a change notification.
        header = HelperUtils.postFilesForFileExplore(files, data, fileType,
                mIndex, exploreCallback, hostID);
        if (fileType == 0) {
            // A listing reply whose index is not the latest sent request has its entries dropped,
            // so nothing from it reaches the adapter; search replies are never dropped here.
            if (!mIndex.equals(String.valueOf(XmppMessages.getLastSentMessageID())))
                files.clear();
        }

        if (header != null) {
            if ((StringUtils.isEmpty(exploreCallback.getCurrentLookedAtFolder()) && fileType != 1))
            {
                String newFolderName = exploreCallback.getActivity().getString(R.string.new_folder);
                JSONFile newFolder = IOUtils.createNewFolderItem(
                        new File(newFolderName), 2);
                int lastItem = files.size() - 1;

                // The new-folder entry is appended only when the list holds at least two items and
                // the last one is not already such an entry; with one item lastItem is 0 and
                // nothing is added.
                if (lastItem > 0) {
                    if (files.get(lastItem) != null && !files.get(lastItem).isNewFolderItem())
                        files.add(newFolder);
                }
            }

            if (Conf.LOW_MEMORY)
                Log.w("PocketCloud","Low memory, ignoring icon request.");
            else {
                if (files.size() > 0)
                {
                    // For search results only the first file's icon is requested; a folder listing
                    // requests icons for every entry.
                    if (fileType == 1) {
                        List<JSONFile> firstfile = new ArrayList<JSONFile>();
                        firstfile.add(files.get(0));
                        new IconRequester(firstfile, exploreCallback.getBrowserActivityContext()).start();
                    } else
                        new IconRequester(files, exploreCallback.getBrowserActivityContext()).start();
                }
            }
        }

        if (fileType != 0)
            connection = ConnectionManager.getInstance().getByHID(hostID);

        // All UI changes happen in runPost on the browser handler, not on this worker thread.
        exploreCallback.getBrowserHandler().post(runPost);
    }

    private Runnable runPost = new Runnable() {
        @Override
        public void run() {
            if (header == null) {
                if (fileType == 0)
                    exploreCallback.notifyChanges();
                else
                    exploreCallback.notifyChangeSearchChange();
            } else {
                String lastGUID = null;
                RequestMoreListener moreResults;

                if (files.size() > 0)
                {
                    // a trailing entry of file type 1 marks that more results can be requested
                    if (files.get(files.size() - 1).getFT() == 1)
                    {
                        // The marker entry is removed so it never shows as a file, and its TG is
                        // passed to the listener as lastGUID.
                        isLastRequestMore = true;
                        lastGUID = files.get(files.size() - 1).getTG();
                        files.remove(files.size() - 1);

                    }
                }
                // Without a marker an inert listener built from nulls and false is installed, so
                // the previous folder's more-listener is replaced.
                if (fileType == 0) {
                    exploreCallback.getFilesAdapter().addAll(files);
                    abCallback.setProgressIndicatorEnabled(false);
                    if (isLastRequestMore)
                        moreResults = new RequestMoreListener(abCallback, exploreCallback,
                                header.getBf(), lastGUID, null, hostID, fileType, true);
                    else
                        moreResults = new RequestMoreListener(null, null, null, null, null,
                                null, 0, false);
                    exploreCallback.setFilesMoreListener(moreResults);
                    exploreCallback.notifyChanges();
                    exploreCallback.updateBrowserPath(header.getBf(), hostID, fileType);
                    exploreCallback.updateMenuVisibility(header.getBf(), hostID);
                    exploreCallback.setUploadLocation(IOUtils.convertFileToJson(
                            header.getBf(), true, fileType, hostID));
                    exploreCallback.setCurrentFileDisplayType(fileType);
                } else {

                    // The progress indicator stays on while more search pages are due and goes off
                    // on the last page.
                    exploreCallback.getPendingSearch().put(hostID, true);
                    if (isLastRequestMore) {
                        abCallback.setProgressIndicatorEnabled(true);
                        moreResults = new RequestMoreListener(abCallback, exploreCallback, null,
                                lastGUID, header.getIn().getFolderName(), hostID, fileType, true);
                    } else {
                        abCallback.setProgressIndicatorEnabled(false);
                        moreResults = new RequestMoreListener(null, null, null, null, null,
                                null, 0, false);
                    }
                    // There is one SearchResult per host: later pages append to the existing
                    // adapter and swap in the new listener, while the first page creates the entry
                    // with the connection found in run.
                    if (exploreCallback.getSearchResults().containsKey(hostID))
                    {
                        SearchResult searchresult = exploreCallback.getSearchResults().get(
                                hostID);
                        LogWrapper.w("Adding results to " + searchresult.getConnection().name());
                        searchresult.getAdapter().addAll(files);
                        searchresult.setListener(moreResults);
                        searchresult.getFileAdapter().notifyDataSetChanged();

                    } else {
                        SearchResult search_result = new SearchResult(hostID, connection, files,
                                moreResults, new Date(), exploreCallback);
                        exploreCallback.getSearchResults().put(hostID, search_result);
                        exploreCallback.updateSearchResults(search_result);
                    }
                    abCallback.prepareMenuItems();
                }
            }
        }
    };
}
