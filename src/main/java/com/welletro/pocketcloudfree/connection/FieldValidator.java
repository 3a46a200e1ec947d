/*
 * Checks one connection field against the rules of the session's protocol and returns OK or a
 * string resource ID describing the problem. The caller picks the field, and each case reads
 * values through the SessionInfo JSON accessors. A case returns at its first failure after logging
 * a warning. Only hostAddress, hostPort, username, password, domain and viewDesktop have checks;
 * any other field passes.
 */
package com.welletro.pocketcloudfree.connection;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.connection.types.ViewSessionInfo;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.StringUtils;

/**
 * Provides validation for connection info.
 * <p/>
 */
public class FieldValidator {

    /**
     * OK is zero so it cannot collide with the error codes, which are Android string resource IDs
     * and never zero.
     */
    public static final int OK = 0;
    public static final int ERR_HOST_ADDRESS = R.string.address_required;
    public static final int ERR_HOST_PORT = R.string.invalid_port;
    public static final int ERR_USERNAME = R.string.username_required;
    public static final int ERR_VNC_PASSWORD = R.string.password_required;
    public static final int ERR_VIEW_SERVER = R.string.view_server_missing_data;
    public static final int ERR_VIEW_GENERIC = R.string.view_err_data_missing;

    private static boolean empty(final String val) {
        return StringUtils.isEmpty(val);
    }

    /**
     * Performs validation of the passed field.
     *
     * @param connInfo Connection info.
     * @param field    Field chosen for validation.
     * @return Resource ID of the error string if there was a problem or FieldValidator.OK
     */
    public static int run(final SessionInfo connInfo, final SessionFields field) {

        switch (field) {

            case hostAddress:
                if (empty(connInfo.address())) {
                    LogWrapper.w("Invalid session host address");
                    return ERR_HOST_ADDRESS;
                }
                break;

            case hostPort:
                // A missing or non-numeric port reads as -1 and fails the lower bound. For
                // example, 70000 fails the upper bound, while 0 and 65535 both pass.
                final int port = connInfo.optInt(SessionFields.hostPort, -1);
                if (port < SessionInfo.MIN_PORT || port > SessionInfo.MAX_PORT) {
                    LogWrapper.w("Invalid session host port " + port);
                    return ERR_HOST_PORT;
                }
                break;

            case username:
                final String uname = connInfo.getUsername();
                final boolean nla = connInfo.optBoolean(SessionFields.nlaEnabled, false);

                // VNC needs a username only for Wyse VNC or a Mac host (operating system 1). RDP
                // needs one only with NLA on, and other protocols need none here.
                if (connInfo.isVNC()) {
                    if (connInfo.isWyseVNC() && empty(uname)) {
                        LogWrapper.w("WyseVNC requires a username!");
                        return ERR_USERNAME;
                    } else if(connInfo.isMac() && empty(connInfo.getUsername())) {
                        LogWrapper.i("Mac OSX might require a username!");
                        return ERR_USERNAME;
                    }
                } else if (connInfo.isView() && empty(uname)) {
                    // validate both username and server if there is no username
                    LogWrapper.w("View session requires username!");
                    // When StringUtils.isEmpty holds over address, domain and desktop, the generic
                    // View error is returned instead of the username error.
                    final String server = connInfo.address();
                    final String domain = connInfo.optString(SessionFields.domain, null);
                    final String desktop = connInfo.optString(SessionFields.viewDesktop, null);
                    if (StringUtils.isEmpty(server, domain, desktop)) {
                        LogWrapper.w("No server for view session.");
                        return ERR_VIEW_GENERIC;
                    }
                    LogWrapper.w("No username for view session.");
                    return ERR_USERNAME;

                } else if (connInfo.isRDP()) {
                    // A missing nlaEnabled flag reads as false, so RDP without that flag passes
                    // even with an empty username.
                    if (nla && empty(uname)) {
                        LogWrapper.w("RDP with NLA enabled requires a username!");
                        return ERR_USERNAME;
                    }
                }
                break;

            case password:
                // getPassword decrypts the stored value, so emptiness is judged on the decrypted
                // text.
                final String upass = connInfo.getPassword();
                if (connInfo.isView() && empty(upass)) {
                    LogWrapper.w("View session requires a password!");
                    // A View session without a password reports the generic View error, not
                    // ERR_VNC_PASSWORD.
                    return ERR_VIEW_GENERIC;
                }
                break;

            case domain:
                if (connInfo.isView()) {
                    // Domain and desktop are read from a ViewSessionInfo built from this object's
                    // JSON text, not from the optString accessors used in the username case.
                    final ViewSessionInfo view = connInfo.getViewSessionInfo();
                    final String domain = view.getDomain();
                    if (StringUtils.isEmpty(domain)) {
                        LogWrapper.w("View session requires domain!");
                        return ERR_VIEW_GENERIC;
                    }
                }
                break;
            case viewDesktop:
                if (connInfo.isView()) {
                    final ViewSessionInfo view = connInfo.getViewSessionInfo();
                    final String desktop = view.getDesktop();
                    if (StringUtils.isEmpty(desktop)) {
                        LogWrapper.w("View session requires desktop!");
                        return ERR_VIEW_GENERIC;
                    }
                }
                break;
            default:
                break;
        }
        // Fields that pass their check, and fields with no case, both end here.
        return OK;
    }

}
