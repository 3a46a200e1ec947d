/*
 * Sets up the virtual channel for a workspace URI and share key on a worker thread, then reports
 * failure on the browser handler. A static lock lets only one instance run its setup at a time. An
 * instance returns early when a channel is connected and was last set up for the same URI. On a -1
 * result it hides the download dialog, drops that URI's queued files, shows the error dialog and
 * refreshes the status.
 */
package com.welletro.pocketcloudfree.asynctask;

import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.fileoperations.queues.QueueManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelWrapper;

public class InitVirtualWyseChannel extends Thread {
	private String uri ;
	private BrowserInterface mBrowserInterface;
	private String shareKey = null;
	private int channelresult = 0;

	/**
	 * Static, so the check-and-create sequence in run cannot overlap between instances.
	 */
	private static Object channelLock = new Object();

	/**
	 * Constructor.
	 * @param uri
	 * @param Downloading
	 * @param theShareKey
	 */
	public InitVirtualWyseChannel(String uri,
			BrowserInterface Downloading,
			String theShareKey) {
		super("InitVirtualWyseChannel");
		this.uri = uri;
		shareKey = theShareKey;
		mBrowserInterface = Downloading;
	}

	private Runnable runPost = new Runnable() {
		@Override
		public void run() {
			if (mBrowserInterface != null) {
				if (channelresult == -1) {
					LogWrapper.e("Failed to create virtual channel for " + uri + "!");
					mBrowserInterface.hideDownloadForFileDialog();
					QueueManager.getInstance().clearActiveFileByUriFromAllQueues(uri);
					mBrowserInterface.showChannelErrorDialog();
					mBrowserInterface.updateStatusUI(true);
				} else {
					LogWrapper.v("Created virtual channel.");
				}
			}
		}
	};

	/** {@inheritDoc} */
	@Override
	public void run() {
		synchronized (channelLock) {
			try {
				boolean isConnected = (VirtualChannelWrapper.getInstance().isVCWysebConnected() == 1);
				LogWrapper.i("isVCWysebConnected is " + isConnected);
				String lastVirtualURI = VirtualChannelWrapper.getInstance().getLastInitilizedVirtualURI();
				boolean hasLastVirtualURI = (lastVirtualURI != null && lastVirtualURI.equals(uri));
				LogWrapper.i("has lastVirtualURI is " + hasLastVirtualURI);
				if (isConnected && hasLastVirtualURI) {
					LogWrapper.w("Virtual channel already exists.");
					return; //Channel for whatever workspace we're currently using exists already
				} else if (isConnected && !hasLastVirtualURI) {
					//Connected with a channel for another uri: make sure the UI shows as connected
					mBrowserInterface.getBrowserHandler().post(new Runnable() {
						@Override
						public void run() {
							mBrowserInterface.updateStatusUI(true);
						}
					});
				}
			} catch (Exception e) {
				// An exception while checking the current channel state is only logged, and
				// creation still goes ahead below.
				LogWrapper.e("something happened", e);
			}
			// The share key itself is kept out of the log; only whether it is null is written.
			LogWrapper.i("Creating virtual channel for " + uri + " with shareKey "
					+ (shareKey == null ? "null" : "<hidden>"));

			// A null URI never reaches createWyseVirtualChannels; only the error dialog is posted.
			if (uri == null) {
				mBrowserInterface.getBrowserHandler().post(new Runnable() {
					@Override
					public void run() {
						mBrowserInterface. showChannelErrorDialog();
					}
				});
			} else {
				channelresult = JingleWrapper.getInstance().createWyseVirtualChannels(uri,shareKey);
				if (mBrowserInterface != null) {
					mBrowserInterface.getBrowserHandler().post(runPost);
				}
			}
		}

	}



}
