/*
 * Shows the saved connections as a single-choice list and keeps three things in step: the
 * adapter's selected position, the checked row and the right-hand detail pane. The adapter is
 * built once in onCreate. It is refilled from ConnectionManager on each resume, after a delete and
 * after each drag, and onPause writes its order back. A long-press menu connects to, edits or
 * deletes the pressed connection. A drag-and-drop sequence (prepare, start, drag, stop, drop,
 * finish) reorders rows while isSorting blocks refills and the screen orientation stays locked.
 */
package com.welletro.pocketcloudfree.fragments;

import android.app.ListFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.welletro.pocketcloudfree.Connection;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.TabletConnectionActivity;
import com.welletro.pocketcloudfree.adapters.ConnectionListAdapter;
import com.welletro.pocketcloudfree.connectionlist.ConnectionListView;
import com.welletro.pocketcloudfree.connectionlist.DragAndDropListener;
import com.welletro.pocketcloudfree.helper.ConnectionManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class ComputersLeft extends ListFragment implements DragAndDropListener {

    // Menu items
    private static final int    MENU_ITEM_CONNECT           = 1;
    /**
     * These three ids are the only ones onContextItemSelected handles itself; any other item id is
     * passed to the superclass.
     */
    private static final int    MENU_ITEM_EDIT              = 2;
    private static final int    MENU_ITEM_DELETE            = 3;

    protected LayoutInflater    applicationSettingsLeftinflater;
    /**
     * Created in onCreate and returned by the overridden getListAdapter, whose narrower return
     * type gives callers methods such as getSelectedPosition and move without a cast.
     */
    private ConnectionListAdapter mListAdapter;
    /**
     * Looked up by id in onActivityCreated; onListItemClick calls it directly, so a fragment with
     * that id must exist once the activity is created.
     */
    private ComputersRight computersright;
    /**
     * True from onPrepareToDrag until onFinishedDragging; while it is set, fillPresenceData leaves
     * the adapter untouched, so a refresh cannot replace an order that is still being dragged.
     */
    protected boolean                   isSorting           = false;
    /**
     * Previous coordinate seen by onDrag. It is null until the first call, which seeds it with the
     * current value, so the first drag event never scrolls.
     */
    private Integer                     lastPosition        = null;

    // View
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; ListFragment finds its list in this layout, and
        // onActivityCreated casts that list to ConnectionListView.
        View view = inflater.inflate(R.layout.tablet_connectionlistview,null);
        return view;
    }   
    // Activity

    /**
     * Initializes the Fragment.
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Build the adapter for the saved connections
        mListAdapter = new ConnectionListAdapter(getActivity(), R.layout.tablet_row);
        // The adapter exists before the view does, so onActivityCreated and onResume can already
        // use it.
        setListAdapter(mListAdapter);
    }

   
    /**
     * Configures the Fragment for first use.
     * 
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView lv = getListView();
        lv.setSelector(R.drawable.tablet_list_selector);
        // Single choice mode lets setItemChecked keep exactly one row highlighted.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // List view attributes
        lv.setCacheColorHint(Color.WHITE);
        // Highlights the first row before any data is loaded; onResume fills the adapter
        // afterwards.
        lv.setItemChecked(0, true);
        computersright = ((ComputersRight)getFragmentManager().findFragmentById(R.id.computersright));
        // Register context menu for list items
        getListView().setOnCreateContextMenuListener(this);
        ((ConnectionListView)getListView()).setDragAndDropListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu info's position is the adapter index of the long-pressed row.
        AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Uses the overridden setSelection, so the adapter's selected position matches the row the
        // menu will act on.
        setSelection(itemInfo.position);
        menu.add(Menu.NONE, MENU_ITEM_CONNECT, Menu.NONE, R.string.menu_connect);
        menu.add(Menu.NONE, MENU_ITEM_EDIT, Menu.NONE, R.string.menu_edit);
        menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string.menu_delete);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloads connections each time the fragment comes to the foreground, unless a drag is
        // still in progress.
        fillPresenceData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the adapter's current order, including any drag reordering, whenever the
        // fragment leaves the foreground.
        ConnectionManager.saveSortedList(getListAdapter());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean onContextItemSelected = false;
        if (   (item.getItemId() == MENU_ITEM_CONNECT)
            || (item.getItemId() == MENU_ITEM_EDIT)
            || (item.getItemId() == MENU_ITEM_DELETE)) {
            try {
                AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // Resolves the connection from the position recorded when the menu opened, not
                // from the current selection.
                final Connection conn = getListAdapter().getItem(itemInfo.position);
                switch (item.getItemId()) {
                    case MENU_ITEM_CONNECT:
                        // A limited connection shows dialog 5 instead of opening, and the item
                        // still counts as handled.
                        if (isLimited(itemInfo.position, conn.isAutomatic())) {
                            getActivity().showDialog(5);
                            onContextItemSelected = true;
                        } else {
                            setSelection(itemInfo.position);
                            // ConnectionManager picks the target activity from the type and the
                            // automatic flag, and the id is sent as a string.
                            Intent intent = new Intent(ConnectionManager.getConnectActivityName(conn.getType(), conn.isAutomatic()));
                            intent.putExtra("com.welletro.pocketcloudfree.cloud.id", String.valueOf(conn.getId()));
                            intent.putExtra("com.welletro.pocketcloudfree.cloud.automatic", conn.isAutomatic());
                            intent.putExtra("com.welletro.pocketcloudfree.cloud.type", conn.getType());
                            startActivity(intent);
                            onContextItemSelected = true;
                        }
                        break;
                    case MENU_ITEM_EDIT:
                        if (isLimited(itemInfo.position, conn.isAutomatic())) {
                            getActivity().showDialog(5);
                            onContextItemSelected = true;
                        } else {
                            setSelection(itemInfo.position);
                            Intent editIntent = new Intent(ConnectionManager.getEditActivityName(conn.getType(), conn.isAutomatic()));
                            editIntent.putExtra("com.welletro.pocketcloudfree.cloud.id", String.valueOf(conn.getId()));
                            editIntent.putExtra("com.welletro.pocketcloudfree.cloud.edit", "");
                            startActivity(editIntent);
                            onContextItemSelected = true;
                        }
                        break;
                    case MENU_ITEM_DELETE:
                            // If the deleted row is the last of several, the selection moves to
                            // one above the current selected position: with 5 rows and row 4
                            // selected, deleting row 4 selects row 3.
                            if ((getListAdapter().getCount() > 1) && (itemInfo.position == getListAdapter().getCount() - 1)) {
                            // If we had more than one item to begin with, and the item we're deleting is the last item in the list,
                            //  move the selection up by one.
                            setSelection(getListAdapter().getSelectedPosition() - 1);
                        }
                        else if (itemInfo.position < getListAdapter().getSelectedPosition()) {
                            // A row above the selection is removed, so decrementing keeps the same
                            // connection selected once later rows shift up: with row 3 selected,
                            // deleting row 1 selects row 2, where that connection now sits.
                            setSelection(getListAdapter().getSelectedPosition() - 1);
                        }
                        // Removes the connection from storage; the list is then reloaded from
                        // ConnectionManager below.
                        ConnectionManager.deleteConnection(getActivity(), conn);
                        // Refreshes the fragment registered under the left-list id, if one exists,
                        // and then redraws the right pane for the adjusted selection.
                        ComputersLeft appleftFrag = (ComputersLeft) getFragmentManager().findFragmentById(R.id.computersleft);
                        if (appleftFrag != null) {
                            appleftFrag.fillPresenceData();
                        }
                        ComputersRight compRight = (ComputersRight) getFragmentManager().findFragmentById(R.id.computersright);
                        if (compRight != null) {
                            compRight.changeCurrentComputerLook(getListAdapter().getSelectedPosition());
                        }
                        onContextItemSelected = true;
                        break;
                }
            }
            catch (ClassCastException cce) {
                // A failed cast is only logged and the method returns false.
                LogWrapper.e("ClassCastException in connections list.", cce);
            }
            catch (Exception ex) {
                // Any other failure shows the cannot-delete toast, whichever of the three actions
                // was chosen, and the method returns false.
                Toast.makeText(getActivity(), R.string.cannot_delete, Toast.LENGTH_LONG).show();
                LogWrapper.e("Unhandled exception in connections list. Database error?", ex);
            }
        } else {
            onContextItemSelected = super.onContextItemSelected(item);
        }
        return onContextItemSelected;
    }
    /**
     * A simple test to determine whether operations on an existing connection should be limited.
     *  This is the case in a free version build for automatic connections other than the first one.
     * 
     * @param connectionListPosition 0-based indicator of position of the connection in the list of connections.
     * @param isAutomatic The connection is automatically generated
     * @return True if the connection should be limited in some way.
     */
    private boolean isLimited(int connectionListPosition, boolean isAutomatic) {
        // Example: in a free build, an automatic connection at position 0 is not limited but one
        // at position 1 is; a connection that is not automatic is never limited.
        return AppUtils.isFree() && isAutomatic && connectionListPosition > 0;
    }
    @Override
    public void setSelection(int position) {
        // Positions past the end are clamped to the last row, so 7 on a 5-row list becomes 4;
        // negative positions are logged and ignored.
        if (position >= getListAdapter().getCount()) {
            LogWrapper.v("Invalid list position " + position + ", setting selection to end of list.");
            position = getListAdapter().getCount() - 1;
        } else if (position < 0) {
            LogWrapper.e("Invalid position " + position);
            return;
        }
        // Sets the adapter's selected position, the checked row and the scroll position together
        // so they agree; ListFragment's own setSelection runs last.
        getListAdapter().setSelectedPosition(position);        
        getListView().setItemChecked(position, true);   
        getListView().setSelection(position);
        super.setSelection(position);        
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {               
        // The selection is updated first, then the right pane is redrawn for the same position,
        // then the activity is told tab 0 was selected.
        setSelection(position);     
        computersright.changeCurrentComputerLook(position);
        ((TabletConnectionActivity)getActivity()).tabSelected(0);
    }

    /**
     * Fill the presence data for connections contained in the list
     * 
     * @return selected connection position
     */
    public synchronized int fillPresenceData() {
        // Returns the adapter's selected position in both branches; while sorting, storage is not
        // read, so the dragged order is not replaced mid-drag. The method is synchronized on the
        // fragment, so concurrent callers refill one at a time.
        if (isSorting) {
            LogWrapper.w("BLocking updates while sorting.");
            return getListAdapter().getSelectedPosition();
        } else {
            getListAdapter().addOrUpdateAll(ConnectionManager.getConnections(getActivity()));
            return getListAdapter().getSelectedPosition();
        }
    }

    /**
     * Gets the last selected connection. This is just a short-cut method.
     * @return The connection for the selected position
     * @see ConnectionListAdapter#getLastSelectedConnection()
     */
    public Connection getSelectedConnection() {
        // Delegates to the adapter, which tracks the connection last selected.
        return getListAdapter().getLastSelectedConnection();
    }

    /**
     * Provides access to the connection list adapter
     * @return The list adapter
     */
    @Override
    public ConnectionListAdapter getListAdapter() {
        return mListAdapter;
    }

    private void animateScroll(int y, boolean contract) {
        // Finds the row under vertical coordinate y, using x = 0.
        int mPosition = getListView().pointToPosition(0, y);
        // A y that lies over no row scrolls nothing.
        if (mPosition != ListView.INVALID_POSITION) {
            int newPosition;
            // Scrolls one row up when contract is true and one row down otherwise, clamped to the
            // list: row 0 going up stays at 0, and row 9 of 10 going down stays at 9.
            if (contract) {
                newPosition = Math.max(0, mPosition - 1);
            } else {
                newPosition = Math.min(getListAdapter().getCount() - 1, mPosition + 1);
            }
            getListView().smoothScrollToPosition(newPosition);
        }
    }

    /* (non-Javadoc)
     * @see com.welletro.pocketcloudfree.connectionlist.DragAndDropListener#onPrepareToDrag()
     */
    @Override
    public void onPrepareToDrag() {
        LogWrapper.i("Preparing to sort list.");
        // Locks the orientation so a rotation cannot recreate the activity mid-drag, and sets
        // isSorting so refreshes are blocked before dragging starts.
        ViewUtilities.lockScreenOrientation(getActivity());
        isSorting = true;
    }

    /* (non-Javadoc)
     * @see com.welletro.pocketcloudfree.connectionlist.DragAndDropListener#onStartDrag(int, int)
     */
    @Override
    public void onStartDrag(int mItemPosition, int mItemX) {
        // Hands the dragged row to the adapter, which keeps its sorting state until
        // onFinishedSorting is called from onStopDrag.
        LogWrapper.v("Drag animation started.");
        LogWrapper.v("Sorting position: " + mItemPosition);
        // The drag has started, initiate the sorting process.
        getListAdapter().onBeginSorting(mItemPosition);
    }

    /* (non-Javadoc)
     * @see com.welletro.pocketcloudfree.connectionlist.DragAndDropListener#onDrag(int, int)
     */
    @Override
    public void onDrag(int mItemPosition, int mItemX) {
        // Scroll when the dragged item is in the top or bottom 20% of the screen height.
        int topPartMaxHeight = (int) (ViewUtilities.getScreenHeight(getActivity()) * 0.20);
        // mItemX is compared with screen heights, so it acts as a vertical coordinate. With a 1000
        // px screen the bands are below 200 and above 800: moving from 180 to 150 scrolls up,
        // moving from 850 to 900 scrolls down, and any move in the middle band or back toward the
        // centre does nothing.
        int bottomPartMinHeight = (int) (ViewUtilities.getScreenHeight(getActivity()) * 0.80);
        if (lastPosition == null) {
            lastPosition = mItemX;
        }
        // The mItemX > 0 test keeps a zero or negative coordinate from scrolling up.
        if (mItemX < topPartMaxHeight && mItemX < lastPosition && mItemX > 0) {
            animateScroll(mItemX, true);
        } else if (mItemX > bottomPartMinHeight && mItemX > lastPosition) {
            animateScroll(mItemX, false);
        }
        // Recorded after each event so the next call can tell which way the drag is moving.
        lastPosition = mItemX;
    }   

    /* (non-Javadoc)
     * @see com.welletro.pocketcloudfree.connectionlist.DragAndDropListener#onStopDrag(int)
     */
    @Override
    public void onStopDrag(int mItemPosition) {
        LogWrapper.v("Drag animation stopped, revealing item at position: " + mItemPosition);
        // Only ends the adapter's sorting state; the rows themselves are reordered in onDrop
        // through adapter.move.
        getListAdapter().onFinishedSorting();
    }

    /* (non-Javadoc)
     * @see com.welletro.pocketcloudfree.connectionlist.DragAndDropListener#onDrop(int, int)
     */
    @Override
    public void onDrop(int mStartPosition, int mEndPosition) {
        // Dropping the dragged item in the new position
        getListAdapter().move(mStartPosition, mEndPosition);

    }

    @Override
    public void onFinishedDragging() {
        // isSorting is cleared before fillPresenceData is called; otherwise that refresh would be
        // skipped. Reloading then picks up any changes that were blocked during the drag.
        isSorting = false;
        ViewUtilities.unlockScreenOrientation(getActivity());
        LogWrapper.i("Finished sorting list.");
        fillPresenceData();
    }
}
