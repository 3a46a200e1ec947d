/*
 * Bound service that turns status codes, JSON commands and presence strings into app broadcasts,
 * and updates ConnectionManager, Settings and PocketCloudSession along the way. onCreate and
 * onDestroy call the native cacheJingleServiceRef and freeJingleServiceRefs, which bracket the
 * service's life. In between, statusNotification, xmppReturn and presenceNotification do the
 * translation, and in-process clients reach the instance through LocalBinder. Login and logout
 * codes are zero or negative, failure codes positive.
 */
package com.welletro.pocketcloudfree.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.cloud.PocketCloudSession;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.json.JsonCommand;
import com.welletro.pocketcloudfree.secure.ObscuredSharedPreferences;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelWrapper;

public class AutoDiscovery extends Service {
	public static int CAN_EXIT = 0;
	public static final int JINGLE_NETWORK_FAILED = 7;
	public static final int GOOGLE_SERVER_FAILED = 3;
	
	public static final int LOGIN_SUCCESS = 0;
	public static final int LOGIN_FAILED = -2;
	public static final int LOGOUT_SUCCESS = -1;
	
	public static final int RDP_CONNECTION = 0;	
	public static final int VNC_CONNECTION = 1;
	
	/**
	 * Only getAutoDiscoveryStatusAsString uses the first three of these codes; statusNotification
	 * sends all six to its default branch and logs them as unhandled.
	 */
	public static final int CAPTCHA_REQUIRED = -50;
	public static final int INVALID_SECOND_FACTOR = -51;
	public static final int INVALID_CREDENTIALS = -52;
	public static final int CONNECTION_FAILED = -54;
	public static final int UNKNOWN_ERROR = -55;
	public static final int VALID_CREDENTIALS = -56;
	
	private final Handler handler = new Handler();
	private final Binder binder = new LocalBinder();

	public static final String CONNECTION_BROADCAST = "com.welletro.pocketcloudfree.services.jingleservice.connection";
	public static final String SEARCH_RESULT_BROADCAST = "com.welletro.pocketcloudfree.services.jingleservice.search";
	public static final String FILEBROWSER_RESULT_BROADCAST = "com.welletro.pocketcloudfree.services.jingleservice.filebrowser";
	public static final String PRESENCE_BROADCAST = "com.welletro.pocketcloudfree.services.jingleservice.presence";
	public static final String XAUTH_HEADER_BROADCAST = "com.welletro.pocketcloudfree.services.jingleservice.xauth";
	
	public static final String PASSWORD = "password";
	public static final String USERNAME = "username";
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogWrapper.v("Auto Discovery Service created.");
		
		cacheJingleServiceRef();
		
	}

	@Override
    public void onDestroy() {
    	LogWrapper.v("Auto Discovery Service destroyed.");
    	freeJingleServiceRefs();
    	super.onDestroy();
    }
	
	/**
	 * Any failure is logged and swallowed, so a status callback never throws from here.
	 */
	public void saveCredentials(String username, String password){
		try {
			ObscuredSharedPreferences.Editor mEditor = Settings.getInstance(this).getEditor();
			mEditor.putCredentials(username, password);
			mEditor.commit();
			
		}catch(Exception ex){
			LogWrapper.e("Failed to save credentials.", ex);
		}
	}
	
	
	@SuppressWarnings("static-access")
	public final void statusNotification(int statusType, String jids, String message) {
		// check if the connection is closed
		ConnectionManager cm = ConnectionManager.getInstance(this);
		// A null manager is taken as shutdown, and the method returns before anything is cleared
		// or broadcast.
		if(cm==null){
			LogWrapper.w("System is shutting down, ignoring notifications.");
			return;
		}
		
		// The intent carries statusType under Conf.JINGLE_STOP_CODE, and each case adds message
		// and title string resource IDs.
		Intent connectionBroadcast = new Intent(CONNECTION_BROADCAST);
		connectionBroadcast.setPackage(getPackageName());
		connectionBroadcast.putExtra(Conf.JINGLE_STOP_CODE, statusType);
		PocketCloudSession session = PocketCloudSession.getInstance();
		
		LogWrapper.v("AutoDiscovery status: " + statusType);

		//clear folder/file browser uri
		VirtualChannelWrapper.getInstance().clearInitilizedVirtualURI();
		
		session.notifyAuthStateChanged(null);
		switch (statusType) {
		case GOOGLE_SERVER_FAILED:
			LogWrapper.w("Google server connection failed.");
			
			// Both network-failure cases mark discovered machines offline, tell receivers, then
			// ask JingleWrapper to log in again.
			cm.setDiscoveredOffline();
			connectionBroadcast.putExtra("jingleMessage", R.string.connection_problem);
			connectionBroadcast.putExtra("jingleMessageTitle", R.string.no_google_server);
			sendBroadcast(connectionBroadcast);
			JingleWrapper.getInstance().relogin(this);
			
			break;
		case JINGLE_NETWORK_FAILED://Network connection failed
			LogWrapper.w("Network connection failed, Jingle Status: " + JingleWrapper.getInstance().getStatusString());
			
			cm.setDiscoveredOffline();
			connectionBroadcast.putExtra("jingleMessage", R.string.no_internet_connection);
			connectionBroadcast.putExtra("jingleMessageTitle", R.string.connection_problem);
			sendBroadcast(connectionBroadcast);
			JingleWrapper.getInstance().relogin(this);
			
			break;
		case LOGIN_SUCCESS: // conection OK
			LogWrapper.v("Jingle login successful.");
			// For this status jids and message carry the login user and password, which are saved;
			// file-browser builds also start the session.
			saveCredentials(jids, message);
			connectionBroadcast.putExtra("jingleMessage", R.string.login_success_info);
			connectionBroadcast.putExtra("jingleMessageTitle", R.string.login_success);
			sendBroadcast(connectionBroadcast);
			
			if(AppUtils.isFileBrowserProduct()){
				PocketCloudSession.getInstance().startSession();
			}
			break;
		case LOGOUT_SUCCESS:
			LogWrapper.v("Jingle logout successful.");
			
			connectionBroadcast.putExtra("jingleMessage", R.string.jingle_logout_success);
			connectionBroadcast.putExtra("jingleMessageTitle", R.string.jingle_logout_success_t);
			sendBroadcast(connectionBroadcast);
			
			break;	
		case LOGIN_FAILED: // wrong credentias				
			LogWrapper.w("Jingle login failed.");
			// Stored credentials and discovered connections are removed, while the rejected
			// username and password still go out in the broadcast under USERNAME and PASSWORD.
			Settings.getInstance(this).clearCredentials();
			cm.deleteDiscoveredConnections();
			connectionBroadcast.putExtra("jingleMessage", R.string.jingle_login_failed);
			connectionBroadcast.putExtra("jingleMessageTitle", R.string.jingle_login_failed_t);
			connectionBroadcast.putExtra(USERNAME, jids);
			connectionBroadcast.putExtra(PASSWORD, message);
			sendBroadcast(connectionBroadcast);
			break;
		default:
			LogWrapper.e("An unhandled AutoDiscovery state occured: " + statusType);
		}	
	}
	
	/**
	 * Dispatches on the parsed command ID: 16640 and 16385 go to the session, and every other ID
	 * is forwarded raw as a file-browser result tagged with the sender's jid.
	 */
	public final void xmppReturn(String jid, String stringJson) {
		JsonCommand cmd = new JsonCommand(stringJson);
		
		switch(cmd.getCmdId()){
			case 16640: // authorization token
			{
				LogWrapper.i("Received authorization token from PocketCloud web service.");
				LogWrapper.v("Debug: uri: " + jid);
				LogWrapper.v("Debug: jid: " + JingleWrapper.getInstance().getLoginJID());
				PocketCloudSession.getInstance().notifyAuthStateChanged(cmd.getData());
				Intent brodcast = new Intent(XAUTH_HEADER_BROADCAST);
				brodcast.setPackage(getPackageName());
				brodcast.putExtra("XAUTH_BODY", stringJson);
				brodcast.putExtra("XAUTH_JID", jid);
				sendBroadcast(brodcast);
				
				break;
			}
			case 16385: // direct download ready
			{
				LogWrapper.i("Direct download is ready.");
				try{
					Integer txId = Integer.valueOf(cmd.getIndex());
					PocketCloudSession.getInstance().notifyDownloadReady(cmd.getData(), txId);
				} catch (NumberFormatException e){
					LogWrapper.e("Failed to prase command index " + cmd.getIndex());
					PocketCloudSession.getInstance().notifyDownloadReady(cmd.getData(), null);
				}				
				break;
			}
			default:
			{
				Intent brodcast = new Intent(FILEBROWSER_RESULT_BROADCAST);
				brodcast.setPackage(getPackageName());
				brodcast.putExtra("FILE_BROWSER_RETUNED_FILES", stringJson);
				brodcast.putExtra(Conf.JINGE_REMOTE_MACHINE_URI, jid);
				sendBroadcast(brodcast);
					
				break;
			}
		}	
	}
	
	/**
	 * Null, empty and exactly "offline" count as offline; any other text counts as online.
	 */
	private boolean isOnline(String s) {
		if (StringUtils.isEmpty(s) || s.equals("offline")) {
			return false;
		}
		return true;
	}

	/**
	 * synchronized so concurrent presence updates reach ConnectionManager.save one at a time.
	 */
	public final synchronized void presenceNotification(String jid,	String message) {
		if(StringUtils.isEmpty(message)){
			LogWrapper.e("Invalid presence message, discarding.");
			return;
		}
		
		// Discard online presences that carry no platform information.
		if(!(message.contains("mac")) && !(message.contains("win")) && message.contains("online")) {
			LogWrapper.w("This companion is too old, discarding it!");
			LogWrapper.w("DISCARDED[" + jid + ", " + message + "]");
			return;
		}

			LogWrapper.i("(autodiscovery) Presence: " + message + " Uri: " + jid);
			
			try {
			// Splits on commas and trims each field, so "online, win" becomes "online" and "win".
			String[] presenceArray = message.split(",");
			
			for (int j = 0; j < presenceArray.length; j++) {
				if(presenceArray[j]!=null){
					presenceArray[j] = presenceArray[j].trim();
				}
			}
			
			// split drops trailing empty strings, so a message made only of commas, such as ",,",
			// yields an empty array.
			if(presenceArray.length<1){
				LogWrapper.w("Bogus presence, how did we get this!?");
				return;
			}
			
			//Create the discovered connection
			ConnectionManager cm = ConnectionManager.getInstance(this);
			cm.save(presenceArray, jid);
			
			Intent presenceBroadcast = new Intent(PRESENCE_BROADCAST);
			sendBroadcast(presenceBroadcast);
			
		} catch (Exception e) {
			LogWrapper.e("(autodiscovery) Failed to send precense notification in autodiscovery.", e);
		}
	}
	
	/**
	 * onBind returns this, so clients in the same process call the service's methods directly.
	 */
	public class LocalBinder extends Binder {
		public AutoDiscovery getService() {
			return AutoDiscovery.this;
		}
	}

	public native int cacheJingleServiceRef();
	public native int freeJingleServiceRefs();

	/**
	 * CONNECTION_FAILED, UNKNOWN_ERROR and VALID_CREDENTIALS have no case and get the default text
	 * with the number, e.g. "unhandled auto discovery state (-54)".
	 */
	public static String getAutoDiscoveryStatusAsString(int status) {
		String returnedStatus = null;
		
		switch (status) { 
			case JINGLE_NETWORK_FAILED: returnedStatus = "NETWORK_FAILED"; break;
			case GOOGLE_SERVER_FAILED: returnedStatus = "GOOGLE_SERVER_FAILED"; break;
			case LOGIN_SUCCESS: returnedStatus = "JINGLE_LOGIN_SUCESS"; break;
			case LOGOUT_SUCCESS: returnedStatus = "JINGLE_LOGOUT_SUCCESS"; break;
			case LOGIN_FAILED: returnedStatus = "JINGLE_LOGIN_FAILED"; break;
			case CAPTCHA_REQUIRED: returnedStatus = "CAPTCHA_REQUIRED"; break;
			case INVALID_SECOND_FACTOR: returnedStatus = "INVALID_SECOND_FACTOR"; break;
			case INVALID_CREDENTIALS: returnedStatus = "INVALID_CREDENTIALS"; break;
			default: returnedStatus = "unhandled auto discovery state (" + status + ")";
		}
			
		return returnedStatus;
	}
		
}
