/*
 * Lists the known connections and turns a tap on one into a file listing in the FilesList
 * fragment, either by asking a remote machine for its root folder or by showing the local download
 * folder. onAttach stores the host activity as both the action bar callback and the browser
 * interface, onCreate builds the adapter and onActivityCreated wires the click and context menu
 * listeners. fillComputers fills the adapter from ConnectionManager. The drag callbacks move rows
 * in the adapter, and isSorting blocks fillComputers from the first drag callback until
 * onFinishedDragging.
 */
package com.welletro.pocketcloudfree.filebrowser.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.SupportActivity;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.actionbar.ActionBarCallback;
import com.welletro.pocketcloudfree.adapters.ConnectionListAdapter;
import com.welletro.pocketcloudfree.autodiscovery.AutoDiscoveryActivity;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connectionlist.ConnectionListView;
import com.welletro.pocketcloudfree.connectionlist.DragAndDropListener;
import com.welletro.pocketcloudfree.dialogs.DialogConstants;
import com.welletro.pocketcloudfree.filebrowser.phone.FileBrowserListActivity;
import com.welletro.pocketcloudfree.filebrowser.utils.Constants;
import com.welletro.pocketcloudfree.filebrowser.utils.Utils;
import com.welletro.pocketcloudfree.fileoperations.FileSystem;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Computer list tab
 */
public class ComputerList extends ParentListFragment implements DragAndDropListener,
        DialogConstants {

    private BrowserInterface mBrowserInterface;
    private TextView statusText;
    private ActionBarCallback callback;
    private ConnectionListAdapter mListAdapter;
    /**
     * Set by onPrepareToDrag and cleared by onFinishedDragging; while true, fillComputers returns
     * at once, so the adapter is not refilled while a row is being dragged.
     */
    private boolean isSorting = false;
    /**
     * The y value of the previous onDrag call, used to tell which way the finger is moving; it
     * stays null until the first drag event.
     */
    private Integer lastPosition = null;

    @Override
    public void onAttach(SupportActivity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException if the host activity does not implement
        // ActionBarCallback and BrowserInterface.
        callback = (ActionBarCallback) activity;
        mBrowserInterface = (BrowserInterface) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListAdapter = new ConnectionListAdapter(getSafeActivity().getApplicationContext(),
                R.layout.row_sortable);
        setListAdapter(mListAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_filebrowser_connection_list, null);
        statusText = (TextView) view.findViewById(R.id.file_browser_connection_status_id);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sorting starts off: no drag listener is set on the list until
        // setDragAndDropEnabled(true) is called.
        setDragAndDropEnabled(false);
        getListView().setOnCreateContextMenuListener(this);
        getListView().setOnItemClickListener(listener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Does nothing when detached; otherwise the string is resolved now and the TextView update is
     * posted to the handler of the host, which must be a FileBrowserListActivity or the cast
     * throws.
     */
    public void setStatus(final int res) {
        if (isAttached) {
            final String status = getSafeActivity().getResources().getString(res);
            Handler h = ((FileBrowserListActivity) getSafeActivity()).getHandler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    statusText.setText(status);
                    statusText.invalidate();
                }
            });
        }
    }


    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SessionInfo connection = getListAdapter().getItem(position);
            // The checks run in order and the first match wins: a limited position shows dialog
            // 1038, an offline connection shows dialog 2011, a companion that needs an upgrade
            // shows the update dialog, and only the remaining cases open the connection.
            if (AppUtils.isConnectionLimited(position)) {
                getSafeActivity().showDialog(1038);
            }
            else if (!connection.isOnline()) {
                getSafeActivity().showDialog(2011);
            }
            else if (Utils.companionNeedsUpgrade(connection.operatingSystem(),
                    connection.companionVersion())) {
                mBrowserInterface.showUpdateCompanionDialog();
            }
            else {
                FilesList fl = ((FilesList) getSupportFragmentManager().findFragmentById(
                        R.id.fragment_file_list));
                // Both branches below begin from a cleared file list with the drop button off.
                fl.setDropButtonEnabled(false);
                fl.clearView();
                if (!connection.isAndroid()) {
                    AppUtils.incrementAppRate(mBrowserInterface.getBrowserApplicationContext());
                    String hostID = connection.hostId();
                    fl.setCurrentMac(hostID);
                    callback.setProgressIndicatorEnabled(true);
                    fl.setGlobalSearchResult(false);
                    String fullJID = connection.fullJID();
                    // The empty path marks the root of the remote machine, matching the empty
                    // current folder set next.
                    fl.addToHistory("", connection.name(), fl.getHistoryArray(), "", false, 0);
                    mBrowserInterface.setCurrentLookedAtFolder("");
                    // The root listing comes back asynchronously, so the progress indicator is on
                    // and the file list is cleared until it arrives.
                    XmppMessages.sendFileRequest(3, "", fullJID, null);
                    fl.clearFiles();
                    fl.notifyDataChanged();
                    mBrowserInterface.showFiles();
                }
                else {
                    // An Android connection is browsed as the local file system, starting at the
                    // download folder, with no remote request, which is why the progress indicator
                    // is switched off.
                    try {
                        AppUtils.incrementAppRate(mBrowserInterface.getBrowserApplicationContext());
                        fl.clearFiles();
                        fl.setCurrentMac("local");
                        fl.setUpDropButtonLocation(IOUtils.getDownloadHome().getAbsolutePath(),
                                "local");
                        mBrowserInterface.setCurrentLookedAtFolder(IOUtils.getDownloadHome()
                                .getAbsolutePath());
                        callback.setProgressIndicatorEnabled(false);
                        // History gets the app root first, then the download folder
                        fl.addToHistory(FileSystem.APP_ROOT_FOLDER.getAbsolutePath(),
                                connection.name(), fl.getHistoryArray(),
                                FileSystem.APP_ROOT_FOLDER.getAbsolutePath(), false, 0);
                        fl.addToHistory(FileSystem.APP_ROOT_FOLDER.getAbsolutePath(), IOUtils
                                .filename(IOUtils.getDownloadHome().getAbsolutePath()), fl
                                .getHistoryArray(),
                                IOUtils.getDownloadHome().getAbsolutePath(), false, 0);
                        LogWrapper.i("Setting last clicked json file (fake)");
                        // Records the download folder, converted to JSON, as the last clicked file
                        // so the file list has a current entry for that folder.
                        fl.setLastClickedJsonFile(IOUtils.convertFileToJson(IOUtils
                                .getDownloadHome(), 0));
                        // For copy-to and move-to, only folders are listed and the drop button is
                        // enabled so a destination folder can be picked; otherwise every entry is
                        // listed.
                        if (isTransferToOperation()) {
                            fl.showLocalFileSystem(IOUtils.getDownloadHome(),
                                    Constants.SHOW_FOLDERS_ONLY);
                            fl.setDropButtonEnabled(true);
                        }
                        else {
                            fl.showLocalFileSystem(IOUtils.getDownloadHome(),
                                    Constants.SHOW_ALL);
                        }
                        fl.notifyDataChanged();
                        fl.setGlobalSearchResult(false);
                        mBrowserInterface.showFiles();
                    }
                    catch (Exception e) {
                        // Any failure while setting up the local view is logged, and showFiles is
                        // not reached.
                        LogWrapper.exception(e);
                    }
                }
            }
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Declared outside the try so the catch blocks can report the position.
        AdapterView.AdapterContextMenuInfo info = null;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            SessionInfo cConn = getListAdapter().getItem(info.position);
            // The "local" entry gets no context menu; any other entry gets haptic feedback and the
            // connection menu for its position.
            if (!cConn.address().equals("local")) {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                mBrowserInterface.showConnectionMenu(cConn, info.position);
            }
        }
        catch (ClassCastException e) {
            LogWrapper.exception(e);
        }
        catch (IndexOutOfBoundsException e) {
            // info is set here, because an index error can only come from getItem, after the cast
            // has succeeded.
            LogWrapper.e("Invalid position " + info.position
                    + ", adpater size: " + getListAdapter().getCount(), e);
        }
        catch (Exception e) {
            LogWrapper.e("Unhandled exception in connection list.", e);
        }
    }

    /**
     * Populates the view for the connection list
     */
    public synchronized void fillComputers() {
        // Because the method is synchronized, this check and the refill below cannot run at the
        // same time as another fillComputers call.
        if (isSorting) {
            LogWrapper.w("Blocking list update due to sorting of connections.");
            return;
        }

        LogWrapper.v("Populating discovered connection list.");
        List<SessionInfo> cons = new ArrayList<SessionInfo>();
        String fullJID = null;
        if (mBrowserInterface != null) {
            // Before onAttach the interface is null, which falls through to listing every
            // discovered connection.
            fullJID = mBrowserInterface.getFullJIDOfMachineToShow();
        }
        if (fullJID == null) {
            cons = ConnectionManager.getInstance().getDiscoveredConnections(true);
        }
        else {
            // When the browser names one machine, the list holds only the entry that
            // ConnectionManager returns for that fullJID.
            cons.add(ConnectionManager.getInstance().get(fullJID));
        }
        mListAdapter.addAll(cons);
    }

    @Override
    public ConnectionListAdapter getListAdapter() {
        return mListAdapter;
    }

    @Override
    public void show() {
        super.show();
        // The Handler is bound to the calling thread's looper, so fillComputers runs after show()
        // returns rather than inside it.
        Handler ha = new Handler();
        ha.post(new Runnable() {
            @Override
            public void run() {
                fillComputers();
            }

        });

    }
    @Override
    public void onPrepareToDrag() {
        ViewUtilities.lockScreenOrientation(getSafeActivity());
        isSorting = true;
    }
    @Override
    public void onStartDrag(int mItemPosition, int y) {
        getListAdapter().onBeginSorting(mItemPosition);
    }
    @SuppressLint("NewApi")
    private void animateScroll(int y, boolean scrollUp) {
        // x = 0 is used so that only the vertical position picks the row under the finger.
        int pos = getListView().pointToPosition(0, y);
        if (pos != ListView.INVALID_POSITION) {
            int newPos;
            if (scrollUp) {
                // The target is kept inside the list: scrolling up from row 0 stays at 0, and
                // scrolling down from row 4 of a 5-row adapter stays at 4.
                newPos = Math.max(0, pos - 1);
            }
            else {
                newPos = Math.min(getListAdapter().getCount() - 1, pos + 1);
            }

            // smoothScrollToPosition exists only from API level 8 (FROYO); older devices jump to
            // the row with setSelection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                getListView().smoothScrollToPosition(newPos);
            }
            else {
                getListView().setSelection(newPos);
            }
        }
    }

    @Override
    public void onDrag(int i, int y) {
        // The top 15% and bottom 15% of the list act as scroll zones; with a height of 1000 the
        // ceiling is 150 and the floor is 850.
        int ceiling = (int) (getListView().getHeight() * 0.15);
        int floor = (int) (getListView().getHeight() * 0.85);
        // Initialize the lastPosition if null
        if (lastPosition == null) {
            // On the first event, lastPosition equals y, so both strict comparisons below fail and
            // nothing scrolls.
            lastPosition = Integer.valueOf(y);
        }
        // A scroll needs both the zone and the direction: with height 1000, moving from y 120 to
        // 100 scrolls up, while moving from 100 back to 120 does not.
        if (y < ceiling && y < lastPosition && y > 0) {
            animateScroll(y, true);
        }
        else if (y > floor && y > lastPosition) {
            animateScroll(y, false);
        }
        lastPosition = y;
    }

    @Override
    public void onStopDrag(int mItemPosition) {
        getListAdapter().onFinishedSorting();
    }

    @Override
    public void onDrop(int mStartPosition, int mEndPosition) {
        // Moves the dragged row from its start position to its drop position inside the adapter.
        getListAdapter().move(mStartPosition, mEndPosition);
    }

    @Override
    public void onFinishedDragging() {
        // isSorting must be cleared before fillComputers, or the refill would return early.
        isSorting = false;
        ViewUtilities.unlockScreenOrientation(getSafeActivity());
        fillComputers();
    }

    private boolean isCopyToOperation() {
        return mBrowserInterface.getActivityType() == Constants.FOR_COPY_TO;
    }

    private boolean isMoveToOperation() {
        return mBrowserInterface.getActivityType() == Constants.FOR_MOVE_TO;
    }

    private boolean isTransferToOperation() {
        return isCopyToOperation() || isMoveToOperation();
    }
    /**
     * Enables drag and drop sorting of the source computer list by long clicking on
     * a computer and moving the item up or down.
     *
     * @param val
     *            true to enable sorting
     */
    public void setDragAndDropEnabled(boolean val) {
        // getListView must be a ConnectionListView, since both branches cast to it to set or clear
        // the drag listener.
        if (val) {
            // Listens for drag and drop actions
            ((ConnectionListView) getListView()).setDragAndDropListener(this);
            // Replace the handles on the listview with the source computer has
            // a handle for dragging
            getListAdapter().setSortingEnabled(true);
        }
        else {
            // Drag and drop disabled
            ((ConnectionListView) getListView()).setDragAndDropListener(null);
            // Turns off the drag handles that setSortingEnabled(true) puts on the rows.
            getListAdapter().setSortingEnabled(false);
        }
    }

    /**
     * Shows or hides the drop-here bar; its cancel button hides the bar and finishes the host
     * activity, and the click listener is set again on every call.
     */
    public void setDropHereVisibility(int v) {
        getView().findViewById(R.id.drop_here_layout).setVisibility(v);
        getView().findViewById(R.id.drop_here_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getView().findViewById(R.id.drop_here_layout).setVisibility(View.GONE);
                getSafeActivity().finish();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the tab becomes visible, the list is refilled, the host (which must be an
        // AutoDiscoveryActivity) checks its state, and the menu items are prepared again.
        if (!hidden) {
            fillComputers();
            ((AutoDiscoveryActivity) getSafeActivity()).checkState();
            callback.prepareMenuItems();
        }
    }
}
