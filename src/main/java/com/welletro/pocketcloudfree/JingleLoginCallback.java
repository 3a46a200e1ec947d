/*
 * Receives the result of a credential check; JingleFailedLoginChecker calls these from its worker
 * thread.
 */
package com.welletro.pocketcloudfree;

public interface JingleLoginCallback {
	public void onCaptchaRequired();
	public void onInvalidCredentials();
	public void onValidCredentials();
	public void onInvalidSecondFactor();
	public void onConnectionFailed();
	public void onUnknownError(String desc);
}
