/*
 * Starts an update check task when created and broadcasts the version URL it is given. sendMessage
 * puts a URL that StringUtils does not treat as empty into the "url" extra on UPDATE_BROADCAST,
 * sends it and stops the service. An empty URL sends nothing and leaves the service running.
 */
package com.welletro.pocketcloudfree.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welletro.pocketcloudfree.asynctask.CheckUpdates;
import com.welletro.pocketcloudfree.utils.StringUtils;

public class UpdateCheckerService extends Service {

	public static final String UPDATE_BROADCAST = "com.welletro.pocketcloudfree.services.updatecheckerservice";
	private Intent versionBroadcast = new Intent(UPDATE_BROADCAST);

	public class LocalBinder extends Binder {
		public UpdateCheckerService getService() {
			return UpdateCheckerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();
		// The task is handed this service instance.
		new CheckUpdates(this).execute();
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void sendMessage(String versionUrl) {
		// Stopping only happens here, so an empty URL keeps the service alive.
		if (!StringUtils.isEmpty(versionUrl)) {
			versionBroadcast.putExtra("url", versionUrl);
			sendBroadcast(versionBroadcast);
			stopSelf();
		}
	}

	private final Binder binder = new LocalBinder();
}
