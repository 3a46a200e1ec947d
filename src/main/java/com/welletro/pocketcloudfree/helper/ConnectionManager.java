/*
 * Keeps one ConnectionType handler per type key ("rdp", "view", "vnc") in a static map and routes
 * each per-connection operation to the handler named by Connection.getType(). The list methods ask
 * each handler for its connections, merge the results, and sort by stored sort id, falling back to
 * creation date. saveSortedList writes an adapter's current order back as those sort ids. In the
 * file-browser product, a local-device entry built from PhoneConnectionListAdapter is mixed into
 * the automatic lists. A single ViewConnection can also be parked in a static slot for later
 * pickup.
 */
package com.welletro.pocketcloudfree.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ArrayAdapter;

import com.welletro.pocketcloudfree.Connection;
import com.welletro.pocketcloudfree.DatabaseManager;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.connectionlist.SortedConnectionTable;
import com.welletro.pocketcloudfree.filebrowser.utils.PhoneConnectionListAdapter;
import com.welletro.pocketcloudfree.helper.connectionTypes.RdpConnectionType;
import com.welletro.pocketcloudfree.helper.connectionTypes.ViewConnectionType;
import com.welletro.pocketcloudfree.helper.connectionTypes.VncConnectionType;
import com.welletro.pocketcloudfree.stats.Counters;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.DeviceUtils;
import com.welletro.pocketcloudfree.view.ViewConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectionManager {
    /**
     * HashMap key order is unspecified, so handlers are visited in no fixed order, and only the
     * final sort fixes list order. A type string missing from the map makes get return null, and
     * the delegating methods then throw NullPointerException.
     */
    private static Map<String, ConnectionType> connectionTypes = new HashMap<String, ConnectionType>();
    private static ViewConnection cached = null;

    static {
        connectionTypes.put("rdp", new RdpConnectionType());
        connectionTypes.put("view", new ViewConnectionType());
        connectionTypes.put("vnc", new VncConnectionType());
    }

    public static Set<String> getConnectionTypes() {
        return connectionTypes.keySet();
    }

    /**
     * OS value 3 always gets the fb_phone drawable, whatever the connection type. Any other value
     * is drawn by its type's handler.
     */
    public static Bitmap getIcon(Context context, Connection connection) {
        if (connection.getOS() == 3)
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.fb_phone);
        else
            return connectionTypes.get(connection.getType()).getIcon(context, connection);
    }

    public static String getConnectActivityName(String type, boolean isAutomatic) {
        return connectionTypes.get(type).getConnectActivityName(isAutomatic);
    }

    public static String getCreateActivityName(String type) {
        return connectionTypes.get(type).getCreateActivityName();
    }

    public static String getEditActivityName(String type, boolean isAutomatic) {
        return connectionTypes.get(type).getEditActivityName(isAutomatic);
    }

    /**
     * Holds one ViewConnection at a time: each call replaces the previous one, and
     * getCachedViewConnection returns null until something is cached.
     */
    public static void cacheViewConnection(ViewConnection connection) {
        cached = connection;
    }

    public static ViewConnection getCachedViewConnection() {
        return cached;
    }

    /**
     * Each handler is cleared inside its own try, so a failure in one type is logged at info level
     * and does not stop the others.
     */
    public static void deleteAllConnections(Context context) {
        for (String type : getConnectionTypes()) {
            try {
                connectionTypes.get(type).deleteAllConnections(context);
            } catch (Exception ex) {
                LogWrapper.i("Deleting all connection types.", ex);
            }
        }
    }

    /**
     * The counter "<type>.connections.delete", e.g. "vnc.connections.delete", is bumped before the
     * delete runs, so it also counts attempts that then throw.
     */
    public static void deleteConnection(Context context, Connection connection) throws Exception {
        Counters.increment(connection.getType() + ".connections.delete");
        connectionTypes.get(connection.getType()).deleteConnection(context, connection);
    }

    /**
     * connectionId is a position in the merged, sorted list, not a stored id. For example, 0
     * returns the first connection after sorting, and a position past the end throws
     * IndexOutOfBoundsException.
     */
    public static Connection getConnection(Context context, int connectionId) {
        return getConnections(context).get(connectionId);
    }

    public static int getCountManual(Context context) {
        int ret = 0;
        for (Connection c : getConnections(context)) {
            ret += c.isAutomatic() ? 0 : 1;
        }
        return ret;
    }

    /**
     * Looks only at the first index entries. With index 2, positions 0 and 1 are checked and the
     * third is not; an index of 0 or less returns false.
     */
    public static boolean hasAutomaticBefore(Context context, int index) {
        int pos = 0;
        for (Connection c : getConnections(context)) {
            if (pos++ >= index) {
                break;
            }
            if (c.isAutomatic()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first connection in sorted order whose address equals url. It returns null when
     * none matches or building the list throws; an earlier connection with a null address makes
     * equals throw, which also ends in null.
     */
    public static Connection getAutomaticConnectionForUri(Context context, String url) {
        List<Connection> list = new ArrayList<Connection>();
        try {
            for (String type : getConnectionTypes()) {
                list.addAll(connectionTypes.get(type).getAllAutomaticConnections(context));
            }
            if (AppUtils.isFileBrowserProduct()) {
                Connection c = new PhoneConnectionListAdapter();
                Integer sortId = DatabaseValidatingDao.findSortId(context, c, 0);
                ((PhoneConnectionListAdapter)c).setSortId(sortId);
                list.add(c);
            }

            // When both sort ids are present, orders by sort id; if either is missing, orders by
            // creation date instead. E.g. ids 2 and 5 put 2 first, while a null id falls back to
            // comparing dates.
            Collections.sort(list, new Comparator<Connection>() {
                @Override
                public int compare(Connection object1, Connection object2) {
                    return object1.getSortId() == null || object2.getSortId() == null ?
                            object1.getCreationDate().compareTo(object2.getCreationDate()) :
                            object1.getSortId().compareTo(object2.getSortId());
                }
            });

            for (Connection conn : list) {
                if (conn.getAddress().equals(url)) {
                    return conn;
                }
            }

        } catch (Exception e) {
            LogWrapper.e("Failed to create merged automatic connection list.", e);
        }
        return null;
    }

    /**
     * If a handler throws, the connections already gathered stay in the list and the sort is
     * skipped, so the caller gets a partial, unsorted list rather than an exception.
     */
    public static List<Connection> getAutomaticConnections(Context context) {
        List<Connection> list = new ArrayList<Connection>();
        try {
            for (String type : getConnectionTypes()) {
                list.addAll(connectionTypes.get(type).getAllAutomaticConnections(context));
            }

            Collections.sort(list, new Comparator<Connection>() {
                @Override
                public int compare(Connection object1, Connection object2) {
                    return object1.getSortId() == null || object2.getSortId() == null ?
                            object1.getCreationDate().compareTo(object2.getCreationDate()) :
                            object1.getSortId().compareTo(object2.getSortId());
                }
            });
        } catch (Exception e) {
            LogWrapper.e("Failed to create merged automatic connection list.", e);
        }
        return list;
    }

    /**
     * When url matches an address, the list shrinks to that one connection before the local device
     * is added. A null url or no match keeps the full list.
     */
    public static List<Connection> getAutomaticConnectionsWithLocalDevice(Context context, String url) {
        List<Connection> list = new ArrayList<Connection>();
        try {
            list = getAutomaticConnections(context);

            Connection only = null;
            if(url != null){
                for (Connection c : list) {
                    if (c.getAddress() != null && c.getAddress().equals(url)) {
                        only = c;
                        break;
                    }
                }
            }
            if (only != null) {
                list.clear();
                list.add(only);
            }

            if (AppUtils.isFileBrowserProduct()) {
                Connection phone = new PhoneConnectionListAdapter();
                Integer sortId = DatabaseValidatingDao.findSortId(context, phone, 0);
                ((PhoneConnectionListAdapter)phone).setSortId(sortId);
                String name = null;
                if (DeviceUtils.isTablet()) {
                    name = context.getResources().getString(R.string.my_device);
                    ((PhoneConnectionListAdapter)phone).setName(name);
                } else {
                    name = context.getResources().getString(R.string.my_device);
                    ((PhoneConnectionListAdapter)phone).setName(name);
                }
                // Sort ids written by saveSortedList start at 1, so sortId n goes to index n - 1,
                // clamped to the list end, and sortId 0 goes first. E.g. sortId 4 with two
                // connections gives min(3, 2) = 2, an append.
                if (sortId == 0) {
                    list.add(sortId, phone);
                }
                else {
                    list.add(Math.min(sortId-1, list.size()), phone);
                }
            }
        } catch (Exception e) {
            // On failure, the list is returned as far as it was built, which may already be
            // filtered down to the url match.
            LogWrapper.e("Failed to get automatic connections with uir.", e);
        }
        return list;
    }

    public static List<Connection> getManualConnections(Context context) {
        List<Connection> list = new ArrayList<Connection>();
        try {
            for (String type : getConnectionTypes()) {
                list.addAll(connectionTypes.get(type).getAllManualConnections(context));
            }

            Collections.sort(list, new Comparator<Connection>() {
                @Override
                public int compare(Connection object1, Connection object2) {
                    return object1.getSortId() == null || object2.getSortId() == null ?
                            object1.getCreationDate().compareTo(object2.getCreationDate()) :
                            object1.getSortId().compareTo(object2.getSortId());
                }
            });
        } catch (Exception e) {
            LogWrapper.e("Failed to create merged manual connection list.", e);
        }

        return list;
    }


    /**
     * getConnection, getCountManual and hasAutomaticBefore each rebuild the list through here on
     * every call, so the positions they use follow this sort.
     */
    public static List<Connection> getConnections(Context context) {
        List<Connection> list = new ArrayList<Connection>();
        try {
            for (String type : getConnectionTypes()) {
                list.addAll(connectionTypes.get(type).getAllConnections(context));
            }

            Collections.sort(list, new Comparator<Connection>() {
                @Override
                public int compare(Connection object1, Connection object2) {
                    return object1.getSortId() == null || object2.getSortId() == null ?
                            object1.getCreationDate().compareTo(object2.getCreationDate()) :
                            object1.getSortId().compareTo(object2.getSortId());
                }
            });
        } catch (Exception e) {
            LogWrapper.e("Failed to get all connections.", e);
        }
        return list;
    }

    /**
     * Writes each adapter position as a 1-based sort id (first item 1) into sorted_connections,
     * keyed by connection id, type and automatic flag. Rows are written one by one with no
     * transaction, so an exception partway leaves earlier rows saved and later ones unchanged. A
     * null adapter does nothing.
     */
    public static void saveSortedList(ArrayAdapter<Connection> list) {
        if (list != null) {
            try {
                SQLiteDatabase db = DatabaseManager.getInstance().getDB();

                for (int i = 0; i < list.getCount(); i++) {
                    // try to update it first, and if that fails, insert it
                    ContentValues cv = new ContentValues();
                    cv.put(SortedConnectionTable.Columns.SORTED_ID.name, i + 1);

                    int rows = db.update("sorted_connections", cv, "connection_id=? AND type=? AND is_automatic=?",
                            new String[]{String.valueOf(list.getItem(i).getId()), list.getItem(i).getType(), list.getItem(i).isAutomatic() ? "1" : "0"});

                    // No row matched, so this connection has no entry yet. The key columns are
                    // added to the values only now, so the update above changed only the sort id.
                    if (rows == 0) {
                        cv.put(SortedConnectionTable.Columns.CONNECTION_ID.name, list.getItem(i).getId());
                        cv.put(SortedConnectionTable.Columns.TYPE.name, list.getItem(i).getType());
                        cv.put(SortedConnectionTable.Columns.IS_AUTOMATIC.name, list.getItem(i).isAutomatic());
                        db.insert("sorted_connections", null, cv);
                    }
                }
            } catch (Exception e) {
                LogWrapper.e("Failed to save sorted list.", e);
            }
        }
    }
}
