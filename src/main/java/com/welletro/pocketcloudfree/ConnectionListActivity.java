/*
 * Shows the saved and discovered remote connections as a sortable list, and sends taps,
 * context-menu choices, option-menu choices and buttons to the screen that opens, edits or adds a
 * connection. Loading goes through fillData, which runs UpdateConnectionListTask to read
 * ConnectionManager.getMost() in the background. The task then fills the lazily created adapter
 * and calls prepareListView to toggle the empty-state and upgrade views. The drag callbacks share
 * the isSorting flag with fillData, so reloads are skipped between onPrepareToDrag and
 * onFinishedDragging, and a drop both reorders the adapter and saves the new order. In the free
 * version, limited automatic connections and extra manual connections lead to dialog 11 instead of
 * a session.
 */
package com.welletro.pocketcloudfree;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welletro.pocketcloudfree.accounts.AccountInfo;
import com.welletro.pocketcloudfree.adapters.ConnectionListAdapter;
import com.welletro.pocketcloudfree.autodiscovery.AutoDiscoveryActivity;
import com.welletro.pocketcloudfree.ccm.CCMSession;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.ConnectionUtils;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connectionlist.ConnectionListView;
import com.welletro.pocketcloudfree.connectionlist.DragAndDropListener;
import com.welletro.pocketcloudfree.dialogs.AddConnectionDialog;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.WizardUtils;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelWrapper;

import java.util.List;

@SuppressLint("NewApi")
public class ConnectionListActivity extends AutoDiscoveryActivity
	implements DragAndDropListener, AdapterView.OnItemClickListener, View.OnClickListener {
	
	/**
	 * Option-menu ids; they reuse the same values as the context-menu ids below, which works
	 * because each menu is handled by its own callback.
	 */
	private final int MENU_ITEM_ADD = Menu.FIRST;
	private final int MENU_ITEM_HELP = Menu.FIRST + 1;
	private final int MENU_ITEM_SETTINGS = Menu.FIRST + 2;
	private final int MENU_ITEM_ABOUT = Menu.FIRST + 3;
	private final int MENU_ITEM_SEARCH = Menu.FIRST + 4;
	
	// Context menu item ids.
	private final int MENU_ITEM_CONNECT = Menu.FIRST;
	private final int MENU_ITEM_EDIT = Menu.FIRST + 1;
	private final int MENU_ITEM_DELETE = Menu.FIRST + 2;
	private final int MENU_ITEM_FILEBROWSER = Menu.FIRST + 3;
	private final int MENU_ITEM_VIEW = Menu.FIRST + 4;

	private final int CONNECTION_PROMPT = 1;
	
	/**
	 * Connection chosen when the context menu opened; set in onCreateContextMenu and read later by
	 * onContextItemSelected.
	 */
	private SessionInfo cConn;
	
	private ImageView setting;

	public native int freeJingleRefs();

	/** Connection adapter */
	private ConnectionListAdapter mListAdapter;
	
	protected ConnectionListView getListView() {
		return (ConnectionListView) findViewById(android.R.id.list);
	}

	protected void setListAdapter(ConnectionListAdapter arrayAdapter) {
		this.mListAdapter = arrayAdapter;
	}

	/**
	 * Creates the adapter on first use with the row_sortable layout, so every caller, including
	 * the background task's onPostExecute, shares one instance.
	 */
	protected ConnectionListAdapter getListAdapter() {
		if (mListAdapter == null) {
			mListAdapter = new ConnectionListAdapter(this, R.layout.row_sortable);
			setListAdapter(mListAdapter);
		}
		return mListAdapter;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.connection_list);
		
		// setNotifyOnChange(true) makes each later add or move on the adapter refresh the attached
		// list by itself.
		getListView().setAdapter(getListAdapter());
		getListAdapter().setNotifyOnChange(true);
		getListView().setOnCreateContextMenuListener(this);
		getListView().setDragAndDropListener(this);
		getListView().setOnItemClickListener(this);
		findViewById(R.id.settings_btn).setOnClickListener(this);
		findViewById(R.id.about_btn).setOnClickListener(this);
		findViewById(R.id.add_connection_btn).setOnClickListener(this);
		findViewById(R.id.help_btn).setOnClickListener(this);
		findViewById(R.id.upgrade_btn).setOnClickListener(this);
		findViewById(R.id.setup).setOnClickListener(this);

		// Because Conf.ADV_TYPE is the constant ADV_ANDROID, a free build takes only the
		// ADV_ANDROID branch, which enables the ad view and shows the upsell button; the
		// ADV_MOBIROO branch would leave the ad view as the layout set it.
		if (AppUtils.isFree()) {
			switch (Conf.ADV_TYPE) {
			 case Conf.ADV_TEST:
	        	LogWrapper.i("Using test advertising library.");
	        	findViewById(R.id.ad).setEnabled(true);
	        	break;
			 case Conf.ADV_ANDROID:
				LogWrapper.i("Loading default advertising library.");
				findViewById(R.id.ad).setEnabled(true);
				findViewById(R.id.upsell_button).setVisibility(View.VISIBLE);
				break;
			 case Conf.ADV_VCAST:
				LogWrapper.w("No VCAST advertising library loaded!");
				findViewById(R.id.ad).setEnabled(false);
				break;
			 case Conf.ADV_MARKETS:
				LogWrapper.w("No generic advertising library loaded!");
				findViewById(R.id.ad).setEnabled(false);
				break;
			 case Conf.ADV_CISCO:
				LogWrapper.w("No CISCO advertising library loaded!");
				findViewById(R.id.ad).setEnabled(false);
				break;
			 case Conf.ADV_MOBIROO:
				LogWrapper.w("No mobiroo advertising library loaded!");
				break;
			 default:
					LogWrapper.e("Unhandled advertisment type occured with " + Conf.ADV_TYPE);
					break;
		    }
		} else {
			findViewById(R.id.ad).setEnabled(false);
		}
	}
	
	/**
	 * Updates the empty connection list view to offer best support
	 * based on the value in AppUtils.isFree();
	 */
	private void prepareListView() {
		// hasDevices counts the same getMost() list the background task fills the adapter from, so
		// the empty view follows what that load reads.
		final boolean hasAccount = JingleWrapper.getInstance().hasCredentials(this);
		final boolean hasDevices = ConnectionManager.getInstance(this).getMost().size() > 0;
		final boolean isFree = AppUtils.isFree();
		final boolean marketSupportsUpgrade = (AppUtils.isVcastMarket()
				|| AppUtils.isAndroidMarket());
		// Example: a free build from the Android market shows the upgrade button; a full build, or
		// a free build from any other market, hides it.
		final boolean showUpgradeBtn = isFree && marketSupportsUpgrade;

		final View emptyView = findViewById(R.id.empty_list);
		final TextView manualInst = (TextView) emptyView.findViewById(R.id.manual_instructions);
		final View signInBtn = emptyView.findViewById(R.id.sign_in_btn);
		final Button upgradeBtn = (Button) findViewById(R.id.upgrade_btn);

		if (hasAccount) {
			signInBtn.setVisibility(View.GONE);
		} else {
			signInBtn.setVisibility(View.VISIBLE);
		}

		if (showUpgradeBtn) {
			upgradeBtn.setVisibility(View.VISIBLE);
		} else {
			upgradeBtn.setVisibility(View.GONE);
		}

		if (isFree) {
			manualInst.setText(R.string.manual_setup_instructions_free);
		} else {
			manualInst.setText(R.string.manual_setup_instructions);
		}

		if (hasDevices) {
			// hide empty text
			emptyView.findViewById(R.id.empty_connection_list).setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		} else {
			// show empty text
			emptyView.findViewById(R.id.empty_connection_list).setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// prepareListView runs first against current data; the task started by fillData calls it
		// again once the reload reaches the UI thread.
		prepareListView();
		CCMSession.getConfigList();
		fillData();

		final Settings settings = Settings.getInstance(this);
		// Dialog 13 is built by the superclass, since onCreateDialog here creates only
		// CONNECTION_PROMPT.
		if (settings.showRateRequest()) {
			showDialog(13);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets RESULT_CANCELED and finishes before the key is still passed on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();
		// Clear the list of initialized video boost URIs
		VirtualChannelWrapper.getInstance().clearInitilizedVirtualURI();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Only CONNECTION_PROMPT is created here; the other ids this screen shows, such as 10, 11,
		// 13 and 2009, fall through to the superclass.
		switch (id) {
		case CONNECTION_PROMPT:
			dialog = new AddConnectionDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		// Cleared first so a failed lookup leaves no stale connection; any exception while reading
		// the position is printed and leaves the menu without items.
		cConn = null;
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			cConn = getListAdapter().getItem(info.position);
		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        if (cConn != null) {
        	menu.setHeaderTitle(R.string.menu_title);
        	menu.add(Menu.NONE, MENU_ITEM_CONNECT, 0, R.string.menu_connect);
        	// Managed connections get View instead of Edit and Delete; View opens the same intent
        	// that Edit does.
        	if (!cConn.ccmanaged()) {
                menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit);
                menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);                    
        	} else {
        		menu.add(0, MENU_ITEM_VIEW, 0, R.string.menu_view);
         	}
        }
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);    	
    	menu.add(Menu.NONE, MENU_ITEM_ADD, 0, R.string.menu_add).setIcon(android.R.drawable.ic_menu_add);
    	menu.add(Menu.NONE, MENU_ITEM_HELP, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
    	menu.add(Menu.NONE, MENU_ITEM_SETTINGS, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
    	menu.add(Menu.NONE, MENU_ITEM_ABOUT, 0, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
    	return true;
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	// Context items act on cConn saved when the menu opened; itemInfo is used only for its
    	// position in the free-version limit check.
    	boolean processed = true;
		AdapterView.AdapterContextMenuInfo itemInfo = null;
		try {
			itemInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		Intent editIntent;
		switch(item.getItemId()) {
			case MENU_ITEM_EDIT:
				// Edit and Connect both pass the row position to isLimited, so in the free version
				// a limited automatic connection shows dialog 11 instead of the editor or the
				// session.
				if (isLimited(itemInfo.position, cConn.automatic())) {
					showDialog(11);
				} else {
					editIntent = ConnectionUtils.getIntent(cConn, true);
					startActivity(editIntent);
				}
				break;
			case MENU_ITEM_DELETE:
				// After deleting, fillData reloads from ConnectionManager; the reload is skipped
				// if a sort is in progress.
				ConnectionManager.getInstance(this).delete(cConn);
				fillData();
				break;
			case MENU_ITEM_CONNECT:
				if (isLimited(itemInfo.position, cConn.automatic())) {
					showDialog(11);
				} else {
	        		final Intent intent = ConnectionUtils.getIntent(cConn, false);
					startActivity(intent);
				}
        		break;
			case MENU_ITEM_VIEW:
				editIntent = ConnectionUtils.getIntent(cConn, true);
				startActivity(editIntent);
				break;
			default:
				processed = false;
				break;
		}
        return processed;
	}
    
    /**
     * Updates the list with data from the database.
     * Creates the UpdateConnectionListTask and invokes it if
     * user is not sorting.
     */
    private synchronized void fillData() {
    	// Reloads are refused while dragging because the adapter is being reordered;
    	// onFinishedDragging only clears the flag, so no reload follows a drag here.
    	if (isSorting) {
    		LogWrapper.w("Blocking update because user is sorting connection list.");
    	} else {
    		// The task is started and not awaited; the adapter changes later in onPostExecute on
    		// the UI thread.
    		new UpdateConnectionListTask(this).run();
    	}
    }
	    
	/**
	 * Determines if the user has used all of their free
	 * connections in the application free version.
	 * @param pos The id of the connection.
	 * @return true if user has used all free connections and
	 * its a free version of the application. False if its the
	 * full version or user still has some more free usage.
	 */
	private boolean isLimited(int pos, boolean isAuto) {
		// Only automatic connections in the free version can be limited, and AppUtils decides the
		// limit from the row position alone; a full build returns false for any position.
		return AppUtils.isFree()
				&& isAuto 
				&& AppUtils.isConnectionLimited(pos);
	}

	@Override
	public boolean onOptionsItemSelected(android.support.v4.view.MenuItem item) {
		// Unhandled choices, including Add when the free limit has already shown dialog 11, fall
		// through to the superclass handler.
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Apply the action that corresponds to the menu choice.
	 * 
	 * @param item the menu item that was selected.
	 * @return true if the action succeeded or false if it didn't.
	 */
	private boolean applyMenuChoice(android.support.v4.view.MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case MENU_ITEM_ADD:
            	if (AppUtils.isFree()) {
				    if (freeConnectionsLimit()) {
				        handled = false;
				        break;
				    }
                }
            	showDialog(CONNECTION_PROMPT);
                break;
            case MENU_ITEM_HELP:
            	intent = new Intent(HelpActivity.class.getName());
                startActivity(intent);
                break;
            case MENU_ITEM_SETTINGS:
            	intent = new Intent(SettingsActivity.class.getName());
                startActivity(intent);
                break;
            case MENU_ITEM_ABOUT:
            	showDialog(10);
    			break;
            case MENU_ITEM_SEARCH:
            	onSearchRequested();
            	break;
            default:
            	handled = false;
                break;
        }
        return handled;
	}
	
	/**
	 * Determines if the user has used all their free connections or not. Applies only
	 * to free usage of the application.
	 * @return True if the limit is reached and the upgrade dialog was shown,
	 * false otherwise.
	 */
	private boolean freeConnectionsLimit() {
		final AccountInfo userInfo = AccountInfo.retrieve();
		// A computerCount of -1 skips the check; any other value allows one manual connection, so
		// with one already saved the next add shows dialog 11 and returns true.
		if (userInfo.computerCount != -1) {
		    final int size = ConnectionManager.getInstance(this).getManualConnections().size();
			if (size >= 1) {
    			showDialog(11);
                return true;
            }
        }
		return false;
    }
	
	/**
     * Safely dismiss a dialog with the given id
     * @param id The dialog id to dismiss.
     */
    private void dismissDialogSafely(int id) {
        // dismissDialog throws when no dialog with that id was shown, so failures are logged
        // instead of propagated; removeDialog drops the cached dialog so it is rebuilt next time.
        try {
            dismissDialog(id);
            removeDialog(id);
        } catch(Exception e) {            
            LogWrapper.w(this.getClass().getName() + " failed to dismiss dialog (" + id + ").");
        }
    }
    
    /**
     * Show a toast with a message resource string.
     * @param msgId The message resource id.
     * @param msgLength The duration of the toast display.
     */
    private void showToast(int msgId, int msgLength) {
    	Toast.makeText(this, msgId, msgLength).show();
    }

	/**
	 * isSorting is set in onPrepareToDrag and cleared only in onFinishedDragging; lastPosition
	 * holds the y of the previous onDrag call and stays set between drags.
	 */
	private boolean isSorting = false;
    private Integer lastPosition = null;    
    
	@Override
	public void onPrepareToDrag() {
		LogWrapper.v("Preparing to sort list.");
    	// Locking the orientation keeps a rotation from recreating the activity while a row is
    	// being dragged.
    	ViewUtilities.lockScreenOrientation(this);	
		isSorting = true;
	}
	
	@Override
	public void onStartDrag(int position, int y) {
		LogWrapper.v("Drag animation started.");
		LogWrapper.v("Sorting position: " + position);
		getListAdapter().onBeginSorting(position);
	}
	
	private void animateScroll(int y, boolean scrollUp) {		
		// Targets one row past the row under y, clamped to the list bounds. Example: with 5 rows,
		// y over row 4 scrolling down stays at 4, and y over row 0 scrolling up stays at 0.
		int position = getListView().pointToPosition(0, y);
		
		if (position != AdapterView.INVALID_POSITION) {
			if (scrollUp) {
				position = Math.max(0, position - 1);
			} else {
				position = Math.min(getListAdapter().getCount() - 1, position + 1);
			}
			
			// smoothScrollToPosition exists from Froyo on; older systems jump to the row with
			// setSelection.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				getListView().smoothScrollToPosition(position);
			} else {
				getListView().setSelection(position);
			}
		}
	}
	
	@Override
	public void onDrag(int x, int y) {
		// Scroll zones are the top and bottom 20% of the list, shifted by half the screen height
		// the list does not use. Example: screen 800 and list 600 give blackBand 100, upperLimit
		// 220 and lowerLimit 380.
		int screenHeight = ViewUtilities.getScreenHeight(this);
		int blackBand = (screenHeight - getListView().getHeight()) / 2;
		int upperLimit = (int) (getListView().getHeight() * 0.2) + blackBand;
		int lowerLimit = (int) (getListView().getHeight() * 0.8) - blackBand;
		
		if (lastPosition == null) {
			lastPosition = y;
		}

		// The pointer must also be moving toward that edge: y below the previous y (and above 0)
		// scrolls up, y above the previous y scrolls down.
		if ((y < upperLimit) && (y < lastPosition) && (y > 0)) {
			animateScroll(y, true);
		} else if ((y > lowerLimit) && (y > lastPosition)) {
			animateScroll(y, false);
		}
		
		lastPosition = y;
	}

	@Override
	public void onStopDrag(int position) {
		LogWrapper.v("Drag animation stopped, revealing item at position: " + position);
		getListAdapter().onFinishedSorting();
	}

	@Override
	public void onDrop(int startPosition, int endPosition) {				
		// The adapter is reordered first so saveSortedList stores the order the user now sees.
		getListAdapter().move(startPosition, endPosition);
		ConnectionManager.getInstance(this).saveSortedList(getListAdapter());
	}

	@Override
	public void onFinishedDragging() {
		isSorting = false;
    	ViewUtilities.unlockScreenOrientation(this);
		LogWrapper.i("Finished sorting list.");
	}

	/**
	 * Connect to the selected session
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Checks run in order: free-version limit first, then offline automatic connections, and
		// only then is the session started.
		final SessionInfo c = getListAdapter().getItem(position);
		if (c.automatic() && AppUtils.isConnectionLimited(position)) {
			showDialog(11); // full version upgrade prompt
		} else if (c.automatic() && !c.isOnline()) {
			runCustomDialog(R.string.jingle_offline_connection_t, R.string.jingle_offline_connection);
		} else {
			try {
				LogWrapper.i("JID: " + c.fullJID());
				// We need to figure out where to direct the user based on
				// the type of connection pushed.
				
				final Intent intent = ConnectionUtils.getIntent(c, false);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				LogWrapper.w("Error:" + c.toString());
				LogWrapper.e("Could not start session!", e);
				Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
			}	        	
		}	
	}

	/**
	 * A base task class for updating connections.
	 */
	private class UpdateConnectionListTask extends AsyncTask<Void,Void,Void> {
		
		/**
		 * Context the connections are read through; both the background step and the UI step do
		 * nothing when it is null.
		 */
		private final Context mContext;
		
		/** The connections we are working on. */
		private List<SessionInfo> connections;
		
		/** Constructor */
		public UpdateConnectionListTask(Context context) {
		    mContext = context;
		}
		
		@SuppressLint("NewApi")
        public AsyncTask<Void,Void,Void> run() {
		    // From Honeycomb on, the serial executor is named explicitly so reloads run one after
		    // another in the order fillData started them.
		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		        return execute((Void []) null);
		    } else {
                return
                    executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void []) null);
		    }
		}

		@Override
		protected Void doInBackground(Void... params) {
		    if (mContext != null) {
		        // getMost is read off the UI thread; connections stays null if mContext is null.
		        connections = ConnectionManager.getInstance(mContext).getMost();
		    }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
		    if (mContext != null) {
    			// Runs on the UI thread, where the adapter may be changed; prepareListView then
    			// updates the empty-state views for the new data.
    			getListAdapter().addAll(connections);
    			prepareListView();
		    }
		}
	};

    /**
     * Notify that we found a server.
     * @param auto Intent containing connection origin.
     */
	@Override
	public void notifyDiscoveredConnection(Intent auto) {
		// A newly discovered server triggers the same reload as a resume.
		fillData();
	}	

    /**
     * Respond to click events based on the resource id.
     * @param v The view object that called on click event.
     */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setup:
			WizardUtils.launchGmailWizard(this);
			break;
		case R.id.add_connection_btn:
			// Same free-limit gate as the Add option item; when the limit is hit, dialog 11 is
			// already showing and the add prompt is skipped.
			if (AppUtils.isFree()) {
			    if (freeConnectionsLimit()) break;
            }
			showDialog(CONNECTION_PROMPT);
			break;
		case R.id.upgrade_btn:
			showDialog(11);
			break;
        case R.id.help_btn:
            startActivity(new Intent(HelpActivity.class.getName()));
            break;
        case R.id.about_btn:
            showDialog(10);
            break;
        case R.id.settings_btn:
            startActivity(new Intent(SettingsActivity.class.getName()));
            break;
		}
	}

	/**
	 * Stop the not logged in dialog if it is displayed and
	 * notify the application state has changed.
	 */
	@Override
	public void onJingleLoginSuccess(Intent auto) {
		// Dialog 2009 may not be showing, so dismissDialogSafely absorbs the error before
		// notifyStateChange reloads the list.
		dismissDialogSafely(2009);		
		notifyStateChange();
	}

	@Override
	public void onJingleLogoutSuccess() {
		// checkState is inherited and decides how the screen reacts; nothing is reloaded here
		// directly.
		LogWrapper.w("Logout while viewing list? Must be network change.");
		checkState();
	}

	@Override
	public void notifyStateChange() {
		// Every state change goes through fillData, so it is also blocked during a sort.
		fillData();	
	}
	
}
