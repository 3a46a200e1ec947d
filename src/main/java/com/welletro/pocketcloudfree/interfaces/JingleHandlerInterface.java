/*
 * Contract for an object that owns an Activity and a Handler and lets shared code enable, show and
 * hide Jingle progress and invalid-credential dialogs and react to dialog success.
 */
package com.welletro.pocketcloudfree.interfaces;

import android.app.Activity;
import android.os.Handler;

public interface JingleHandlerInterface {
	
	public void enableJingleDialogs(boolean enable);
	public void showJingleProgressDialog();
	public void hideJingleProgressDialog();
	public void showJingleInvalidCreds();
	public void hideJingleInvalidCreds();
	public void handleOnJingleDialogSuccessFinished();
	public Runnable getShowJingleLogoutDialog();
	public Handler getHandler();
	public Activity getOwner();

}
