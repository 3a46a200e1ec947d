package com.welletro.pocketcloudfree.services;

import android.net.ConnectivityManager;

/**
 * 
 * A class used to group together useful network values.
 *
 */
public class NetworkUtils {
	/**
	 * Network connection type: none.
	 */
	public static final int CONNECTION_NONE = 0;

	/**
	 * Network connection type: a WiFi connection.
	 */
	public static final int CONNECTION_WIFI = 1;

	/**
	 * Network connection type: a mobile connection.
	 */
	public static final int CONNECTION_MOBILE = 2;
	
	/**
	 * Network connection type: a 4G connection.
	 */
	public static final int CONNECTION_4G = 3;
	
	/**
	 * Get the network connection type that corresponds to the passed in value.
	 * If the passed in value does not have a known converted value, CONNECTION_NONE is returned.
	 * 
	 * @param connType The connection type to convert.
	 * @return The corresponding NetworkUtils connection type. 
	 */
	public static int getConnectionType(int connType) {
		int networkType;
		
		// Only the mobile and WiFi types are mapped. Every other platform type returns
		// CONNECTION_NONE, so this method never produces CONNECTION_4G.
		switch (connType) {
			case ConnectivityManager.TYPE_MOBILE:
				networkType = CONNECTION_MOBILE;
				break;
			case ConnectivityManager.TYPE_WIFI:
				networkType = CONNECTION_WIFI;
				break;
			default: 
				networkType = CONNECTION_NONE;
				break;
		}
		
		return networkType;
	}
}
