/*
 * Prepares a file's upload parameters on its own thread, then posts back to the browser handler,
 * where the upload operation starts and the status display is refreshed.
 */
package com.welletro.pocketcloudfree.asynctask;

import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.fileoperations.ActiveFile;
import com.welletro.pocketcloudfree.helper.IOUtils;

public class CalculateMD5AndStartUpLoad extends Thread {
	private ActiveFile file;
	private BrowserInterface mInterface;

	public CalculateMD5AndStartUpLoad(BrowserInterface browserinterface, ActiveFile file) {
		super("MD5andUpload");
		this.file = file;
		mInterface = browserinterface;
	}
	
	@Override
	public void run() {

		file.setUploadParams();
		// Posting hands the rest to the handler's thread, so startOperation and the UI update
		// happen only after setUploadParams has returned.
		mInterface.getBrowserHandler().post(runPost);
	}

	private Runnable runPost = new Runnable() {
		@Override
		public void run() {
			onPostExecute();
		}
	};

	protected void onPostExecute() {

		IOUtils.startOperation(file, mInterface);
		
		if(mInterface != null){
			mInterface.updateStatusUI(false);
		}
	}

}
