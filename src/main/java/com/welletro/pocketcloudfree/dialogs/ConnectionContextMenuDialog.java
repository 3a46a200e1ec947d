/*
 * Offers Connect, Edit and Delete for one saved connection in the browser's connection list. The
 * session and its list position are stored so the click handler knows what to act on. Connect and
 * Edit check the position against the free-tier connection limit and may show the premium upgrade
 * dialog instead. Delete removes the session through ConnectionManager and refills the computer
 * list.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.content.Intent;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.ConnectionUtils;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class ConnectionContextMenuDialog extends ListDialog {
    private SessionInfo cConn = null;
    /**
     * Index of the connection in the list; AppUtils.isConnectionLimited uses it to decide whether
     * the entry is beyond the allowed limit.
     */
    private int position = 0;
    
    /**
     * String resource IDs that double as the item IDs passed to onResourceClicked.
     */
    private final static Integer[] items = new Integer[]
    { R.string.connect, R.string.edit, R.string.delete };
    
    public ConnectionContextMenuDialog(BrowserInterface browserinterface, SessionInfo cConn,
            int position) {
        super(browserinterface, items, R.string.connection_options);
        this.position = position;
        this.cConn = cConn;
        prepareDialog();
    }
    
    /**
     * Lets a dialog instance be reused for another connection: the target is swapped before the
     * inherited prepare() runs.
     */
    public void prepare(SessionInfo cConn, int position) {
        this.position = position;
        this.cConn = cConn;
        prepare();
    }

    @Override
    protected void prepareDialog() {
        // Clearing first means repeated preparation does not stack duplicate entries on top of the
        // ones already in the list.
        itemList.clear();
        populateItemList();

        // Builds that are not partner builds only get Delete, so only the delete case below can be
        // reached from the menu.
        if (AppUtils.isPartner() == false) {
            remove(R.string.connect);
            remove(R.string.edit);
        }
    }

    @Override
    protected void onResourceClicked(int resource) {
        switch (resource) {
        case R.string.edit:
            if (AppUtils.isConnectionLimited(position)) {
                mBrowserIface.getActivity().showDialog(DialogConstants.UPGRADE_PREMIUM_SERVICES);
            } else {
                // The boolean chooses between the edit intent (true) and the connect intent
                // (false) for the same session.
                Intent edit = ConnectionUtils.getIntent(cConn, true);
                getContext().startActivity(edit);
            }
            break;
        case R.string.connect:
            if (AppUtils.isConnectionLimited(position)) {
                mBrowserIface.getActivity().showDialog(DialogConstants.UPGRADE_PREMIUM_SERVICES);
            } else {
                Intent connect = ConnectionUtils.getIntent(cConn, false);
                getContext().startActivity(connect);
            }
            break;
        case R.string.delete:
            try {
                // A failed delete is logged and the list is not refreshed, so the UI still shows
                // the connection.
                ConnectionManager.getInstance(getContext()).delete(cConn);
                mBrowserIface.getComputerList().fillComputers();
            } catch (Exception e) {
                LogWrapper.e("Exception occurred deleting connection.", e);
            }
            break;
        default:
            LogWrapper.e("Unhandled id (" + resource + ") for FileOptionsMenuDialog.");
            break;
        }
    }
}
