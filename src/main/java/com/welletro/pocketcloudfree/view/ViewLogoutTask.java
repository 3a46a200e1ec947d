/*
 * Runs a logout on its own thread: the listener's doViewLogout runs first, then
 * onViewLogoutComplete receives the completion callback, which is null when the one-argument
 * constructor is used.
 */
package com.welletro.pocketcloudfree.view;

public class ViewLogoutTask extends Thread {
    private final ViewSessionListener callback;
    private final Runnable onLogoutComplete;

    public ViewLogoutTask(final ViewSessionListener session, final Runnable onLogoutComplete) {
        callback = session;
        this.onLogoutComplete = onLogoutComplete;
    }

    public ViewLogoutTask(final ViewSessionListener session) {
        callback = session;
        onLogoutComplete = null;
    }

    @Override
    public void run() {
        callback.doViewLogout();
        callback.onViewLogoutComplete(onLogoutComplete);
    }
}
