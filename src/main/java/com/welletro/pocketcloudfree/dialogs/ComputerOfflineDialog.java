/*
 * Warns that a connection went offline and, when OK is pressed, sends the user back to the
 * connection list. The dialog cannot be cancelled, so the OK button is the only way out.
 * prepare(hostID) replaces the initial message with one formatted with the connection's name.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class ComputerOfflineDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private BrowserInterface callback;

    /**
     * The callback must also be a FragmentActivity, because it is cast to one to serve as the
     * dialog's context.
     */
    public ComputerOfflineDialog(BrowserInterface callback) {
        super((FragmentActivity) callback);
        // This first message is the unformatted template, so prepare(hostID) is expected to be
        // called before the dialog is shown.
        String message = getContext().getString(R.string.connection_gone_offline);
        setMessage(message);
        setTitle(R.string.warning);
        setIcon(AppUtils.getIcon());
        setCancelable(false);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ok), this);
        this.callback = callback;
    }

    public void prepare(String hostID) {
        String connection = ConnectionManager.getInstance(getContext()).getByHID(hostID).name();
        if (connection == null) {
            LogWrapper.e("Did not find that device in the presence list!");
            connection = getContext().getString(R.string.error);
        }
        String msg = getContext().getString(R.string.connection_gone_offline);
        // The template takes the connection name as its format argument; an error string is used
        // instead when the name is null.
        String message = String.format(msg, connection);
        setMessage(message);
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        // The OK button's only action is to show the connection list; the default AlertDialog
        // button handling closes the dialog.
        callback.showConnections();
    }
}
