package com.welletro.pocketcloudfree.asynctask;

import android.os.AsyncTask;

import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.fileoperations.queues.QueueManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;

/**
 * Creates the virtual channels for one uri off the UI thread and, on failure, tears down the
 * pending transfer for it.
 */
public class InitVirtualChannels extends AsyncTask<Void, String, Void> {

	String uri;
	BrowserInterface mBrowserInterface;
	int channelresult =0;
	

	public InitVirtualChannels(String uri, BrowserInterface binterface) {
		this.uri = uri;
		this.mBrowserInterface = binterface;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Only the first value is logged, so publishProgress must pass at least one.
		LogWrapper.i(values[0]);
		super.onProgressUpdate(values);
	}

	/* This is the only method that runs in a separate thread.
	 * Do not alter any UI in this method. UI updates should be done in onProgressUpdate() method.
	*/
	@Override
	protected Void doInBackground(Void... params) {
		channelresult = JingleWrapper.getInstance().createWyseVirtualChannels(uri, null);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// -1 is the only failure value; anything else leaves the UI as it is.
		if (channelresult == -1) {
			mBrowserInterface.hideDownloadForFileDialog();
			QueueManager.getInstance().clearActiveFileByUriFromAllQueues(uri);
			mBrowserInterface.showChannelErrorDialog();
			LogWrapper.v("onPostExecute");
			mBrowserInterface.updateStatusUI(true);
		}
	}
}
