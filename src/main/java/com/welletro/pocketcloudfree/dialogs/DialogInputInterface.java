/*
 * Callback contract through which credential dialogs return user input and button clicks, tagged
 * with the connection type.
 */
package com.welletro.pocketcloudfree.dialogs;

import org.json.JSONObject;

public interface DialogInputInterface {
    public static enum ConnectionType {
        RDP, NLA, GATEWAY, VIEW, VNC;
    }

    public void setUserInput(ConnectionType type, JSONObject data);

    public void onDialogButtonClicked(ConnectionType type, int which);
}
