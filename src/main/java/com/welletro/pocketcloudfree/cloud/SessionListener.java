/*
 * Callback contract for session events: authentication, exceptions, HTTP error codes, a received
 * link with its status, and completed transactions; the constants label file states.
 */
package com.welletro.pocketcloudfree.cloud;

public interface SessionListener
{
	public final static int FILE_READY = 0;
	public final static int FILE_UPLOADING   = 1;
	public final static int FILE_UPLOAD = 2;

	public void onAuthenticated();
	public void onException();
	public void onHTTPError(int httpErrorCode);
	public void onReceiveLink(boolean wasCanceled, int status, String url, String path, Integer result_id);
	
	public void onTransactionComplete(String result);
}
