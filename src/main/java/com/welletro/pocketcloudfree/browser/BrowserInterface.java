/*
 * Declares what a file-browser screen offers to its helpers. This covers its Activity and
 * contexts, a handler, dialogs and toasts, search state and results, the clipboard and selected
 * files, the upload location, and navigation between computer, file and search lists. Much of its
 * state is reached through get/set pairs, such as getLastShowing with setLastShowing and
 * getCurrentFileDisplayType with setCurrentFileDisplayType, so the implementation owns that state.
 * HelperUtils reads getActivityType to decide which listing entries to keep.
 */
package com.welletro.pocketcloudfree.browser;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.welletro.pocketcloudfree.adapters.FileArrayAdapter;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.filebrowser.fragments.ComputerList;
import com.welletro.pocketcloudfree.filebrowser.fragments.FilesList;
import com.welletro.pocketcloudfree.filebrowser.utils.RequestMoreListener;
import com.welletro.pocketcloudfree.filebrowser.utils.SearchResult;
import com.welletro.pocketcloudfree.fileoperations.ActiveFile;
import com.welletro.pocketcloudfree.json.JSONFile;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface BrowserInterface {
    public void refreshUserInfo();
    public void hideVideoBoostDialog();
    public Activity getActivity();
    /**
     * HelperUtils compares this value with Constants.FOR_COPY_TO, FOR_MOVE_TO and FOR_REGULAR. For
     * any other value, postFilesForFileExplore adds no entries.
     */
    public int getActivityType();
    public boolean isNormalOperation();
    public void startInitalBrowsing(String fullJID);
    public int isHttpStreamingCapable();
    public Map<String, Boolean> getPendingSearch();
    public String getLastUri();
    public int getLastShowing();
    public Map<String, SearchResult> getSearchResults();
    public int getCurrentFileDisplayType();
    /**
     * Takes the path, user name and sequence as strings, in that order.
     */
    public void requestMoreFile(String path, String username,String sequence);
    public String getCurrentLookedAtFolder();
    public String getFullJIDOfMachineToShow();
    public boolean isFileSizeLimited(long fileSize);
    public void showToast(String text);
    public void updateMenuVisibility(String redir,String jid);
    public String getCurrentHostID();
    public void showSearchComputers();
    public void showDownloadStatus();
    public Object getFilesLock();
    /**
     * The upload location uses JSONFile, the same type that HelperUtils builds from a directory
     * listing.
     */
    public JSONFile getUploadLocation();
    public void setUploadLocation(JSONFile jsonFile);
    public List<JSONFile> getCurrentClickedFiles();
    /**
     * The clipboard and the clicked-file list are both lists of JSONFile. setClipboard takes a
     * replacement list.
     */
    public List<JSONFile> getClipboard();
    public void setClipboard(List<JSONFile> temp);
    public ActiveFile getCurrentClickedActiveFile();
    public void setCurrentClickedActiveFile(ActiveFile af);
    public int getLastSearchMadeFrom();
    public void notifyChangeSearchChange();
    public void notifyChanges();
    public void showConnections();
    public void showFiles();
    public void startSelf(int fileType,String fullJID,String URI);
    public void setLastSearchMadeFrom(int from);
    /**
     * Pairs with getCurrentlyLookedListIndex below, which reads back the same index.
     */
    public void setCurrentlyLookedListIndex(int currentlyLookedListIndex);
    public FilesList getFilesListFragment();
    public void setFilesMoreListener(RequestMoreListener filesMoreListener);
    public void setLastSearch(String lastSearch);
    public void handlePickAndReturnFinished(Uri uri);
    public boolean isPickAndReturn();
    public void hideOpenLastDownloadedFileDialog();
    public void showFileMenu(List<JSONFile> findFiles);
    public void showChannelErrorDialog();
    public void hideDownloadForFileDialog();
    public void showSearchResults(String m_SearchString);
    public void setCameBackFromBrowser(boolean cameBackFromBrowser);
    public void showUpdateCompanionDialog();
    public void showSharedFilesList();
    public void showSearchListView();
    public void printSearchVisibles();
    public void showEditDialog();
    public void showRenameFileDialog();
    public boolean purchase(String sku);
    public void showUpload();
    public void showShareDialog();
    public void showTransferDialog();
    public void showNewFolder();
    public int getCurrentlyLookedListIndex();
    /**
     * Pairs with getCurrentFileDisplayType above.
     */
    public void setCurrentFileDisplayType(int installedIndex);
    public void emailLink(boolean downloadOk);
    public void showFileFailedFromRemoteDialog(int errorcode);
    public void showTooBigFileDialog();
    public Context getBrowserApplicationContext();
    public void showLocalFileSystem(File file);
    public void updateStatusUI(boolean downloadOk);
    public void deleteOnResume(String deleteAfterDownload);
    public void showVideoBoostDialog();
    public void updateSearchResults(SearchResult list);
    public void hideFileFragmentPath();
    public void showTooBigFileShareDialog();
    public void startVideoBoost(int index,String originalFileName);
    public void createSearchResults(SearchResult parseSearchResult);
    public FileArrayAdapter getFilesAdapter();
    public void hideSearchListView();
    public void setupSearch();
    public void setFileToPrintAndFileUriLocation(String uri,String fileLocation);
    public void showFileDeleteWarningDialog();
    public void storeCurrentIndex();
    public ComputerList getComputerList();
    public void setLastShowing(int lastShowing);
    public Context getBrowserActivityContext();
    public void showFileFailedDialog();
    public void showFileStatusDialog();
    public void showOpenLastDownloadedFileDialog(File file);
    public void hideSearchComputers();
    public void setJustVisitedPath(String string);
    public void updateBrowserPath(String path, String fileName, int device);
    public void setPathToSaveToHistory(String pathToSaveToHistory);
    public void setCurrentLookedAtFolder(String string);
	public void showConnectionMenu(SessionInfo connection, int position);
	public Handler getBrowserHandler();
	public void showDownloadFileDialog(int i);
	/**
	 * Argument order is to, key, from, which differs from requestMoreFile.
	 */
	public void requestMoreSearch(String to, String key, String from);
	public void setSearchMoreListener(RequestMoreListener searchMoreListener);
	public void showTooBigFileShareOver1gDialog();
}
