/*
 * Asks a remote desktop, identified by its full JID, to delete one file over XMPP. The constructor
 * looks up the session's name and logs the request; run sends the delete only if that name was
 * found, so an unknown destination makes the runnable a no-op.
 */
package com.welletro.pocketcloudfree.runnables;

import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes a file from a remote desktop
 */
public class DeleteRemoteRunnable extends SerializableRunnable {

    private static final long serialVersionUID = 813530007046042722L;
    private String filePath;
    private String fullJID;
    private String name = "";

    public DeleteRemoteRunnable(final String entry, final String fullJID) {
        filePath = entry;
        this.fullJID = fullJID;
        // Both a missing ConnectionManager and an unknown JID leave name empty, which later
        // disables run.
        if (ConnectionManager.getInstance() != null) {
            final SessionInfo i = ConnectionManager.getInstance().get(fullJID);
            if (i != null) {
                name = i.name();
            }
        }

        StringBuilder b = new StringBuilder();
        b.append("Deleting ").append(filePath);
        if (!StringUtils.isEmpty(name)) {
            b.append(" from ").append(name);
            LogWrapper.i(b.toString());
        } else {
            b.append("ignored, unknown destination!");
            LogWrapper.w(b.toString());
        }
    }

    @Override
    public void run() {
        if (!StringUtils.isEmpty(name)) {
            LogWrapper.i("Executing delete of '" + filePath + "' on " + name);
            // sendFileDelete takes a list, so the single path is wrapped in a one-element list.
            List<String> filePaths = new ArrayList<String>();
            filePaths.add(filePath);
            XmppMessages.sendFileDelete(fullJID, filePaths);
        }
    }
}
