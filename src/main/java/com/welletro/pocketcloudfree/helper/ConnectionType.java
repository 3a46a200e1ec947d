/*
 * Defines what each connection kind supplies: its stored connections, split into manual and
 * automatic, its icon, the activity names for connecting, creating and editing, and deletion.
 * ConnectionManager keeps one subclass instance per type key and merges their lists.
 */
package com.welletro.pocketcloudfree.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.welletro.pocketcloudfree.Connection;

import java.util.List;

public abstract class ConnectionType {
    public abstract List<Connection> getAllConnections(Context context) throws Exception;

    public abstract List<Connection> getAllManualConnections(Context context) throws Exception;

    public abstract List<Connection> getAllAutomaticConnections(Context context) throws Exception;

    public abstract Bitmap getIcon(Context context, Connection connection);

    public abstract String getConnectActivityName(boolean isAutomatic);

    public abstract String getCreateActivityName();

    public abstract String getEditActivityName(boolean isAutomatic);

    public abstract void deleteAllConnections(Context context) throws Exception;

    public abstract void deleteConnection(Context context, Connection connection) throws Exception;
}
