/*
 * Tracks which network types are connected by listening to Wi-Fi state and connectivity broadcasts
 * while the service exists. onReceive updates a map keyed by network type and then takes one of
 * four outcomes: no interfaces, several, a single changed one, or no change. The first three mark
 * the connection manager offline and sign out of the jingle wrapper. The no-interface and
 * multiple-interface cases also clear the CCM session and set a static dirty flag, which stays set
 * until cleanDirtyNetwork is called. The changed case instead requests the config list after its
 * broadcast. onCreate registers the receiver and binds CCMSession, and onDestroy undoes both in
 * reverse order.
 */
package com.welletro.pocketcloudfree.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.SparseArray;

import com.welletro.pocketcloudfree.ccm.CCMSession;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;

/**
 * This class determines whether there are available network connections and if
 * those connections have changed. It broadcasts any significant events.
 * 
 * 
 */
public class NetworkStatusController extends Service {

	/**
	 * Extra key holding one of the codes below on broadcasts sent with the jingleservice
	 * connection action.
	 */
	public static final String NETWORK_STATUS_CODE = "NETWORK_STATUS_CODE";
	public static final int NETWORK_MULTIPLE_CONNECTIONS = -3;
	public static final int NETWORK_DISABLED = -2;
	public static final int NETWORK_CHANGED = -1;
	/**
	 * onReceive never broadcasts this code; when nothing changed it sends no broadcast at all.
	 */
	public static final int NETWORK_UNCHANGED = 0;
	/**
	 * Static, so it is shared across instances and readable without binding.
	 */
	private static boolean NETWORK_IS_DIRTY = false;

	/**
	 * Maps a ConnectivityManager type constant to its last seen State. It starts empty, so the
	 * first connected interface seen counts as a change.
	 */
	private SparseArray<State> connectedInterfaces = new SparseArray<State>();

	public class LocalBinder extends Binder {
		public NetworkStatusController getService() {
			return NetworkStatusController.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Only checks that an active network exists, not that it is connected; isConnected below also
	 * requires isConnected().
	 */
	public static boolean isNetworkAvailable(Context con) {
		ConnectivityManager connectivityManager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * For example, -3 gives "NETWORK_MULTIPLE_CONNECTIONS" and 5 gives "UNKNOWN_NETWORK_STATE(5)".
	 */
	public static String getNetworkStatusAsString(int net) {
		String status;
		switch (net) {
		case NETWORK_MULTIPLE_CONNECTIONS:
			status = "NETWORK_MULTIPLE_CONNECTIONS";
			break;
		case NETWORK_DISABLED:
			status = "NETWORK_DISABLED";
			break;
		case NETWORK_CHANGED:
			status = "NETWORK_CHANGED";
			break;
		case NETWORK_UNCHANGED:
			status = "NETWORK_UNCHANGED";
			break;
		default:
			status = "UNKNOWN_NETWORK_STATE(" + net + ")";
			break;
		}
		return status;
	}

	public static boolean isNetworkDirty() {
		return NETWORK_IS_DIRTY;
	}

	public static void cleanDirtyNetwork() {
		NETWORK_IS_DIRTY = false;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter f = new IntentFilter();
		f.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(networkStateChangeReceiver, f);
		CCMSession.bindService(this);
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		CCMSession.unbindService();
		unregisterReceiver(networkStateChangeReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver networkStateChangeReceiver = new BroadcastReceiver() {
		/** {@inheritDoc} */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean networkHasChanged = false;
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// If this is null the method does nothing, and no broadcast is sent.
			final NetworkInfo[] networkInterfaces = mConnectivityManager.getAllNetworkInfo();
			if (networkInterfaces != null) {
				for (int i = 0; i < networkInterfaces.length; i++) {
					if (networkInterfaces[i].isConnected()) {
						// Only the first connected interface that lands in an empty map sets the
						// flag. Example: empty map with Wi-Fi and mobile both connected flags on
						// Wi-Fi, then adds mobile unflagged, and size 2 leads to the multiple
						// branch anyway.
						if (connectedInterfaces == null || connectedInterfaces.size() == 0) {
							connectedInterfaces.put(networkInterfaces[i].getType(), networkInterfaces[i].getState());
							networkHasChanged = true; // starting fresh, treat as network change
						}
						// put on an existing key overwrites it, so already known types just
						// refresh their state.
						connectedInterfaces.put(networkInterfaces[i].getType(), networkInterfaces[i].getState());
					} else if (connectedInterfaces != null
							&& connectedInterfaces.get(networkInterfaces[i].getType()) != null) {
						// A stored type that is no longer connected is dropped and counts as a
						// change.
						LogWrapper.w("Removing stale network interface : " + networkInterfaces[i].toString());
						connectedInterfaces.remove(networkInterfaces[i].getType());
						networkHasChanged = true; // interface was removed, treat as network change
					}
				}
				// The action is the jingleservice connection string, not this class's name.
				Intent connectionBroadcast = new Intent("com.welletro.pocketcloudfree.services.jingleservice.connection");
				// Sizes are checked only after the whole loop has updated the map.
				if (connectedInterfaces.size() == 0) {
					ConnectionManager.getInstance(context).setDiscoveredOffline();
					CCMSession.clearSession();
					JingleWrapper.getInstance().signout();
					NETWORK_IS_DIRTY = true;
					LogWrapper.w("There are no connected interfaces.");
					connectionBroadcast.putExtra(NETWORK_STATUS_CODE, NETWORK_DISABLED);
					sendBroadcast(connectionBroadcast);
				} else if (connectedInterfaces.size() > 1) {
					// Same reactions as the empty case except for the log and status code.
					CCMSession.clearSession();
					ConnectionManager.getInstance(context).setDiscoveredOffline();
					JingleWrapper.getInstance().signout();
					NETWORK_IS_DIRTY = true;
					LogWrapper.v("The network has multiple connections available. (Active connections: "
							+ connectedInterfaces.size() + ")");
					connectionBroadcast.putExtra(NETWORK_STATUS_CODE, NETWORK_MULTIPLE_CONNECTIONS);
					sendBroadcast(connectionBroadcast);
				} else if (networkHasChanged) {
					// Exactly one interface, which was newly added or left alone after another was
					// removed.
					ConnectionManager.getInstance(context).setDiscoveredOffline();
					JingleWrapper.getInstance().signout();
					LogWrapper.v("The network has changed. (Active connections: " + connectedInterfaces.size() + ")");
					connectionBroadcast.putExtra(NETWORK_STATUS_CODE, NETWORK_CHANGED);
					sendBroadcast(connectionBroadcast);
					// Runs after the broadcast; the dirty flag is not set in this case.
					CCMSession.getConfigList();
				} else {
					// Exactly one interface and nothing added or removed.
					LogWrapper.v("Network unchanged, no broadcast needed.");
				}
			}
		}
	};

	/**
	 * Gets whether we are connected to any network.
	 * 
	 * @param context
	 *            The Application Context.
	 * @return {@code true} if the user is connected the network, {@code false}
	 *         otherwise. Returns false if no context is given.
	 */
	public static boolean isConnected(Context context) {
		// A null context yields false after logging.
		boolean conn = false;
		if (context == null) {
			LogWrapper.e("app context might be GC.");
		} else {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo iface = mConnectivityManager.getActiveNetworkInfo();
			// True only when an active network exists and reports itself connected.
			conn = iface != null && iface.isConnected();
		}
		return conn;
	}

	private final Binder binder = new LocalBinder();
}
