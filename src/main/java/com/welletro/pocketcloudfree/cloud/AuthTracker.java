/*
 * Counts reauthentication attempts in static, process-wide state. reauth increments the count and
 * restarts the PocketCloudSession, canTryAgain allows retries until five have been made, and
 * clearAttempts resets the count.
 */
package com.welletro.pocketcloudfree.cloud;

import com.welletro.pocketcloudfree.helper.LogWrapper;

public class AuthTracker
{

	private  static int maxAttempts = 5;
	private  static int authAttempts = 0;

	
	public static boolean canTryAgain() {
		return authAttempts < maxAttempts;
	}
	
	public static int getAttempts() {
		return authAttempts;
	}
	
	public static void reauth() {
		++authAttempts;
		LogWrapper.w("Bad XAuth session, trying again. (attempts = " + authAttempts + ")");
		PocketCloudSession.getInstance().startSession();
	}
	
	public static void clearAttempts() {
		authAttempts = 0;
	}
}
