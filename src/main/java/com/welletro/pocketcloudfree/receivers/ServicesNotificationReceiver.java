/*
 * Reacts to broadcasts carrying network and Jingle status codes and turns them into calls on an
 * AutoDiscoveryCallback. Each handled broadcast first clears the virtual channel's initialized
 * URI, then dispatches on NETWORK_STATUS_CODE: the three negative codes clean the network state,
 * notify the callback and stop there. Only an unchanged (0) or unrecognized network code goes on
 * to the Jingle stop code, and that code is acted on only while NetworkStatusController reports a
 * connection. A Jingle login failure is handed to a GoogleCredentialValidator built from the
 * credentials carried in the intent.
 */
package com.welletro.pocketcloudfree.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.GoogleCredentialValidator;
import com.welletro.pocketcloudfree.autodiscovery.AutoDiscoveryCallback;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.services.AutoDiscovery;
import com.welletro.pocketcloudfree.services.NetworkStatusController;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelWrapper;

public class ServicesNotificationReceiver extends BroadcastReceiver {

    // Instance Variables
    private final AutoDiscoveryCallback callback;
    /**
     * Context kept from construction; hasGoogleCredentials and handleJingleLoginFailed use it,
     * while onReceive uses the context passed with each broadcast.
     */
    private final Context context;

    public ServicesNotificationReceiver(AutoDiscoveryCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
        LogWrapper.i("Created services notification receiver().");
    }

    /**
     * Returns true when the stored GoogleEmail setting is non-empty; only the email is looked at.
     */
    public boolean hasGoogleCredentials() {
        final String username = Settings.getInstance(context).getString(Settings.Key.GoogleEmail);
        return !StringUtils.isEmpty(username);
    }

    /**
     * Getter method for converting a Jingle reponse code into a human readable string.
     *
     * @param jingleResponseCode Response code.
     * @return Human readable string representing the response code.
     */
    public final String getJingleString(int jingleResponseCode) {
        // Only -2, -1, 0 and 7 have names; any other value, for example 5, yields "Unknown state
        // (5)".
        String stateName = "";
        switch (jingleResponseCode) {
            case -2:
                stateName = "JINGLE_LOGIN_FAILED";
                break;
            case -1:
                stateName = "JINGLE_LOGOUT_SUCCESS";
                break;
            case 0:
                stateName = "JINGLE_LOGIN_SUCCESS";
                break;
            case 7:
                stateName = "JINGLE_NETWORK_FAILED";
                break;
            default:
                stateName = "Unknown state (" + jingleResponseCode + ")";
                break;
        }
        return stateName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // TODO: check that the intent action matches our filter

        int networkStatus = intent.getExtras().getInt("NETWORK_STATUS_CODE");
        // A broadcast without NETWORK_STATUS_CODE reads as 0 because Bundle.getInt defaults to 0,
        // so it is treated as unchanged; the whole handler, URI clearing included, is skipped when
        // ConnectionManager yields no instance.
        final ConnectionManager manager = ConnectionManager.getInstance(context);

        if (manager != null) {
            // Clear out any old state since we are responding to an event
            VirtualChannelWrapper.getInstance().clearInitilizedVirtualURI();

            LogWrapper.i("(Receiver) Network status : "
                    + NetworkStatusController.getNetworkStatusAsString(networkStatus));

            // process network status changes; a network change ends the handling here
            switch (networkStatus) {
                // -3 (several active connections) is reported to the callback as disabled, but
                // unlike -2 no discovered connection is passed on.
                case -3:
                    NetworkStatusController.cleanDirtyNetwork();
                    LogWrapper.i(
                            "(Receiver) There are multiple active connections (network is probably switching between wifi and mobile.)");
                    callback.onNetworkDisabled();

                    return;
                // -2 and -1 both hand the intent to notifyDiscoveredConnection after the disabled
                // or connected notice, so the callback sees the state change before the discovery
                // data.
                case -2:
                    NetworkStatusController.cleanDirtyNetwork();
                    LogWrapper.w("(Receiver) The network is disabled (wifi and mobile network are off).");
                    callback.onNetworkDisabled();
                    callback.notifyDiscoveredConnection(intent);

                    return;
                case -1:
                    NetworkStatusController.cleanDirtyNetwork();
                    LogWrapper.i("(Receiver) The network has changed.");
                    callback.onNetworkConnected();
                    callback.notifyDiscoveredConnection(intent);

                    return;
                case 0:
                    LogWrapper.v("(Receiver) The network is unchanged. No further action required.");
                    break;
                // An unrecognized code is only logged; there is no return, so execution continues
                // to the Jingle handling just as for code 0.
                default:
                    LogWrapper.e("(Receiver) Unhandled Network Controller status code: " + networkStatus);
            }

            // Read only on the 0 or unrecognized path; a missing extra also reads as 0 and is
            // dispatched as login success.
            int jingleResponseCode = intent.getExtras().getInt(Conf.JINGLE_STOP_CODE);

            // Check if there is network before dealing with Jingle
            if (!NetworkStatusController.isConnected(context)) {
                LogWrapper.w("There is no network, ignoring auto discovery updates.");
            } else {
                LogWrapper
                        .i("(Receiver) Jingle status : " + AutoDiscovery.getAutoDiscoveryStatusAsString(jingleResponseCode));

                switch (jingleResponseCode) {
                    case 0:
                        LogWrapper.v("(Receiver) Jingle login success.");
                        callback.onJingleLoginSuccess(intent);
                        break;
                    // Code 7 notifies the callback first and then asks JingleWrapper to log in
                    // again with the broadcast's context.
                    case 7:
                        LogWrapper.w("(Receiver) Jingle network failed, attempting to reconnect.");
                        callback.onJingleNetworkFailed(intent);
                        JingleWrapper.getInstance().relogin(context);
                        break;
                    // The reason for a -2 failure is not in the broadcast; handleJingleLoginFailed
                    // checks the credentials carried in the intent separately.
                    case -2:
                        LogWrapper.w("(Receiver) Jingle login failed, attempting to disect reason.");
                        handleJingleLoginFailed(intent);
                        break;
                    case -1:
                        LogWrapper
                                .i("(Receiver) Jingle logout success. This should be handled by the caller and not the receiver.");
                        callback.onJingleLogoutSuccess();
                        break;
                    // -50, -51 and -52 are distinct login failures, each routed to its own
                    // callback without any relogin.
                    case -50:
                        LogWrapper.w("(Receiver) Jingle login failed, captcha required.");
                        callback.onCaptchaRequired();
                        break;
                    case -51:
                        LogWrapper.w("(Receiver) Jingle login failed, invalid second factor.");
                        callback.onInvalidSecondFactor();
                        break;
                    case -52:
                        LogWrapper.w("(Receiver) Jingle login failed with invalid credentials.");
                        callback.onInvalidCredentials();
                        break;
                    // Code 3 calls only onGoogleServerFailed; unlike code 7, no relogin is
                    // requested here.
                    case 3:
                        /*
                         * Notify the rest of the application that AutoDiscovery encountered an error and couldn't connect with
                         * Google. Attempt to reconnect.
                         */
                        LogWrapper.e("(Receiver) Google server failed, attempting to reconnect.");
                        callback.onGoogleServerFailed(intent);
                        break;
                    default:
                        if (jingleResponseCode != 0) {
                            LogWrapper.e("Unhandled Jingle status code: " + jingleResponseCode);
                        }
                }
            }
        }
    }

    /**
     * Reads the username and password extras from the failed-login intent and starts a
     * GoogleCredentialValidator on them with the receiver's stored context; absent extras reach
     * the validator as null.
     */
    private void handleJingleLoginFailed(Intent intent) {
        String username = intent.getExtras().getString("username");
        String password = intent.getExtras().getString("password");
        GoogleCredentialValidator checker = new GoogleCredentialValidator(context, username, password);
        checker.start();
    }
}
