/*
 * Turns a SessionInfo into an Android Intent and back, and decides whether a session's protocol
 * may be used under the current product and account. getIntent picks an activity class from the
 * protocol and the edit flag, then copies each non-null SessionFields value into extras through
 * putField, which writes it with the field's declared type. getSessionInfo does the reverse,
 * putting every extra back into a fresh SessionInfo under its own key. supported sends each
 * protocol to its own check, and only the RDP check applies free-tier limits.
 */
package com.welletro.pocketcloudfree.connection;

import android.content.Intent;

import com.welletro.pocketcloudfree.RdpEditActivity;
import com.welletro.pocketcloudfree.RdpSessionActivity;
import com.welletro.pocketcloudfree.ViewConnectActivity;
import com.welletro.pocketcloudfree.ViewEditActivity;
import com.welletro.pocketcloudfree.VncEditActivity;
import com.welletro.pocketcloudfree.VncSessionActivity;
import com.welletro.pocketcloudfree.accounts.AccountInfo;
import com.welletro.pocketcloudfree.connection.fields.ConnectionField;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.connection.types.RDPSessionInfo;
import com.welletro.pocketcloudfree.connection.types.VNCSessionInfo;
import com.welletro.pocketcloudfree.connection.types.ViewSessionInfo;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.util.Set;

import org.json.JSONException;

public class ConnectionUtils {
    private static final String TAG = "ConnectionUtils";

    /**
     * The edit flag chooses between the editor activity and the session or connect activity of the
     * same protocol.
     */
    public static Intent getIntent(SessionInfo session, boolean editSession) {
        Class<?> clazz = null;
        switch (session.protocol()) {
            case SessionInfo.PROTO_VNC:
                if (editSession) {
                    clazz = VncEditActivity.class;
                } else {
                    clazz = VncSessionActivity.class;
                }
                break;
            case SessionInfo.PROTO_RDP:
                if (editSession) {
                    clazz = RdpEditActivity.class;
                } else {
                    clazz = RdpSessionActivity.class;
                }
                break;
            case SessionInfo.PROTO_VIEW:
                if (editSession) {
                    clazz = ViewEditActivity.class;
                } else {
                    clazz = ViewConnectActivity.class;
                }
                break;
            default:
                LogWrapper.e("Undefined protocol " + session.protocol());
                break;
        }
        Intent info = new Intent(clazz.getName());
        SessionFields cfields[] = SessionFields.values();
        // isNull is true for keys that are missing as well as for JSON null, so only fields the
        // session actually holds become extras.
        for (SessionFields field : cfields) {
            if (session.isNull(field.name()) == false) {
                putField(info, field, session);
            }
        }
        // These two are written after the loop, so the values from ccmanaged() and automatic()
        // replace anything the loop stored under the same names.
        info.putExtra(SessionFields.ccmanaged.name(), session.ccmanaged());
        info.putExtra(SessionFields.discovered.name(), session.automatic());
        return info;
    }

    /**
     * Copies every extra as-is, with no check against SessionFields. Null intent or extras give an
     * empty SessionInfo. A key that fails to go in is logged and skipped. Null comes back only
     * when creating the SessionInfo throws a JSONException.
     */
    public static SessionInfo getSessionInfo(Intent intent) {
        SessionInfo info;
        try {
            info = new SessionInfo();
            if (intent != null && intent.getExtras() != null) {
                Set<String> keys = intent.getExtras().keySet();
                if (keys.isEmpty() == false) {
                    Object o;
                    for (String key : keys) {
                        try {
                            o = intent.getExtras().get(key);
                            LogWrapper.v("key:" + key + " value:" + o);
                            info.put(key, o);
                        } catch (JSONException e) {
                            LogWrapper.e("Failed to add item " + key, e);
                        }
                    }
                }
            } else {
                LogWrapper.i("No intent extras for build session info.");
            }
            return info;
        } catch (JSONException e) {
            LogWrapper.e("Parse intent to session info failed.", e);
        }
        return null;
    }

    /**
     * Defaults when a value is missing or of the wrong type: -1 for Integer, false for Boolean,
     * null for String.
     */
    private static void putField(Intent info, Enum<? extends ConnectionField> field, SessionInfo session) {
        String key = field.name();
        ConnectionField.Type type = ((ConnectionField) field).type();
        Integer val;
        Boolean bval;
        String sval;
        switch (type) {
            case Integer:
                val = session.optInt(field.name(), -1);
                info.putExtra(key, val);
                break;
            case Boolean:
                bval = session.optBoolean(field.name());
                info.putExtra(key, bval);
                break;
            case String:
                sval = session.optString(field.name(), null);
                info.putExtra(key, sval);
                break;
            // Long fields are also read with optInt and written as Integer extras, so the receiver
            // gets them as ints.
            case Long:
                val = session.optInt(field.name(), -1);
                info.putExtra(key, val);
                break;
            default:
                LogWrapper.w("Unsupported type " + type.toString());
                break;
        }
    }

    /**
     * Any protocol other than VNC, RDP or View counts as unsupported.
     */
    public static boolean supported(SessionInfo cConn) {
        boolean supported;
        int proto = cConn.protocol();
        LogWrapper.v("ConnectionUtils.supported proto=" + proto);
        switch (proto) {
            case SessionInfo.PROTO_VNC:
                supported = ConnectionUtils.isVNCSupported(cConn.getVNCSessionInfo());
                break;
            case SessionInfo.PROTO_RDP:
                supported = ConnectionUtils.isRDPSupported(cConn.getRDPSessionInfo());
                break;
            case SessionInfo.PROTO_VIEW:
                supported = ConnectionUtils.isViewSupported(cConn.getViewSessionInfo());
                break;
            default:
                LogWrapper.w("Unknown session protocol!");
                supported = false;
                break;
        }
        return supported;
    }

    /**
     * VNC has no limits. View is allowed only when the product is not the free one.
     */
    private static boolean isVNCSupported(VNCSessionInfo vnc) {
        return true;
    }

    private static boolean isViewSupported(ViewSessionInfo view) {
        return !AppUtils.isFree();
    }

    /**
     * The flag means "blocked", and each check runs only while the flag still allows it. Outside
     * the free product RDP is always allowed, and so is any subscribed account. For an
     * unsubscribed free user, file redirection blocks; otherwise a gateway host blocks; otherwise
     * an automatic or custom resolution blocks. Example: free, unsubscribed, no redirection, no
     * gateway, resolution index 0 gives flag true, so the method returns false.
     */
    private static boolean isRDPSupported(RDPSessionInfo rdp) {
        boolean notFreeButUnsupported = AppUtils.isFree();
        if (notFreeButUnsupported) {
            AccountInfo userInfo = AccountInfo.retrieve();
            notFreeButUnsupported = !userInfo.subscribed;
            if (notFreeButUnsupported) {
                notFreeButUnsupported = rdp.fileRedirectionEnabled();
                if (notFreeButUnsupported == false) {
                    // With the partner URI set, the gateway check is skipped and counts as not
                    // blocking.
                    notFreeButUnsupported = AppUtils.isPocketCloudPartnerUri ? false : StringUtils.isEmpty(rdp.gatewayHost()) == false;
                    if (notFreeButUnsupported == false) {
                        // The partner URI also skips the resolution check, so under it only file
                        // redirection can block.
                        if (!AppUtils.isPocketCloudPartnerUri) {
                            int w = rdp.resolution().width();
                            int h = rdp.resolution().height();
                            int code = ViewUtilities.getSpinnerIndexForResolution(w, h);
                            // 0 is the automatic and 8 the custom resolution entry
                            notFreeButUnsupported = code == 0 || code == 8;
                            if (notFreeButUnsupported) {
                                LogWrapper.w("Free doesn't support custom/automatic resolution.");
                            }
                        }
                    }
                }
            }
        }
        return !notFreeButUnsupported;
    }

}
