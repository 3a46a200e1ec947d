/*
 * Shows an OK-only dialog listing the discovered connections whose companion software is outdated.
 * The constructor sets the fixed parts and calls prepare(), which can be called again to rebuild
 * the message from ConnectionManager's current discovered connections. If no discovered connection
 * reports outdated(), the message ends with a generic error string instead of names.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the browser interface so prepare() can reach the activity's resources after construction.
 */
public class CompanionUpdateDialog extends AlertDialog {
    private BrowserInterface mBrowserIface;

    public CompanionUpdateDialog(BrowserInterface biface) {
        super(biface.getActivity());
        mBrowserIface = biface;

        setIcon(AppUtils.getIcon());

        setTitle(R.string.update_required);
        String ok = mBrowserIface.getBrowserActivityContext().getResources().getString(R.string.ok);

        setButton(DialogInterface.BUTTON_POSITIVE, ok,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        });

        prepare();
    }

    public void prepare() {
        String message = getContext().getString(R.string.companion_update);

        // Passing true to getDiscoveredConnections changes which connections come back; the loop
        // below keeps only those whose outdated() is true.
        final List<SessionInfo> sessions = ConnectionManager.getInstance(getContext())
                .getDiscoveredConnections(true);

        List<String> datedConnections = new ArrayList<String>();

        for (SessionInfo s : sessions) {
            if (s.outdated()) {
                datedConnections.add(s.name());
            }
        }

        if (datedConnections.size() > 0) {
            // Each name goes on its own line after the base message, e.g. two outdated sessions A
            // and B give message + "A\nB\n".
            for (String name : datedConnections) {
                message += name + "\n";
            }
        } else {
            // An empty list here means no discovered session was marked outdated when the dialog
            // was prepared.
            LogWrapper.e("The dated connection list was empty, did you forget" +
                    " to set the out-dated list of connections?");
            String err = mBrowserIface.getActivity().getResources().getString(R.string.companion_error);

            message += err;
        }

        setMessage(message);
    }
}
