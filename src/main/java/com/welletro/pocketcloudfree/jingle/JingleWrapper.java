package com.welletro.pocketcloudfree.jingle;

import android.content.Context;
import android.content.Intent;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.autodiscovery.AutoDiscoveryActivity;
import com.welletro.pocketcloudfree.cloud.PocketCloudSession;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.fileoperations.queues.QueueManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.services.NetworkStatusController;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Java side of the native Jingle client: login, logout and state checks.
 */
public class JingleWrapper {

	/*
	 * Serializes login, logout and state checking work.
	 */
	private ReentrantLock operation = new ReentrantLock();

	/**
	 * The four status codes are compared with the value returned by the native getStatus(); any
	 * other value makes getStatusString report an unknown status.
	 */
	public static final int LOGGING_OUT = 0;
	public static final int LOGGING_IN = 1;
	public static final int LOGGED_IN = 2;
	public static final int LOGGED_OUT = 3;

	/**
	 * @return a readable name for the current native status.
	 */
	public String getStatusString() {
		String statusString;
		int status = getStatus();
		switch (status) {
		case LOGGING_IN:
			statusString = "LOGGING_IN";
			break;
		case LOGGING_OUT:
			statusString = "LOGGING_OUT";
			break;
		case LOGGED_IN:
			statusString = "LOGGED_IN";
			break;
		case LOGGED_OUT:
			statusString = "LOGGED_OUT";
			break;
		default:
			statusString = "unknown jingle status!";
		}
		return statusString;
	}

	public boolean isLoggedIn() {
		return getStatus() == LOGGED_IN;
	}

	public boolean isLoggingIn() {
		return getStatus() == LOGGING_IN;
	}

	public boolean isLoggedOut() {
		return getStatus() == LOGGED_OUT;
	}

	public boolean isLoggingOut() {
		return getStatus() == LOGGING_OUT;
	}

	public boolean isLoggedInOrIsLoggingIn() {
		return isLoggedIn() || isLoggingIn();
	}
	
	/**
	 * Only the stored email is checked, so this returns true even when no password is stored.
	 */
	public boolean hasCredentials(Context context)
	{
		String email = Settings.getInstance(context).getString(Settings.Key.GoogleEmail);
		return !StringUtils.isEmpty(email);
	}
	
	public boolean isLoggedOutOrIsLoggingOut()
	{
		return isLoggedOut() || isLoggingOut();
	}

	private static JingleWrapper INSTANCE = null;

	public static JingleWrapper getInstance() {
		if (INSTANCE == null)
			INSTANCE = new JingleWrapper();
		return INSTANCE;
	}

	/**
	 * Signs the client out (a new thread is created to execute this).
	 */
	public synchronized void signout() {
		// Unlike logoutJingle, this does not take the operation lock, and it leaves stored
		// credentials and discovered connections in place.
		Thread signout = new Thread("signoutThread") {
			public void run() {
				jingleLogout();
			}
		};
		signout.start();
	}

	/**
	 * Signs the client out and clears the stored credentials and discovered
	 * connections (a new thread is created to execute this).
	 */
	public synchronized void logoutJingle(Context context) {
		// LogoutTask takes the operation lock, so this logout waits for any login or state check
		// already running.
		Thread logoutTask = new LogoutTask(context);
		logoutTask.start();
	}

	/**
	 * Call this to attempt to relogin. This will look up the stored
	 * credentials and attempt to log in again on a separate thread, which is
	 * guarded by a lock.
	 * 
	 * @param context
	 *            the current context, used to look up the credentials.
	 */
	public synchronized void relogin(Context context) {
		LogWrapper.i("Attempting to re-login.");
		ConnectionManager cm = ConnectionManager.getInstance(context);
		if (cm == null) {
			LogWrapper.w("No connection manager, ignoring relogin.");
			return;
		}
		if (!NetworkStatusController.isConnected(context)) {
			LogWrapper.w("Not connected, ignoring relogin!");
			return;
		}
		// Discovered connections are marked offline only after both early returns pass; otherwise
		// they are left as they were.
		cm.setDiscoveredOffline();
		// With null credentials, LoginTask reads the stored email and password from Settings
		// through this context.
		Thread refresh = new LoginTask(context, null, null);
		refresh.start();
	}

	/**
	 * The user should call this when they want to attempt to login, this will
	 * start the jingleInit() method in a separate thread. This is guarded with
	 * a lock.
	 * 
	 * @param uname
	 *            the user's username.
	 * @param upass
	 *            the user's password.
	 */
	public synchronized void login(Context context, String uname, String upass) {
		ConnectionManager cm = ConnectionManager.getInstance(context);
		LogWrapper.d("Credentials:" + uname);
		cm.setDiscoveredOffline();
		// No context is passed, so LoginTask cannot fall back to stored credentials; uname must
		// not be null because it is lowercased here.
		Thread login = new LoginTask(null, uname.toLowerCase(), upass);
		login.start();
	}

	/**
	 * Checks the autodiscovery state on a separate thread, repairing the login
	 * or notifying the callback as needed.
	 * 
	 * @param applicationContext
	 * @param callback
	 */
	public void checkState(final Context applicationContext, AutoDiscoveryActivity callback) {
		JingleStateChecker stateChecker = new JingleStateChecker(applicationContext, callback);
		stateChecker.start();
	}
	
	/**
	 * Runs under the operation lock. On a dirty network with credentials it logs out, waits 5
	 * seconds and logs in again. Otherwise it clears discovered connections when there are no
	 * credentials, reports a missing network, logs in again if a login was missed, and notifies
	 * the callback.
	 */
	private class JingleStateChecker extends Thread
	{
		private final AutoDiscoveryActivity callback;
		private final Context cntxt;

		public JingleStateChecker(Context applicationContext, AutoDiscoveryActivity callback) {
			super("JingleStateChecker");
			this.callback = callback;
			this.cntxt = applicationContext;
		}

		public void run() {
			// The dirty flag is read before waiting on the lock, while connectivity is read after
			// the lock is held.
			final boolean dirtyNetwork = NetworkStatusController.isNetworkDirty();
			//because we may be switching network we need to lock for that operation
			//it is easier if we just always acquire the lock rather then trying to sometimes lock
			operation.lock();
			final boolean isConnected = NetworkStatusController.isConnected(cntxt);
			LogWrapper.i("Jingle state checker running, isConnected ? " + isConnected);
			try {
				if (isConnected && JingleWrapper.getInstance().hasCredentials(cntxt) && dirtyNetwork) {
					LogWrapper.w("Dirty network detected, assuming bad state and attempting to repair!");
					NetworkStatusController.cleanDirtyNetwork();
					jingleLogout();
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						LogWrapper.e("Failed to sleep with a dirty network.", e1);
					}
					// The LoginTask started here is a different thread, so it blocks on the lock
					// until this run releases it in finally.
					relogin(cntxt);
				} else {
					/*
					 * Delete all of the discovered computers from the list if
					 * we got here without credentials.
					 */
					if (!JingleWrapper.getInstance().hasCredentials(cntxt)) {
						LogWrapper.w("The user has no credentials, clearing automatic connections!");
						ConnectionManager.getInstance(cntxt).deleteDiscoveredConnections();
					}
					if (!isConnected) {
						callback.addNotification(R.string.discovered_connections_network_disabled);
						// The dialog is posted to the callback's handler because this code runs on
						// a worker thread.
						callback.getHandler().post(new Runnable() {
							public void run() {
								LogWrapper.w("There is no active network.");
								callback.showDialog(2009);
							}
						});
					}
					/*
					 * Get here, if jingle is not already in the successfully
					 * logged in state...
					 */
					if (isConnected && !JingleWrapper.getInstance().isLoggedIn() && JingleWrapper.getInstance().hasCredentials(cntxt)) {
						LogWrapper.i("We missed some event, we have connectivity, we have credentials, but we aren't logged in!");
						relogin(cntxt);
					}

					// Every path except the dirty-network repair reaches this notification.
					callback.notifyDiscoveredConnection(null);
				}
			} finally {
				operation.unlock();
			}
		}
	}

	private class LoginTask extends Thread {
		private String username;
		private String password;
		private Context mContext;

		public LoginTask(Context context, String uname, String upass) {
			super("LoginTask");
			username = uname;
			password = upass;
			mContext = context;
		}

		public void run() {
			String finalUsername;
			String finalPassword;
			//acquire the lock, if another thread is already in here, we will
			//block until they are done, we don't want to attempt
			//to do both at the same time.
			operation.lock();
			try {
				// Explicit credentials are used when StringUtils.isEmpty rejects neither of them;
				// otherwise the stored Google credentials are read if a context was given.
				if (!StringUtils.isEmpty(username, password)) {
					finalUsername = username;
					finalPassword = password;
					LogWrapper.i("Request to login for the user " + finalUsername);
				} else if (mContext != null) {
					final Settings settings = Settings.getInstance(mContext);
					final String email = settings.getString(Settings.Key.GoogleEmail);
					final String googlePassword = settings.getString(Settings.Key.GooglePassword);
					finalUsername = email;
					finalPassword = googlePassword;
				} else {
					LogWrapper.e("Invalid context, application exited (or crashed).");
					return;
				}
				LogWrapper.i("Credentials:" + finalUsername);
				if (StringUtils.isEmpty(finalUsername, finalPassword)) {
					LogWrapper.w("Unable to login to autodiscovery, invalid credential's.");
					return;
				}
				jingleInit(finalUsername, finalPassword);
			} finally {
				operation.unlock();
			}
		}
	}
	
	private class LogoutTask extends Thread
	{
		private Context context;

		public LogoutTask(Context context)
		{
			super("JingleLogoutTask");
			this.context = context;
		}
		
		public void run() 
		{
			// The lock is held across the native logout, the queue and session reset, credential
			// clearing and the presence broadcast, so a login cannot interleave with them.
			operation.lock();
			try { 
				
				jingleLogout();
				if (AppUtils.isFileBrowserProduct()) 
				{
					/*
					 * Reset the queues so that they don't 
					 * exist for the next user.
					 */
					QueueManager.getInstance().clearAllQueues();
					PocketCloudSession.getInstance().clearSession();
				}
				
				Settings.getInstance(context).clearCredentials();
				ConnectionManager.getInstance(context).deleteDiscoveredConnections();
				Intent intent = new Intent("com.welletro.pocketcloudfree.services.jingleservice.presence");
				context.sendBroadcast(intent);
				
			} catch (Exception e) {
				LogWrapper.e("Logout error!", e);
			} finally {
				operation.unlock();
			}
		}
	}

	/*
	 * JNI Jingle calls go here
	 */
	public native void sendXmpp(String hash, String string);

	public native int createWyseVirtualChannels(String peerJid, String threadId);

	public native int createVideoVirtualChannels(String peerJid);

	public native String getLoginJID();

	private native void jingleLogout();

	public native int getStatus();

	private native int jingleInit(String username, String password);
	
	public native String getCurrentUsername();
	public native String getCurrentPassword();
	public native static int getCurrentPort();

	public native int setConnectionInfo(String host, String user,
			String password, int port, int maxport, String tabname, int channel);
}
