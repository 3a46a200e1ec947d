/*
 * Binds one list row's icon, name and header views into a holder object and fills them from a
 * session. createView finds the three child views by id, sets the label from the session and the
 * icon from IconManager, and optionally puts header text in place.
 */
package com.welletro.pocketcloudfree.connectionlist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.helper.IconManager;

/**
 * Keeps track of what's on each row in the List View.
 */
public class ConnectionItemView {
    /**
     * Cloud icon on the row.
     */
    public ImageView connectionIcon;
    /**
     * Name of the cloud.
     */
    public TextView  connectionLabel;
    /**
     * Label above the cloud.
     */
    public TextView  dividerLabel;

    /**
     * topLevel must contain views with the ids connection_icon, cloud_name and connection_header.
     * findViewById returns null for a missing id, and the later setText or setImageBitmap call
     * would then throw.
     */
    public static ConnectionItemView createView(final Context context,
                                                final View topLevel,
                                                final SessionInfo session,
                                                final boolean typeHeader) {
        ConnectionItemView item = new ConnectionItemView();
        item.connectionIcon = (ImageView) topLevel.findViewById(R.id.connection_icon);
        item.connectionLabel = (TextView) topLevel.findViewById(R.id.cloud_name);
        item.dividerLabel = (TextView) topLevel.findViewById(R.id.connection_header);

        // When typeHeader is true the header gets its text but is set INVISIBLE, so it still takes
        // up layout space (unlike GONE) while showing nothing. When false, the header keeps
        // whatever the inflated layout gave it.
        if (typeHeader) {
            item.dividerLabel.setText(context.getText(R.string.discovered_connections));
            item.dividerLabel.setVisibility(View.INVISIBLE);
        }
        item.connectionLabel.setText(session.label());
        item.connectionIcon.setImageBitmap(IconManager.getIcon(context, session));

        return item;
    }
}
