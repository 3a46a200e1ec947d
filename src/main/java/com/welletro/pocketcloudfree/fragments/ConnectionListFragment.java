/*
 * Shows the saved connections as a single-choice list and keeps the details fragment
 * (computersright) in step with it. Every selection goes through setSelection, which checks the
 * row and calls update on the details fragment. List clicks, context-menu actions, deletes and
 * drops therefore all refresh the pane the same way. The adapter is created in onCreate and filled
 * from ConnectionManager on each onResume, except while isSorting is set. The drag callbacks from
 * ConnectionListView share isSorting and the orientation lock: onPrepareToDrag sets both and
 * onFinishedDragging clears both. onDrag auto-scrolls near the list edges, and onDrop moves the
 * row, reselects the previously checked connection and saves the order.
 */
package com.welletro.pocketcloudfree.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItem;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.adapters.ConnectionListAdapter;
import com.welletro.pocketcloudfree.ccm.CCMSession;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.ConnectionUtils;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connectionlist.ConnectionListView;
import com.welletro.pocketcloudfree.connectionlist.DragAndDropListener;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.util.List;

public class ConnectionListFragment extends ListFragment implements DragAndDropListener {
	/**
	 * Created in onCreate and returned, typed, by the getListAdapter override.
	 */
	protected ConnectionListAdapter mListAdapter; 
	/**
	 * Set in onActivityCreated; setSelection calls update on it, so it needs that lookup to have
	 * found the fragment.
	 */
	private ConnectionDetailsFragment connectionSummary;
    protected LayoutInflater applicationSettingsLeftinflater ;
    
    /**
     * Set by onPrepareToDrag and cleared by onFinishedDragging; populateConnectionList checks it.
     */
    protected boolean isSorting = false; // Allow locking before the animation changes database.
    
    /**
     * Cleared at the start of each onCreateContextMenu and set only when the cast and lookup there
     * succeed.
     */
    private SessionInfo cConn = null;    // The current working connection. This has direct memory access to the object
                                    // in the ConnectionAdapter. Needed for contextItemSelected and onCreateMenu object
                                    // retrieval.
    
    private static final int MENU_ITEM_CONNECT = 1;
    /**
     * onContextItemSelected handles only these four ids and passes any other id to super.
     */
    private static final int MENU_ITEM_EDIT    = 2;
    private static final int MENU_ITEM_DELETE  = 3;
    private static final int MENU_ITEM_VIEW    = 4;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
    	return inflater.inflate(R.layout.tablet_connectionlistview, null);
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each row uses the row_sortable_tablet layout.
        mListAdapter = new ConnectionListAdapter(getActivity(),R.layout.row_sortable_tablet);
        setListAdapter(mListAdapter);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
    	
    	ListView lv = getListView();
        lv.setSelector(R.drawable.tablet_list_selector);
        // Single choice makes getCheckedItemPosition the selection that the details fragment, the
        // delete handling and onDrop all read. Row 0 starts checked.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setCacheColorHint(0);
        lv.setSelection(0);
        lv.setItemChecked(0,true);
    	connectionSummary = (ConnectionDetailsFragment)getFragmentManager().findFragmentById(R.id.computersright);
    	// The cast on the next line requires the layout's list to be a ConnectionListView.
    	getListView().setOnCreateContextMenuListener(this); // get context menu for this listview.
    	
    	((ConnectionListView) getListView()).setDragAndDropListener(this); // dragAndDropListener
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info=null;
        cConn = null;
        
        // Grab the ACMI for the connectionlist view.
        try {
            // If the cast or the lookup throws, the stack trace is printed, cConn stays null and
            // no menu items are added.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            cConn = getListAdapter().getItem(info.position);
        }
        catch (Exception e) {
            e.printStackTrace(); // shouldn't be here.
        }
        
        if (cConn != null) {
        	// Selects the long-pressed row first, so the details pane matches the menu's target.
        	setSelection(info.position);
            menu.add(0, MENU_ITEM_CONNECT, 0, R.string.menu_connect);
            // Managed connections get View instead of Edit and Delete.
            if(!cConn.ccmanaged()){
            menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit);            
            menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
            }
            else{
            	menu.add(0,MENU_ITEM_VIEW,0,R.string.menu_view);
            }
        }
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
      super.onHiddenChanged(hidden);
      // Runs each time the fragment becomes visible again; the returned list is not used here.
      if (!hidden) { // when shown
        CCMSession.getConfigList();
      }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Reload the connections into the list.
    	populateConnectionList();   
       
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = false;
        int itemId = item.getItemId();
        
        if (itemId == MENU_ITEM_CONNECT || itemId == MENU_ITEM_EDIT || itemId == MENU_ITEM_DELETE || itemId == MENU_ITEM_VIEW) {
            try {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int position = info.position;
                int mItemPosition;
                
                // Re-read from the menu's position instead of from cConn.
                final SessionInfo conn = getListAdapter().getItem(position); 

                switch (item.getItemId()) {
                    case MENU_ITEM_DELETE:
                        // Read before removal because removal shifts later rows. For example, with
                        // row 4 checked, deleting row 2 selects 3, which keeps the same
                        // connection. Deleting the checked row selects 0, and deleting a later row
                        // changes nothing.
                        mItemPosition = getListView().getCheckedItemPosition();
                        
                        // Removed from the database before the adapter.
                        ConnectionManager.getInstance(getActivity()).delete(conn);
                        // force the refresh by clearing the view
                        getListAdapter().remove(conn);
                        getListAdapter().notifyDataSetChanged();
                        
                        if (mItemPosition == position) {
                            LogWrapper.w("Deleting selected item.");
                            setSelection(0);
                        }
                        else if (mItemPosition > position) {
                            setSelection(mItemPosition - 1);
                        }
                        
                        ret = true;
                        break;

                    case MENU_ITEM_EDIT:
	                    // The limit check here also requires AppUtils.isFree(), unlike the details
	                    // fragment's buttons.
	                    if (AppUtils.isFree() && conn.automatic() && AppUtils.isConnectionLimited(position)) {
	                        getActivity().showDialog(11); // limitations dialog
	                        ret = true;
	                    }
	                    else {
                            setSelection(position);
		                    Intent edit = ConnectionUtils.getIntent(conn, true);
		                    startActivity(edit);
		                    ret = true;
	                    }
                        break;
                    
                    case MENU_ITEM_CONNECT:
                        // launch the intent that will trigger RDP to start.
                        if (AppUtils.isFree() && conn.automatic() && AppUtils.isConnectionLimited(position)) {
                            getActivity().showDialog(11); // limitations dialog
                            ret = true;
                        }
                        else {
                            setSelection(position);
                            Intent session = ConnectionUtils.getIntent(conn, false);
                            startActivity(session);
                            ret = true;
                        }
                        break;
                        
                    // View opens the same settings-style intent (true) as edit, with no limit
                    // check.
                    case MENU_ITEM_VIEW :
                    	setSelection(position);
	                    Intent view = ConnectionUtils.getIntent(conn, true);
	                    startActivity(view);
	                    ret = true;
	                    
                }
            }
            catch (ClassCastException e) {
                LogWrapper.e("ClassCastException in connections list.", e);
                ret = false;
            }
            catch (Exception e) {
                Toast.makeText(getActivity(), R.string.cannot_delete, Toast.LENGTH_LONG).show();
                LogWrapper.e("Unhandled exception in connections list. Database error?", e);
                ret = false;
            }
            
        }
        else {
            ret = super.onContextItemSelected(item);
        }
        
        return ret;
    }

    /**
     * This is just the cursor.setSelected(position)...almost.
     * 
     * takes care of selecting the correct item in the list view,
     * and loading new connections in connection summary view.
     * @param position in which item in connectionListView to select.
     */
    
    @Override
    public void setSelection(int position) {
    	
    	// Negative positions and positions greater than getCount() are reset to 0.
    	if ((position < 0 || position > getListAdapter().getCount()) && position != 0) {
    		position = 0;
    	}
    			
    	LogWrapper.d("(selected) setSelection to " + position);
    	
        // Order: move the list, check the row, then rebuild the summary for that position.
        super.setSelection(position);      // set the cursor to the item.
        getListView().setItemChecked(position, true);
        connectionSummary.update(position); // update the summary view
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id){
    	setSelection(position);
    }
    
    // Adds the connections from the database into the adapter and creates the views.
    public synchronized void populateConnectionList() {
        // synchronized, together with the isSorting check, keeps reloads from interleaving with an
        // ongoing sort. A skipped reload is only logged, not retried.
        if (isSorting) {
            LogWrapper.w("BLocking updates while sorting.");
        }
        else {
            List<SessionInfo> connections = ConnectionManager.getInstance(getActivity()).getMost();
            getListAdapter().addAll(connections);
        }
    }
    
    public SessionInfo getSelectedConnection() {
        // If no row is checked this is ListView.INVALID_POSITION, which is passed to the adapter
        // unchanged.
        int pos = getListView().getCheckedItemPosition();
        return getListAdapter().getItem(pos);
    }
    
	@Override
	public ConnectionListAdapter getListAdapter() {
		return mListAdapter;
	}

	@Override
	public void onPrepareToDrag() {
        LogWrapper.i("Preparing to sort list.");
        // Locked for the whole drag so that a rotation cannot rebuild the activity mid-sort;
        // onFinishedDragging unlocks it.
        ViewUtilities.lockScreenOrientation(getActivity());
		isSorting = true;
    }


	@Override
	public void onStartDrag(int mItemPosition, int y) {
        LogWrapper.v("Drag animation started.");
        LogWrapper.v("Sorting position: " + mItemPosition);
        LogWrapper.d("selected position: " + getListView().getCheckedItemPosition());
        // Tells the adapter which row is being dragged; onStopDrag ends this with
        // onFinishedSorting.
        getListAdapter().onBeginSorting(mItemPosition);
	}
	
	@SuppressLint("NewApi")
	private void animateScroll(int y, boolean scrollUp) {
		// Uses x 0 and the drag's y. INVALID_POSITION means y is over no row, and then no scroll
		// happens.
		int pos=getListView().pointToPosition(0, y);
		int newPos;
		
		if (pos == AdapterView.INVALID_POSITION) {
			return;
		}
		
		// Moves one row in the drag direction, clamped to the list. Row 0 scrolling up stays 0,
		// and the last row scrolling down stays last.
		if (scrollUp) {
			newPos = Math.max(0, pos-1);
		}
		else {
			newPos = Math.min(getListAdapter().getCount() - 1, pos + 1);
		}
		
        getListView().smoothScrollToPosition(newPos);
	}

	/**
	 * Previous drag y, used to tell the drag direction; it is null only before the first onDrag.
	 */
	private Integer lastPosition = null;
	
	@Override
	public void onDrag(int i, int y) {
		// y axis pretranslated to listview group coordinates
		int screenHeight = ViewUtilities.getScreenHeight(getActivity());
		
		// Example: a screen 1200 high with a list 800 high gives an offset of 200, a ceiling of
		// 160+200=360 and a floor of 640-200=440.
		int offset = (screenHeight - getListView().getHeight()) / 2;
		
		int ceiling = (int) (getListView().getHeight() * 0.20) + offset; 
		int floor   = (int) (getListView().getHeight() * 0.80) - offset;
		
		if (lastPosition == null) { 
			lastPosition = y; 
		}
	
		// if we are within a 20% range on either side we animate the listview.
		if (y < ceiling && y < lastPosition && y > 0) {
			// we need to scroll UP
			animateScroll(y, true);
		}
		else if (y > floor && y > lastPosition) {
			// we need to scroll DOWN
			animateScroll(y, false);
		
		}
		
		// Updated on every call, so the direction compares consecutive drag events.
		lastPosition = y;
	}

	@Override
	public void onStopDrag(int mItemPosition) {
        LogWrapper.v("Drag animation stopped, revealing item at position: " + mItemPosition);
        getListAdapter().onFinishedSorting();
	}


	@Override
	public void onDrop(int fromPosition, int toPosition) {
        // remember the selected connection, move the item, then find the
        // selected connection's new position and select it again.
        
        int sPosition = getListView().getCheckedItemPosition();
        // The checked connection's hostId is recorded before the move, because the move changes
        // positions.
        String hid = getListAdapter().getItem(sPosition).hostId();

        getListAdapter().move(fromPosition, toPosition);
        
        int i;

        // Finds the recorded hostId after the move. For example, with row 1 checked and dragged to
        // 3, the loop stops at 3 and row 3 is selected.
        for ( i = 0; i < getListAdapter().getCount(); i++)
        {
        	String id = getListAdapter().getItem(i).hostId();
        	
        	if(id.equals(hid)){
        		break;
        	}        	
        }
        
        setSelection(i);

		// Persists the adapter's new order after the selection has been restored.
		ConnectionManager.getInstance(getActivity()).saveSortedList(mListAdapter);
	}
	
	@Override
	public void onFinishedDragging() {
	    // Clearing the flag lets the next onResume reload the list again.
	    isSorting = false;
	    ViewUtilities.unlockScreenOrientation(getActivity());
	    LogWrapper.i("Finished sorting list.");
	}

}
