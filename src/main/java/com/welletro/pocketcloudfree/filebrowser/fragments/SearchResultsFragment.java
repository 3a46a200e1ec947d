/*
 * Shows the results of a file search made across one or more connections, first as one summary row
 * per connection and then, on request, as the full list of one connection's matches. Results come
 * in through the searchResults map. fillConnections turns the map into rows, and tapping a row's
 * "more" area calls fillfiles, which swaps the summary for filesListView. pendingSearchs tracks
 * which searches are still outstanding so the progress indicator and cancelling can depend on it.
 * Clicks, long presses and context menus on a file can open it, download it, show its file menu or
 * open a folder in FilesList. While the fragment is visible, session callbacks turn share links
 * into an email chooser and HTTP errors into dialogs.
 */
package com.welletro.pocketcloudfree.filebrowser.fragments;

import android.os.Bundle;
import android.support.v4.app.SupportActivity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.actionbar.ActionBarCallback;
import com.welletro.pocketcloudfree.asynctask.IconLoaderTaskFactory;
import com.welletro.pocketcloudfree.asynctask.IconRequester;
import com.welletro.pocketcloudfree.asynctask.LocalFileSearch;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.cloud.AuthTracker;
import com.welletro.pocketcloudfree.cloud.PocketCloudSession;
import com.welletro.pocketcloudfree.cloud.SessionListener;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.filebrowser.clicklisteners.SearchListListener;
import com.welletro.pocketcloudfree.filebrowser.phone.FileBrowserListActivity;
import com.welletro.pocketcloudfree.filebrowser.utils.Constants;
import com.welletro.pocketcloudfree.filebrowser.utils.RequestMoreListener;
import com.welletro.pocketcloudfree.filebrowser.utils.SearchResult;
import com.welletro.pocketcloudfree.filebrowser.utils.Utils;
import com.welletro.pocketcloudfree.helper.EmailHelper;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.IconManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JSONFile;
import com.welletro.pocketcloudfree.runnables.FileOpenerRunnable;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SearchResultsFragment lists files from connection(s) that match search parameters.
 */
public class SearchResultsFragment extends ParentFragment implements SessionListener {
    /**
     * Pointer to the BrowserInterface (used to activate / deactivate other fragments)
     */
    private BrowserInterface mBrowserInterface;
    /**
     * The same attached activity as mBrowserInterface, seen as ActionBarCallback; used for the
     * progress indicator and for refreshing menu items.
     */
    private ActionBarCallback callback;
    /**
     * Only ever hidden here, by clearView.
     */
    private LinearLayout pathlayout;
    /**
     * Where each of the connection results are listed
     */
    private LinearLayout searchResult;
    /**
     * Where each of the file results are listed
     */
    private ListView filesListView;
    /**
     * All the search results
     */
    private Map<String, SearchResult> searchResults;
    /**
     * Keyed by a full JID, or by "local" for the on-device search. A false value means that search
     * still counts as outstanding; cancelPendingSearches sets it to true once a cancel has been
     * issued.
     */
    private Map<String, Boolean> pendingSearchs;
    /**
     * The last search term entered by user
     */
    private String lastSearchedTerm;
    /**
     * The last copied file
     */
    private JSONFile copiedFile = null;
    /**
     * Is this a global search result or not
     */
    private boolean isGlobalSearchResult = false;
    /**
     * Whether we came back from the browser
     */
    private boolean cameBackFromBrowser = false;
    /**
     * What file tree we were viewing.
     */
    private int lastView;
    /**
     * The HID of the connection whose results are currently shown.
     */
    private static String currentlyShowingMac = null;

    /**
     * subject, bodyCloud and bodyDirect are read from resources in onAttach and used by
     * onReceiveLink to build the share email.
     */
    private String subject;

    private String bodyCloud;
    private String bodyDirect;

    @Override
    public void onAttach(SupportActivity activity) {
        super.onAttach(activity);

        // Both casts require the hosting activity to implement BrowserInterface and
        // ActionBarCallback; otherwise attaching throws ClassCastException.
        mBrowserInterface = (BrowserInterface) activity;
        callback = (ActionBarCallback) activity;

        // The strings are resolved once while the activity is at hand, so onReceiveLink needs no
        // resource lookup later.
        subject = activity.asActivity().getResources().getString(R.string.share_email_subject);
        bodyCloud = activity.asActivity().getResources().getString(R.string.share_cloud_link_body);
        bodyDirect = activity.asActivity().getResources().getString(R.string.share_direct_link_body);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresh maps on every create; setSearchResults may later replace searchResults with a map
        // owned by the caller.
        searchResults = new HashMap<String, SearchResult>();
        pendingSearchs = new HashMap<String, Boolean>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.phone_filebrowser_searchresults_list, null);
        pathlayout = (LinearLayout) rootView.findViewById(R.id.path_layout_id);
        searchResult = (LinearLayout) rootView.findViewById(R.id.search_result_id);
        filesListView = (ListView) rootView.findViewById(R.id.file_browser_searchresult_files_list_id);
        return rootView;
    }

    public void setCameBackFromBrowser(boolean val) {
        cameBackFromBrowser = val;
    }

    /**
     * Requesting more search results from one connection
     * @param mac the mac of the connection to search.
     */
    public void requestMoreSearch(String tg, String in_foldername, String mac) {
        // A null folder name sends no request and leaves the progress indicator as it was.
        if (in_foldername != null) {
            callback.setProgressIndicatorEnabled(true);
            Utils.searchOneComputer(tg, 1, in_foldername, mBrowserInterface, mac);
        }
    }

    /**
     * Fill the current view with the current connection results.
     */
    public void fillConnections() {
        LayoutInflater factory = LayoutInflater.from(mBrowserInterface.getActivity());
        // Rows are rebuilt from nothing on each call, so repeated calls from notifyChange or
        // updateSearchResults never duplicate connections.
        searchResult.removeAllViews();

        List<SearchResult> values = new ArrayList<SearchResult>(searchResults.values());
        // Sorting by SearchResult's natural order keeps the row order stable, whatever order the
        // HashMap iterates in.
        Collections.sort(values);

        for (SearchResult result: values) {
            View view = factory.inflate(R.layout.search_result_row, null);
            searchResult.addView(view);
            ImageView connIcon = (ImageView) view.findViewById(R.id.connection_icon);
            TextView connectName = (TextView) view.findViewById(R.id.cloud_name);
            connectName.setText(result.getConnection().name());
            connIcon.setImageBitmap(IconManager.getIcon(mBrowserInterface.getActivity(), result.getConnection()));
            LinearLayout firstResultContainer = (LinearLayout) view.findViewById(R.id.first_result);
            ImageView fileIcon = (ImageView) view.findViewById(R.id.file_icon);
            ImageView showMoreArrow = (ImageView) view.findViewById(R.id.fb_arrow_for_more);
            LinearLayout showMoreResultsContainer = (LinearLayout) view.findViewById(R.id.more_results);
            TextView fileCount = (TextView) view.findViewById(R.id.file_count);
            TextView firstResultFileName = (TextView) view.findViewById(R.id.top_file);
            TextView firstResultFileDate = (TextView) view.findViewById(R.id.top_file_date);
            TextView morefilesText = (TextView) view.findViewById(R.id.more_files_text);

            fileCount.setText("" + result.getFileCount());

            if (result.getFileCount() > 0) {
                firstResultContainer.setVisibility(View.VISIBLE);
                // Only the adapter's first item is previewed, and that same item backs the row's
                // click and long-click listeners.
                JSONFile jsonfile = result.getAdapter().getItem(0);

                firstResultContainer.setOnLongClickListener(new FileActionLongClick(jsonfile));
                firstResultContainer.setOnClickListener(new FileActionClickListner(jsonfile));
                showMoreResultsContainer.setOnClickListener(new FileOptionsClickListner(result));

                fileIcon.setVisibility(View.VISIBLE);
                // A cached icon is loaded only when the file declares one and IOUtils reports it
                // present; otherwise the generic folder or file drawable is used.
                if (jsonfile.hasIcon() && IOUtils.hasIcon("" + jsonfile.getII())) {
                    IconLoaderTaskFactory.executeFileIconLoader(fileIcon, jsonfile.getII());
                } else if (jsonfile.isFolder()) {
                    fileIcon.setImageResource(R.drawable.fb_mobile_folder_icon);
                } else {
                    fileIcon.setImageResource(R.drawable.fb_mobile_file_icon);
                }

                firstResultFileName.setText(jsonfile.getFN());
                firstResultFileName.setVisibility(View.VISIBLE);

                if (jsonfile.getDate() != null) {
                    firstResultFileDate.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(jsonfile.getDate()));
                    firstResultFileDate.setVisibility(View.VISIBLE);
                } else {
                    firstResultFileDate.setVisibility(View.GONE);
                }

                // Example: a count of 1 hides the "more" area, and a count of 5 shows it so
                // FileOptionsClickListner can open the full list of five.
                if (result.getFileCount() == 1) {  /* there are not more "more files" outside of the top one */
                    showMoreResultsContainer.setVisibility(View.GONE);
                } else {
                    showMoreResultsContainer.setVisibility(View.VISIBLE);
                }

                // If the previewed hit has type 2 (the type FileActionClickListner opens as a
                // file), the arrow is hidden; for other types it keeps its inflated visibility.
                if (jsonfile.getFT() == 2) {
                    showMoreArrow.setVisibility(View.INVISIBLE);
                }
            } else {
                // A connection with zero hits keeps its row, showing its name and the "no files
                // found" text, but no preview and no count.
                morefilesText.setText(R.string.no_files_found);
                showMoreArrow.setVisibility(View.INVISIBLE);
                firstResultContainer.setVisibility(View.GONE);
                fileCount.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void addScrollListener(RequestMoreListener listener) {
        filesListView.setOnScrollListener(listener);
    }

    public void fillfiles(final SearchResult result) {
        // Icon requests run on their own thread so that this call only binds the adapter on the UI
        // thread; IconRequester works on the same adapter set just below.
        new Thread("GetMoreIconsWorker") {
            @Override
            public void run() {
                IconRequester iconTask =
                    new IconRequester(result.getFileAdapter(),
                                      mBrowserInterface.getBrowserApplicationContext());
                iconTask.start();
            }

        }.start();

        filesListView.setAdapter(result.getFileAdapter());
        filesListView.postInvalidate();

        filesListView.setOnItemClickListener(new SearchListListener(result.getFileAdapter(), mBrowserInterface));

        // Uses the result's own paging listener when it has one. Otherwise an inert placeholder
        // replaces any listener left from an earlier result, so scrolling cannot page the wrong
        // connection.
        if (result.getListener() != null) {
            filesListView.setOnScrollListener(result.getListener());
        } else {
            filesListView.setOnScrollListener(new RequestMoreListener(null, null, null, null,
                                                                      null, 
                                                                      null,
                                                                      0, false));
        }

        // The context menu is bound to this result's adapter, so menu positions index into the
        // list being shown.
        filesListView.setOnCreateContextMenuListener(new ContextMenu(result.getFileAdapter()));
    }

    /**
     * The checks run in order: returning from the browser first, then an open file list, then the
     * connection summary; in any other state a back press does nothing here.
     */
    public void handleBackButtonPressed() {
    	if (cameBackFromBrowser == true) {
    		cameBackFromBrowser = false;
    		mBrowserInterface.showConnections();
    	} else if (filesListView.getVisibility() == View.VISIBLE) {
    		LogWrapper.v("Dissecting back key event for file list view.");
            filesListView.setVisibility(View.GONE);
            // With a single connection, the summary would repeat the list, so back returns to the
            // place the search was made from. With several, the summary is rebuilt and shown
            // again.
            if (mBrowserInterface.getSearchResults().size() == 1) {
            	clearView();
            	if (mBrowserInterface.getLastSearchMadeFrom() == R.id.fragment_file_list) {
            		mBrowserInterface.showFiles();
            	} else {
            		mBrowserInterface.showConnections();
            	}
            } else {
            	fillConnections();
            	searchResult.setVisibility(View.VISIBLE);
            }
        } else if (searchResult.getVisibility() == View.VISIBLE) {
            LogWrapper.v("Dissecting back key event for search results.");
            // Any lastView other than the device list or file list falls back to the connection
            // list.
            if (lastView == R.id.fragment_device_list) {
                clearView();
                mBrowserInterface.showConnections();
            } else if (lastView == R.id.fragment_file_list) {
                LogWrapper.i("Dissecting back key event for local file list view.");
                clearView();
                mBrowserInterface.showFiles();
            } else {
                LogWrapper.i("Dissecting back key event, proceeding to connection list.");
                clearView();
                mBrowserInterface.showConnections();
            }
        }
    }

    public void setLastView(int view) {
        lastView = view;
    }

    public int getLastView() {
        return lastView;
    }

    @Override
    public void hide() {
        super.hide();
        // Hiding the fragment also stops every search that is still outstanding.
        cancelPendingSearches();
    }

    public void cancelPendingSearches() {
        /*
         * If we are cancelling search results we need to know if they have been returned.
         */
        if (!didAllSearchResultsReturn()) {
            Set<String> keySet = pendingSearchs.keySet();
            Iterator<String> i = keySet.iterator();

            while(i.hasNext()) {
                String fullJID = i.next();

                // The "local" key is cancelled through LocalFileSearch, and any other key is a
                // full JID that gets an XMPP cancel. Marking the entry true stops a second call
                // from cancelling it again, and replacing the value of an existing key does not
                // disturb the iterator.
                if(fullJID.equals("local") && !pendingSearchs.get(fullJID)) {

                    pendingSearchs.put(fullJID, true);
                    LogWrapper.i("Canceling local search.");
                    LocalFileSearch.cancel();
                } else if(!pendingSearchs.get(fullJID)) {

                    pendingSearchs.put(fullJID, true);

                    LogWrapper.i("Sending cancel search command to: " + fullJID);
                    XmppMessages.sendCancelSearch(fullJID);
                }
            }
        }
    }

    public void clearView() {
        // Only the path bar is hidden; the results and the two lists are left as they are.
        pathlayout.setVisibility(View.GONE);
    }

    public JSONFile getCopiedFile() {
        return copiedFile;
    }

    public void setCopiedFile(JSONFile cpf) {
        copiedFile = cpf;
        LogWrapper.v("Copied File: " + copiedFile);
    }

    public boolean isGlobalSearchResult() {
        return isGlobalSearchResult;
    }

    public void setGlobalSearchResult(boolean isGlobalSearchResult) {
        this.isGlobalSearchResult = isGlobalSearchResult;
    }

    public void printSearchVisibles() {
        if (searchResult.getVisibility() == View.VISIBLE) {
            LogWrapper.v("Search results Visible");
        } else {
            LogWrapper.v("Search results Gone");
        }

        if (filesListView.getVisibility() == View.VISIBLE) {
            LogWrapper.v("filesListView  Visible");
        } else {
            LogWrapper.v("filesListView Gone");
        }
    }

    public void setupSearch() {
        // Resets the fragment before a new search. Each adapter is cleared before the map is
        // emptied, because once the map is cleared those adapters can no longer be reached from
        // here.
        pendingSearchs.clear(); //clear pendings
        searchResult.removeAllViews();

        for (SearchResult each : getSearchResults().values()) {
            each.getAdapter().clear();
        }

        filesListView.invalidate();
        getSearchResults().clear(); //clear sr
        searchResult.setVisibility(View.GONE);
        filesListView.setVisibility(View.GONE);
    }

    public void showSearchListView() {
        filesListView.setVisibility(View.VISIBLE);
    }

    public void hideSearchListView() {
        filesListView.setVisibility(View.GONE);
    }

    public void showSearchComputers() {
        searchResult.setVisibility(View.VISIBLE);
    }

    public void hideSearchComputers() {
        searchResult.setVisibility(View.GONE);
    }

    public Map<String, SearchResult> getSearchResults() {
        return searchResults;
    }

    public boolean didAllSearchResultsReturn() {
        // With no pending entries, for example right after setupSearch, this is true.
        boolean allResultsReturned = true;
        Set<String> keySet = pendingSearchs.keySet();
        Iterator<String> i = keySet.iterator();
        while (i.hasNext()) {
            String fullJID = i.next();

            // Returns false at the first search still marked false; the remaining entries are not
            // checked.
            if(!pendingSearchs.get(fullJID)) {
                allResultsReturned = false;
                break;
            }
        }
        return allResultsReturned;
    }

    public void createSearchResults(SearchResult result) {
        // Menu items are refreshed before the list is bound to the new result.
        callback.prepareMenuItems();
        fillfiles(result);
    }

    public ListView getListView() {
        return filesListView;
    }

    public void notifyChange() {
        // In list mode, every result's file adapter is notified, not only the one shown, so icons
        // loaded late show up. In summary mode, the rows are rebuilt instead.
        if (filesListView.getVisibility() == View.VISIBLE) {
            LogWrapper.v("Invalidating icons");
            for (SearchResult each : getSearchResults().values()) {
                each.getFileAdapter().notifyDataSetChanged();
            }
            filesListView.invalidate();
        } else {
            fillConnections();
        }
    }

    public void updateSearchResults(SearchResult result) {
        // In list mode, the indicator turns off as soon as the list is refilled. In summary mode,
        // it turns off only once no entry in pendingSearchs is still false.
        if (filesListView.getVisibility() == View.VISIBLE) {
            callback.setProgressIndicatorEnabled(false);
            fillfiles(result);
        } else {
            if (didAllSearchResultsReturn()) {
                callback.setProgressIndicatorEnabled(false);
            }
            fillConnections();
        }
    }

    public void setSearchResults(Map<String, SearchResult> searchResults) {
        this.searchResults = searchResults;
    }

    public String getLastSearchedTerm() {
        return lastSearchedTerm;
    }

    public void setLastSearchedTerm(String lastSearchedTerm) {
        this.lastSearchedTerm = lastSearchedTerm;
    }

    public Map<String, Boolean> getPendingSearchs() {
        return pendingSearchs;
    }

    /**
     * Reads the static field that setCurrentHID and the click listeners write, so its value is
     * shared by every instance of this fragment.
     */
    public static String getCurrentUID() {
        return currentlyShowingMac;
    }

    public static void setCurrentHID(String val) {
        currentlyShowingMac = val;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Session callbacks are registered under the key "searchResults" only while the fragment
        // is visible. onDestroy unregisters as well, covering destruction while visible.
        if (hidden) {
            PocketCloudSession.getInstance().unregisterCallback("searchResults");
        } else {
            PocketCloudSession.getInstance().registerCallback("searchResults", this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PocketCloudSession.getInstance().unregisterCallback("searchResults");
    }

    public class ContextMenu implements View.OnCreateContextMenuListener {
        private final ArrayAdapter<JSONFile> mFileAdapter;

        public ContextMenu(ArrayAdapter<JSONFile> fileAdapter) {
            mFileAdapter = fileAdapter;
        }

        @Override
        public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {

            // Context menus appear only in regular mode and never while picking a file to return.
            if (!mBrowserInterface.isPickAndReturn() && mBrowserInterface.getActivityType() == Constants.FOR_REGULAR) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                JSONFile clicked = mFileAdapter.getItem(info.position);

                // Type 1 gets no menu, type 2 gets the file menu or the too-big dialog, and any
                // other type gets nothing.
                if (clicked.getFT() == 1) {
                    // no menu for this type
                } else if (clicked.getFT() == 2) {
                    if (mBrowserInterface.isFileSizeLimited(clicked.getFS())) {
                        mBrowserInterface.showTooBigFileDialog();
                    } else {
                        // This list is local and shadows the copiedFile field, which stays
                        // untouched.
                        List<JSONFile> copiedFile = new LinkedList<JSONFile>();
                        clicked.setChecked(true);
                        copiedFile.add(clicked);
                        mBrowserInterface.showFileMenu(copiedFile);
                    }

                    // The haptic pulse fires for a type-2 item whether the menu or the too-big
                    // dialog was shown.
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
            }
        }

    }

    @Override
    public void onException() {
        ((FileBrowserListActivity)getSafeActivity()).dismissDialogFragment();
        LogWrapper.e("Got an exception callback! What was the operation?");
        ((FileBrowserListActivity)getSafeActivity()).showDialogFragment(3);
    }

    @Override
    public void onAuthenticated() {
        /* Obviously we have connected, or else we wouldn't have
           received this callback, so let's make sure we clear any
           previous authentication attempts. */
        AuthTracker.clearAttempts();
    }

    @Override
    public void onReceiveLink(boolean forCloud, int fileState,
            String url, String uploadUrl, Integer txId) {

        LogWrapper.i("SearchResultsFragment received a link "+ url);

        ((FileBrowserListActivity)getSafeActivity()).dismissDialogFragment();

        String body;
        // Requires selectedFilesBetweenActivities to hold at least one file; only the first is
        // shared.
        JSONFile file  = Constants.selectedFilesBetweenActivities.get(0);

        // When an upload URL comes back, the file's upload is requested before the email chooser
        // opens.
        if (!StringUtils.isEmpty(uploadUrl)) {
            String fullPath = file.getFullPath();
            PocketCloudSession.getInstance().uploadFile(file.getFN(), fullPath, uploadUrl);
        }

        // forCloud chooses between the cloud-link body and the direct-link body, both loaded in
        // onAttach.
        if (forCloud) {
            body = bodyCloud;
        } else {
            body = bodyDirect;
        }

        EmailHelper.launchChooser(getSafeActivity(), subject, body, file.getFN(), url);
    }

    @Override
    public void onTransactionComplete(String filename) {}

    @Override
    public void onHTTPError(int error) {
        ((FileBrowserListActivity)getSafeActivity()).dismissDialogFragment();

        // -1 shows the same dialog as onException. 401 restarts the session, and 403
        // re-authenticates while AuthTracker allows it; both otherwise end in dialog 4. 400 and
        // 405 are only logged, and any unlisted code shows dialog 10.
        switch (error) {
            case -1:
                showDialogFragment(3);
                break;
            case 400:
                LogWrapper.e("Bad input parameter!");
                break;
            case 401:
                LogWrapper.w("Bad token, attempting to re-authorize.");
                PocketCloudSession session = PocketCloudSession.getInstance();
                session.startSession();
                showDialogFragment(4);
                break;
            case 403:
                if (AuthTracker.canTryAgain()) {
                    AuthTracker.reauth();
                } else {
                    LogWrapper.w("Giving up on authentication, show the user is not registered?");
                    showDialogFragment(4);
                }
                break;
            case 404:
                LogWrapper.e("File or folder not found.");
                showDialogFragment(5);
                break;
            case 405:
                LogWrapper.e("The request method is not support.");
                break;
            case 500:
                LogWrapper.e("No google server response.");
                showDialogFragment(6);
                break;
            case 503:
                LogWrapper.e("File size limit exceeded.");
                showDialogFragment(7);
                break;
            case 507:
                showDialogFragment(8);
                break;
            case 570:
                LogWrapper.e("Unknown companion.");
                showDialogFragment(9);
                break;
            default:
                LogWrapper.e("Unhandled HTTP error code: " + error);
                showDialogFragment(10);
                break;
        }
    }

    /**
     * Routes to the host activity's dialog display; the cast requires a FileBrowserListActivity.
     */
    private void showDialogFragment(int dialog) {
        ((FileBrowserListActivity)getSafeActivity()).showDialogFragment(dialog);
    }

    public class FileActionClickListner implements View.OnClickListener {
        final JSONFile file;

        public FileActionClickListner(JSONFile file) {
            this.file = file;
        }

        @Override
        public void onClick(View v) {
            // Type 2 opens the file, type 3 opens the folder in FilesList, and other types do
            // nothing. In both handled cases a null fullJID means the connection is gone, so the
            // connection list is shown instead.
            if (file.getFT() == 2) {
                if (file.fullJID() == null) {
                    mBrowserInterface.showConnections();
                    return; // connection no longer a thing.
                }

                // Local files open straight from their path. Remote files are size-checked first,
                // then downloaded to the download home and opened.
                if (file.fullJID().equals("local")) {
                    FileOpenerRunnable launcher = new FileOpenerRunnable(mBrowserInterface, file.getFullPath());
                    launcher.run();
                } else {
                    if (mBrowserInterface.isFileSizeLimited(file.getFS())) {
                        mBrowserInterface.showTooBigFileDialog();
                    } else {
                        LogWrapper.i("This could be a preview - search results?");
                        IOUtils.downloadAndOpen(IOUtils.getDownloadHome(),
                                                     file,
                                                     mBrowserInterface,
                                                     R.string.action_viewing, true);
                    }
                }
            } else if (file.getFT() == 3) {
                if (file.fullJID() == null) {
                    mBrowserInterface.showConnections();
                    return;
                }
                // Records the browsed host in the static field that getCurrentUID reads.
                currentlyShowingMac = file.getHostID();
                // FilesList is reset and pointed at this host before the request is made, so the
                // listing that comes back lands in an empty view with no stale paging scroller.
                FilesList fl = (FilesList) getSupportFragmentManager().findFragmentById(R.id.fragment_file_list);
                fl.clearView();
                fl.clearFiles();
                fl.setGlobalSearchResult(false);
                callback.setProgressIndicatorEnabled(true);

                fl.setCurrentMac(file.getHostID());
                fl.clearMoreScroller();
                LogWrapper.v("setting last looked at folder:" + file.getFullPath());
                mBrowserInterface.setCurrentLookedAtFolder(file.getFullPath());

                // setGoBackToSearch lets FilesList's back navigation return to these results.
                fl.setGoBackToSearch(true);
                String connectionName = ConnectionManager.getInstance().getByHID(file.getHostID()).name();
                // Two history entries, the connection name and then the folder name, make a
                // two-level breadcrumb. getByHID must find the connection, or name() throws.
                fl.addToHistory("", connectionName, fl.getHistoryArray(), "", false, 0);

                fl.addToHistory("", file.getFN(), fl.getHistoryArray(), "", false, 0);
                // A remote folder is requested over XMPP and the indicator stays on. A local
                // folder is listed directly, and the indicator is turned off once
                // showLocalFileSystem returns.
                if (!file.fullJID().equals("local"))
                    XmppMessages.sendFileRequest(3, file.getFullPath(), file.fullJID());
                else {
                    fl.showLocalFileSystem(new File(file.getFullPath()), Constants.SHOW_ALL);
                    callback.setProgressIndicatorEnabled(false);
                }
                fl.notifyDataChanged();
                mBrowserInterface.showFiles();
            }
        }
    }

    public class FileActionLongClick implements View.OnLongClickListener {
        final JSONFile clicked;

        public FileActionLongClick(JSONFile file) {
            clicked = file;
        }

        @Override
        public boolean onLongClick(View v) {

            // Only raw files get the file menu or the too-big dialog. Folders and root folders
            // only log a warning.
            if (clicked.isRawFile()) {

                if (mBrowserInterface.isFileSizeLimited(clicked.getFS())) {
                    mBrowserInterface.showTooBigFileDialog();
                } else {
                    List<JSONFile> copiedFile = new LinkedList<JSONFile>();
                    clicked.setChecked(true);
                    copiedFile.add(clicked);
                    mBrowserInterface.showFileMenu(copiedFile);
                }

                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            } else if (clicked.isFolder() || clicked.isRootFolder()) {
                LogWrapper.w("Folder operation isn't permitted, ignoring action.");

            }
            // Returning true consumes the long press for every file type, including those with no
            // action.
            return true;
        }
    }

    public class FileOptionsClickListner implements View.OnClickListener {
        final SearchResult result;

        public FileOptionsClickListner(SearchResult result) {
            this.result = result;
        }

        @Override
        public void onClick(View v) {
            List<String> macs = new ArrayList<String>();
            // Records the shown host, binds this result's files, then swaps the summary out for
            // the file list; the visibility change comes last so the list is bound before it
            // appears.
            currentlyShowingMac = result.getMac();
            macs.add(result.getMac());
            fillfiles(result);
            callback.prepareMenuItems();
            searchResult.setVisibility(View.GONE);
            filesListView.setVisibility(View.VISIBLE);
        }
    }
}
