package com.welletro.pocketcloudfree.filebrowser.fragments;

import android.os.Bundle;
import android.support.v4.app.SupportActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.actionbar.ActionBarCallback;
import com.welletro.pocketcloudfree.adapters.FileStatusArrayAdapter;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.fileoperations.ActiveFile;
import com.welletro.pocketcloudfree.fileoperations.queues.QueueManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.runnables.FileOpenerRunnable;

import java.util.List;

/**
 * Fragment for interacting with the progress and completed download lists
 */
public class DownloadStatusFragment extends ParentFragment {

    private BrowserInterface mBrowserInterface;
    private ListView activelistView;
    private ArrayAdapter<ActiveFile> activeAdapter;
    private ActionBarCallback callback;
    /**
     * Keeps postUpdate runs from overlapping on the queue refresh and the adapter notify.
     */
    private Object uiLock = new Object();
    /**
     * Time of the last posted update. Starting at 0 lets the first unforced request through.
     */
    private long lastRun = 0;

    @Override
    public void onAttach(SupportActivity activity) {
        super.onAttach(activity);
        callback = (ActionBarCallback) activity;
        mBrowserInterface = (BrowserInterface) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_filebrowser_status_list, null);
        activelistView = (ListView) view.findViewById(R.id.file_browser_activelist_id);
        activelistView.setOnCreateContextMenuListener(activelistViewlistener);
        activelistView.setOnItemClickListener(listener);
        return view;
    }

    @Override
    public void show() {
        super.show();
        // postUpdate runs later on the browser handler and does nothing while activeAdapter is
        // still null.
        requestUpdate(true);
        setAdapters();
    }

    /**
     * Updates the in progress download list UI
     */
    public void setAdapters() {
        // A new adapter is built on each call, over the current UI queue.
        List<ActiveFile> activeItems = QueueManager.getInstance().getUIQueue().getQueue();
        activeAdapter = new FileStatusArrayAdapter(getSafeActivity().getApplicationContext(),
                R.layout.phone_filebrowser_status_row, activeItems);
        activelistView.setAdapter(activeAdapter);
        activeAdapter.notifyDataSetChanged();
    }

    /**
     * UI post for updating the in progress download list UI when
     * progress events are posted.
     *
     * @param runNow
     *            true to run without delay
     */
    public void requestUpdate(boolean runNow) {
        // Allow same UI events to process .5 seconds after the last completed
        // UI update
        if (mBrowserInterface != null) {
            // Throttle: with lastRun = 10000, a request at 10400 is dropped and one at 10600 is
            // posted. A dropped request is not retried later, and runNow skips the check. Nothing
            // is posted before the browser interface is set.
            if (System.currentTimeMillis() - lastRun > 500 || runNow) {
                mBrowserInterface.getBrowserHandler().post(postUpdate);
                lastRun = System.currentTimeMillis();
            }
        }
    }

    /**
     * Used to pass the parent interfaces
     *
     * @param browserInterface
     *            interface to browser activity
     * @param callback
     *            interface to actionbar activity
     */
    public void setInterface(BrowserInterface browserInterface, ActionBarCallback callback) {
        mBrowserInterface = browserInterface;
        this.callback = callback;
    }

    /**
     * Updates and displays a context menu for a given download status item
     *
     * @param menu
     *            the context menu items
     * @param view
     *            parent view of the menu
     * @param menuInfo
     *            context info for context menu creation
     * @param items
     *            the list of in progress downloads
     */
    public void createMenuSelection(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo, List<ActiveFile> items) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // A position past the queue end is ignored. No menu items are added; a status dialog for
        // the file is shown instead.
        if (info.position >= items.size()) {
            LogWrapper.e("Invalid position, accidental click?");
            return;
        }
        ActiveFile file = items.get(info.position);
        LogWrapper.e("createMenuSelection :" + file.getFixedNameForIO() + "clicked index"
                + info.position);
        mBrowserInterface.setCurrentClickedActiveFile(file);
        mBrowserInterface.showFileStatusDialog();
    }

    private View.OnCreateContextMenuListener activelistViewlistener = new View.OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            List<ActiveFile> activeItems = QueueManager.getInstance().getUIQueue()
                    .getQueue();
            createMenuSelection(menu, v, menuInfo, activeItems);
        }

    };
    /**
     * Update handler for UI updates on download progress events
     * and download completion events.
     */
    private Runnable postUpdate = new Runnable() {
        @Override
        public void run() {
            synchronized (uiLock) {
                if (activeAdapter != null) {
                    QueueManager.getInstance().updateUIQueue();
                    activeAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            List<ActiveFile> activeItems = QueueManager.getInstance().getUIQueue()
                    .getQueue();
            try {
                // Only completed files are opened. An index that went stale because the queue
                // changed is caught and logged.
                ActiveFile file = activeItems.get(position);
                if (file != null && file.getFileState() == ActiveFile.FileState.COMPLETED) {
                    new FileOpenerRunnable(mBrowserInterface, file.getFixedNameForIO()).run();
                }
            }
            catch (Exception e) {
                LogWrapper.e("Failed to open the file ");
            }
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Menu items are refreshed on both hide and show, so callback must already be set.
        callback.prepareMenuItems();
        // Request an update on view shown so there is no lag
        if (!hidden && isAttached) {
            requestUpdate(true);
        }
    }
}
