package com.welletro.halo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welletro.halo.httpmon.NativeHttpClient;
import com.welletro.halo.netmon.NetworkService;
import com.welletro.halo.scheduler.SchedulerManager;
import com.welletro.halo.utils.DeviceUtils;
import com.welletro.halo.utils.FileManager;
import com.welletro.halo.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main class to invoke authentication and grab a list of files to download.
 */
public class DWAuth {

	static {
        System.loadLibrary("Halo");        
    }

	/**
	 * The instance of the class. It's null if not yet created.
	 */
	private static DWAuth _inst = null;
	
	/**
	 * The application context. This is needed to start up a network monitor service.
	 */
	private Context mContext;
	
	/**
	 * The callback for when authentication completes or fails.
	 */
	private DWAuthListener mCallback;
	/**
	 * The callback for when we've got the list of RDP files.
	 */
	private DWSessionListener mSessionCallback;
	

	/**
	 * The default host url we'll authenticate against.
	 */
	private final String serverEnv = "https://auth-server.example";

	
	/**
	 * The service connection for when we bind to a remote service.
	 */
	private final ServiceConnection networkService = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
        	Log.v("The network service is connected.");
        }

        public void onServiceDisconnected(ComponentName className) {
        	Log.v("The network service is disconnected.");
        }
    };
  
    /**
     * Constants used for parsing the JSON. These happen to be the tag names in the JSON response.
     */
    private final String rdpKey = "itemKey";
    private final String rdpValue = "itemValue";
    private final String rdpType = "valueType";
    private final String rdpFieldItems = "configurationItems";
    
    /**
     * Constants for types of data from Pocket Cloud. Basically enum values.
     */
    private final int TYPE_STRING = 1;
    private final int TYPE_INT = 2;
    private final int TYPE_BOOL = 3;

	private DWAuth(Context context) throws Exception {
		Log.i("Creating DWAuth library.");
		this.mContext = context;
		NativeHttpClient.Init();
		DeviceUtils.cacheContext(this.mContext);
        FileManager.cacheContext(this.mContext);

		try {
			Log.i("Starting network service.");
			this.mContext.startService(new Intent(this.mContext, NetworkService.class));
			this.mContext.bindService(new Intent(this.mContext, NetworkService.class), networkService, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			Log.e("Failed to start network service!", e);
		}
		
		if (cache() < 0) {
			Log.e("Failed to cache device utils class!");
			releaseNetworkService();
			throw new Exception("Failed to cache native code.");
		}
		if (nativeInit() < 0) {
			Log.e("Failed to initialize library!");
			releaseNetworkService();
			throw new Exception("Failed to initalize native code.");
		}
	}

	private void releaseNetworkService() {
		try {
			mContext.unbindService(networkService);
		} catch (Exception e) {
			// The service isn't bound. It's ok.
		}
		try {
			mContext.stopService(new Intent(mContext, NetworkService.class));
		} catch (Exception e) {
			Log.e("Service never started.", e);
		}
	}
	
	/**
	 * Create an instance of the library. This will try to start network monitoring.
	 * 
	 * @param context The context to use for starting network monitoring.
	 * @return A DWAuth instance, or null if it could not be created.
	 */
	public final static synchronized DWAuth getInstance(Context context) {
		if (_inst == null) {
			try {
				_inst = new DWAuth(context);
			} catch (Exception e) {
				Log.e("Failed to initialize DWAuth!", e);
			}
		}
		return _inst;
	}
	
	/**
	 * Create an instance of the library. This will try to start network monitoring
	 * and also set the application id and version.
	 * 
	 * @param context The context to use for starting network monitoring.
	 * @param cspAppID The application id to store in DeviceUtils.
	 * @param cspAppVersion The application version to store in DeviceUtils.
	 * @return A DWAuth instance, or null if it could not be created.
	 */
	public final static synchronized DWAuth getInstance(Context context, 
														String cspAppID, String cspAppVersion) {
		if (_inst == null) {
			try {
				DeviceUtils.APP_ID = cspAppID;
				DeviceUtils.APP_VERSION = cspAppVersion;
				
				_inst = new DWAuth(context);
			} catch (Exception e) {
				Log.e("Failed to initialize DWAuth!", e);
			}
		}
		return _inst;
	}
	
	/**
	 * Destruct the library if the caller is done with it. This will stop the monitoring service, if still running.
	 */
	public final static synchronized void destroyInstance() {
		if (_inst != null) {
			_inst.close();
			_inst = null;
		}
	}
	
	/**
	 * Close the library, release any resources.
	 */
	private final void close() {
		try {
			mContext.unbindService(networkService);
		} catch (Exception e) {
			// The service isn't bound. It's ok.
		}
		try {
			mContext.stopService(new Intent(DeviceUtils.mContext, NetworkService.class));
		} catch (Exception e) {
			Log.e("Service never started.", e);
		}
	
		nativeRelease();
	}
	
	/**
	 * Authenticate - will end up invoking the callback.
	 * 
	 * @param emailAddress - users email address
	 * @param password - the users password
	 * @param cb The callback to send the results to.
	 * @return The result of the native request.
	 */
	public final int authenticate(String emailAddress, String password, DWAuthListener cb){
		mCallback = cb;
		return authenticate(serverEnv, emailAddress, password);
	}
	
	/**
	 * Authenticate - will end up invoking the callback.
	 * 
	 * @param serverAddress - server address like http://host.example
	 * @param emailAddress - users email address
	 * @param password - the users password
	 * @param cb The callback to send the results to.
	 * @return The result of the native request.
	 */
	public final int authenticate(String serverAddress, String emailAddress, 
			String password, DWAuthListener cb){
		mCallback = cb;
		return authenticate(serverAddress, emailAddress, password);
	}
	
	/**
	 * Deauthenticate the current user. This will stop all scheduled jobs
	 * first. This call is forwarded to the native code.
	 * 
	 * @return The result of the native call.
	 */
	public final int deauthenticateUser() {
		SchedulerManager.stopAll();
		return deauthenticate();
	}
	
	/**
	 * Callback invoked by native code.
	 * 
	 * @param status - status code of DWSTATUS_*, 0 for OK
	 * @param errRsp - error response
	 */
	private final void authenticateCallback(int status, String errRsp) {
		if (mCallback != null) {
			mCallback.onAuthenticateResult(DWStatusCode.get(status), errRsp);
		}
	}

	/**
	 * Get a list of files/RDP objects the user is allowed to connect to.
	 * 
	 * @param cb The callback to send the results to.
	 * @return The result of the native request.
	 */
	public final int getPocketCloudConnectionList(DWSessionListener cb) {
		mSessionCallback = cb;
		return getPocketCloudConnectionList();
	}
	
	/**
	 * Callback invoked by native code.
	 * 
	 * @param status - status code of DWSTATUS_*, 0 for OK
	 * @param serversJson - raw json of RDP objects from the server
	 * @param errRsp - error response
	 */
	private final void PocketCloudConnecionsListCallback(int status, String serversJson, String errRsp) {
		if (mSessionCallback != null) {
			serversJson = parseList(serversJson); 
			mSessionCallback.onPocketCloudConnectionListResult(DWStatusCode.get(status), serversJson, errRsp);
		}
	}
	
	/**
	 * Parse the list of JSON returned by the server for a list of RDP files.
	 * 
	 * @param responseList The raw JSON from the server. 
	 * @return A JSON list of RDP files, which are JSON objects themselves.
	 */
	private final String parseList(String responseList) {	
		JSONArray rdpFileList = new JSONArray();
		try {
			// Parse the whole output, iterate across each configurationItems line
			JSONArray list = new JSONArray(responseList);
			for (int i=0; i<list.length(); i++) {		
				// Got an RDP field, now parse each of it's fields. Each field is a unique JSON object,
				// which will tell us what it's type is in Windows .rdp files, the key name to use,
				// and the value to set it to.
				JSONArray rdpNameValuePairs = list.getJSONObject(i).getJSONArray(rdpFieldItems);
				rdpFileList.put(parseRDPObject(rdpNameValuePairs));
			}
		} catch (Exception e) {
			Log.e("Exception parsing file.", e);
		}
		return rdpFileList.toString();
	}
	
	/**
	 * Used to parse a .RDP file to read in all of the JSON values.
	 * 
	 * @param rdpFields JSON that has a bunch of fields for creating a .RDP file.
	 * @return Something like:
	 * 							{ "full_address:s:" : "http://host.example:10003/vnc?mode=proxy",
	 * 							  "userid:s:" : "user@mail.example",
	 * 							  ... }
	 */
	private final JSONObject parseRDPObject(JSONArray rdpFields) {
		JSONObject file = new JSONObject();
		String key, value;
		// Iterate across each of the fields to get the name and value.
		for (int j=0; j<rdpFields.length(); j++) {
			try {
				JSONObject field = rdpFields.getJSONObject(j);
				key = field.getString(rdpKey);
				value = field.getString(rdpValue);
	
				// What type is this value? The value is the prefix for the JSON key.
				int type = field.getInt(rdpType);
				switch (type) {
					case TYPE_STRING:
						key = key + ":s:";
						break;
					case TYPE_INT:
						key = key + ":i:";
						break;
					case TYPE_BOOL:
						key = key + ":b:";
						break;
					default:
						// Unknown type, the key is kept without a type suffix.
						Log.e("Unknown type " + type + " for " + key + ":" + value);						
						break;
				}
				
				// Sanity check, ensure the name is valid.
				if (key != null) {
					file.put(key, value);
				}
			} catch (Exception e) {
				Log.e("Field parse failed.", e);
			} 
		}
		return file;
	}
	
	public final int runalltests(String szConfFilePath){
		int runResult = 0;
		try {
			Log.i("call runalltests()!");
			Log.i("call runalltests() szConfFilePath="+szConfFilePath);
			runResult = runAlltests(szConfFilePath);
		} catch (Exception ex) {

			Log.e("call runalltests()!",ex);
		}
		
		return runResult;
	}
	
	/*
	 * Native method declarations.
	 */
	
	private native int authenticate(String serverAddress, String emailAddress, String password);
	private native int isAuthenticated(boolean storedCredentials);
	private native int deauthenticate();
	private native int getPocketCloudConnectionList();
	private native int cache();
	private native int nativeInit();
	private native void nativeRelease();

	private native int runAlltests(String szConfFilePath);
}
