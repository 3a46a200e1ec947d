package com.welletro.pocketcloudfree.cloud;

import java.io.File;

/**
 * SharedDialog reads the selected file's name through this and forwards download cancels to
 * onCancel.
 */
public interface SharedFileObserver
{
	public void onAction(int method);
	
	/** Get the file that is selected by the user.
	 * @return The selected file. */
	public SharedFile getSelectedFile();
	
	/** Get the downloaded file.
	 * @return The downloaded file. */
	public File getDownloadedFile();
	
	/** Handle a download cancellation.*/
	public void onCancel();
}
