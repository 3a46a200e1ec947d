/*
 * Runs a license check in the background when the service is created and turns the answer into a
 * broadcast. onCreate makes a Handler on the creating thread and starts a license checker thread
 * that is given this service and that handler. handleLicenseResponse reads the status from the
 * command's data. It saves a token and starts update checking after a successful add, and clears
 * license data after a rejection. It then sends the command, the status and any error on the
 * reused licenseBroadcast intent and stops the service. onDestroy interrupts the checker if it is
 * still running.
 */
package com.welletro.pocketcloudfree.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.license.JsonAuthToken;
import com.welletro.pocketcloudfree.json.license.JsonErrorCode;
import com.welletro.pocketcloudfree.json.license.JsonLicenseCommand;
import com.welletro.pocketcloudfree.json.license.JsonStatus;
import com.welletro.pocketcloudfree.json.license.LicenseCommands;
import com.welletro.pocketcloudfree.licensing.LicenseUtils;
import com.welletro.pocketcloudfree.licensing.WyseLicenseChecker;

/**
 * A service that checks the license and handles the result.
 *
 */
public class LicenseCheckerService extends Service {

	/**
	 * The extra keys are the class name plus a suffix; the broadcast action itself is the bare
	 * class name.
	 */
	public static final String RESPONSE_STATUS = LicenseCheckerService.class.getName()
	        + ".response_status";
	public static final String RESPONSE_ERROR = LicenseCheckerService.class.getName()
	        + ".response_error";
	public static final String RESPONSE_COMMAND = LicenseCheckerService.class.getName()
	        + ".response_command";
	private WyseLicenseChecker wlc;
	/**
	 * Created once per service instance; handleLicenseResponse adds its extras to this same object
	 * before each send.
	 */
	private Intent licenseBroadcast = new Intent(LicenseCheckerService.class.getName());
	
	// Handler on the thread that created the service, passed to the license checker.
	private Handler handler = null;

    @Override
    public IBinder onBind(Intent intent) {
    	return binder;
    }
    
    /** see {@link Service#onCreate()} */
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Set the handle to the UI thread.
    	handler = new Handler();
    	
    	LogWrapper.i("Running wyse license checker.");
		// The handler is created first, so the checker always receives a non-null one.
		wlc = new WyseLicenseChecker(this, handler);
		wlc.start();
    }
    
    @Override
    public void onDestroy() {
    	// wlc is null if onCreate never reached its creation; a thread that has already finished
    	// is not interrupted.
    	if (wlc != null && wlc.isAlive()) {
    		wlc.interrupt();
    	}
    	super.onDestroy();
    }

    /***
	 * Handles the response from the registration server, broadcasts the
	 * result and stops the service.
	 * 
	 * @param jslc
	 *            the PCWSResponse containing the response from the server, or
	 *            null if there was no response
	 */
	public void handleLicenseResponse(JsonLicenseCommand jslc) {
		// A null response broadcasts nothing, but the service still stops at the end.
		if (jslc != null) {
			LogWrapper.i("Processing license response: " + jslc.toJsonString());
			JsonStatus resp = new JsonStatus(jslc.getData());
			int command = jslc.getCommand();
			
			// Status 1 is success and 0 is rejection; any other value is only logged, yet it is
			// still broadcast below.
			if (resp.getStatus() == 1) {
				if (command == LicenseCommands.ADD_LICENSE) {
					LogWrapper.i("Successfully registered license.");
					// Only ADD_LICENSE carries a token; it is saved before UpdateCheckerService is
					// started.
					JsonAuthToken jstoken = JsonAuthToken.JsonAuthTokenFromJson(resp.getData());
					String token = jstoken.getAuthToken();
					LicenseUtils.saveToken(getApplicationContext(), token);
					LogWrapper.v("Checking for updates.");
					startService(new Intent(this, UpdateCheckerService.class));
				} else if (command == LicenseCommands.CHECK_LICENSE) {
					LogWrapper.i("Auth-server accepted license.");
				} else {
					LogWrapper.w("Unkonwn command: " + command);
				}
				
			} else if (resp.getStatus() == 0) {
				// On rejection the data is parsed as an error code, which is sent as
				// RESPONSE_ERROR, and stored license data is cleared.
				JsonErrorCode code = new JsonErrorCode(resp.getData());
				LogWrapper.e("Auth-server rejected license!");
				licenseBroadcast.putExtra(RESPONSE_ERROR, code.getError());
				LicenseUtils.clear(this);
			} else {
				LogWrapper.e("Unhandled PCWSResponse status code " + resp.getStatus());
			}
			// Command and status are added for every non-null response, whichever branch ran.
			licenseBroadcast.putExtra(RESPONSE_COMMAND, jslc.getCommand());
			licenseBroadcast.putExtra(RESPONSE_STATUS, resp.getStatus());
			sendBroadcast(licenseBroadcast);
		}
		stopSelf();
	}
	
	/**
	 * Only the field changes; the checker keeps the handler it was given in onCreate.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
    	public LicenseCheckerService getService() {
            return LicenseCheckerService.this;
        }
    }
    private final Binder binder = new LocalBinder();
}
