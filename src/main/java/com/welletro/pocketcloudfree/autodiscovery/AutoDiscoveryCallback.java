package com.welletro.pocketcloudfree.autodiscovery;

import android.content.Intent;

/**
 * Callbacks for network, login and presence events that an
 * Auto-Discovery Activity is required to implement.
 */
public interface AutoDiscoveryCallback
{
    /**
     * notifyStateChange is the shared hook that AutoDiscoveryActivity calls from most of the event
     * handlers below.
     */
    void notifyStateChange();
    void notifyDiscoveredConnection(Intent intent);

    void onNetworkConnected();
    void onNetworkDisabled();
    void onGoogleServerFailed(Intent intent);
    void onJingleNetworkFailed(Intent intent);
    void onConnectionFailed();
    void onJingleLoginFailed(Intent intent);
    void onJingleLoginSuccess(Intent intent);
    void onJingleLogoutSuccess();

    /**
     * Login-step outcomes. AutoDiscoveryActivity answers each one by showing the matching dialog.
     */
    void onCaptchaRequired();
    void onInvalidCredentials();
    void onInvalidSecondFactor();
    void onUnknownError(String errorMsg);
}
