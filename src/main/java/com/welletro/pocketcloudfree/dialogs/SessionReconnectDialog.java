/*
 * Builds a reconnecting notice for a session activity, using a styled progress layout with a fixed
 * message and a single Exit button. Exit marks the session as cancelled by the user, then finishes
 * the activity.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.session.AbstractSessionActivity;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class SessionReconnectDialog extends AlertDialog.Builder
{
    private final AbstractSessionActivity mActivity;

    public SessionReconnectDialog(AbstractSessionActivity activity)
    {
        super(activity);
        mActivity = activity;
        
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The activity's layout_root view, if present, is passed as the parent when inflating the
        // progress layout.
        View layout = inflater.inflate(R.layout.styled_progress_dialog, (ViewGroup) mActivity.findViewById( R.id.layout_root));

        setIcon(AppUtils.getIcon()); 
        
        setTitle("Session Disconnected");

        ((TextView)layout.findViewById(R.id.dialog_message)).setText("Reconnecting...");

        // set up the button which closes the session activity
        setPositiveButton(mActivity.getResources().getString(R.string.exit), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // The flag is set before finish(), so it is already in place when the activity
                // starts closing.
                mActivity.setUserCancelled(true);
                mActivity.finish();
            }
        });

        setView(layout);
    }
}
