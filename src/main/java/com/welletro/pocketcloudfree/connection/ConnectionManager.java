package com.welletro.pocketcloudfree.connection;

import android.content.Context;

import com.welletro.pocketcloudfree.adapters.ConnectionListAdapter;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.connection.types.RDPSessionInfo;
import com.welletro.pocketcloudfree.connection.types.VNCSessionInfo;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.persistence.DBManager;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Facade for {@link SessionInfo} persistence and operations. All DB calls
 * should be made through this class.
 */
public class ConnectionManager {
    /**
     * Set by initialize() or getInstance(Context), and set back to null by the thread started in
     * shutdown().
     */
    private static ConnectionManager INSTANCE = null;

    private ArrayList<SessionInfo> discoveredConnections = null;
    private ArrayList<SessionInfo> manualConnections = null;
    private ArrayList<SessionInfo> ccmConnections = null;
    private DBManager dbManager = null;

    /**
     * Discovered and manual lists are loaded from the DB. The CCM list always starts empty and is
     * only filled through setCCMConnectionList().
     */
    private ConnectionManager(Context ctx) {
        dbManager = DBManager.getInstance(ctx);
        discoveredConnections = dbManager.getDiscoveredConnections();
        manualConnections = dbManager.getManualConnections();
        ccmConnections = new ArrayList<SessionInfo>();
        // Stored discovered entries are forced offline on load. A host counts as online again only
        // once save(String[], String) records a newer status for it.
        setDiscoveredOffline();
    }

    /**
     * Initialize the connection manager and initialize it's reference to DBManager
     * and fill it's list with connections from the database. This call should be
     * wrapped in a thread or scheduled task depending on it is called. It is not fast and might be
     * put in a inappropriate location.
     */
    public static synchronized void initialize(Context ctx) {
        if (INSTANCE == null) {
            LogWrapper.i("Connection manager initialized.");
            INSTANCE = new ConnectionManager(ctx);
        } else {
            LogWrapper .w("Connection manager already initialized!");
        }
    }

    /**
     * Gets the singleton instance.
     */
    @Deprecated
    public static synchronized ConnectionManager getInstance() {
        if (INSTANCE == null) {
            LogWrapper.e("Connection Manager instance is null.");
        }
        return INSTANCE;
    }

    /**
     * Gets the singleton instance.
     */
    public static synchronized ConnectionManager getInstance(Context ctx) {
        if (INSTANCE == null) {
            LogWrapper.w("ConnectionManager never initialized, creating new instance.");
            INSTANCE = new ConnectionManager(ctx);
        }
        return INSTANCE;
    }

    /**
     * Starts a thread which clears the in-memory connection lists and resets
     * the singleton, in case the manager is used again.
     */
    public synchronized void shutdown() {
        // The clearing runs on another thread after this method returns, so a caller still holding
        // this instance may see its lists empty later.
        new Thread("ConnectionManagerShutdownThread") {
            @Override
            public void run() {
                LogWrapper.i("Clearing connection list.");
                synchronized (ConnectionManager.this) {
                    discoveredConnections.clear();
                    manualConnections.clear();
                    ccmConnections.clear();
                }
                synchronized (ConnectionManager.class) {
                    if (INSTANCE == ConnectionManager.this) {
                        INSTANCE = null;
                    }
                }
            }
        }.start();
    }

    /**
     * Sets the state of each connection to offline. Call when starting.
     */
    public synchronized void setDiscoveredOffline() {
        Iterator<SessionInfo> itr = discoveredConnections.iterator();
        while (itr.hasNext()) {
            SessionInfo i = itr.next();
            i.put(SessionFields.status, "offline");
        }
    }

    /**
     * Retrieves the current list, which should also be backed by the DB, of
     * connections.
     */
    public synchronized List<SessionInfo> getAll() {
        // Discovered entries come first, then manual ones. CCM entries are never included, so
        // saveAll() and getByHID() skip them.
        ArrayList<SessionInfo> all = new ArrayList<>();
        all.addAll(discoveredConnections);
        all.addAll(manualConnections);
        return all;
    }

    /**
     * A non-null list is kept by reference rather than copied. Null empties the current list
     * instead of replacing it.
     */
    public synchronized void setCCMConnectionList(ArrayList<SessionInfo> items) {
        LogWrapper.d("Updating ccm connection list.");
        if(items != null)
            ccmConnections = items;
        else
            ccmConnections.clear();
    }

    /**
     * Only discovered entries whose "preferred" flag is true are included. All manual and CCM
     * entries follow them.
     */
    public synchronized List<SessionInfo> getMost() {
        ArrayList<SessionInfo> all = new ArrayList<>();
        List<SessionInfo> someDiscoveredConnections = getDiscoveredConnections(true);
        all.addAll(someDiscoveredConnections);
        all.addAll(manualConnections);
        all.addAll(ccmConnections);
        return all;
    }

    public synchronized List<SessionInfo> getDiscoveredConnections(boolean preferredOnly) {
        // Works on a copy so filtering never removes anything from the stored list.
        List<SessionInfo> items = new ArrayList<>(discoveredConnections);
        if (preferredOnly) {
            Iterator<SessionInfo> itr = items.iterator();
            while (itr.hasNext()) {
                // optBoolean yields false for a missing key, so entries without "preferred" are
                // dropped.
                if (!itr.next().optBoolean("preferred")) {
                    itr.remove();
                }
            }
        }
        return items;
    }

    /**
     * Returns the live list, not a copy. After refresh() it is no longer the list this manager
     * uses.
     */
    public synchronized List<SessionInfo> getManualConnections() {
        return manualConnections;
    }

    public synchronized List<SessionInfo> getCCMConnections() {
        return ccmConnections;
    }

    /**
     * If the item does not currently exist it will be added. This method will
     * then spawn an independent thread to persist these changes to the DB.
     */
    public synchronized void save(SessionInfo connection) {
        // For an existing discovered entry this becomes the stored, merged object, so the saver
        // persists the merged state instead of the argument.
        SessionInfo item = connection;
        int index;
        if (connection.automatic()) {
            index = discoveredConnections.indexOf(connection);
            if (index < 0) {
                // A new entry goes to its position in name order, and that position becomes its
                // sort id. Example: [Alpha, Charlie] plus Bravo gives index 1. Sort ids of the
                // entries after it are not shifted.
                index = getSortIndex(discoveredConnections, connection);
                LogWrapper.d("ConnectionManager.save(): index" + index);
                connection.setSortID(index);
                discoveredConnections.add(index, connection);
            } else {
                LogWrapper.d("Updating existing discovered device.");
                // An existing discovered entry keeps its slot and is merged key by key. A manual
                // one (below) is replaced wholesale.
                connection.setSortID(index);
                /**
                 *  Could callers be allowed to only add partial connections? Doing this could leave old values in place which wouldn't be something the user desires.
                 */
                item = update(index, connection);
            }
        } else {
            index = manualConnections.indexOf(connection);
            if (index < 0) {
                LogWrapper.d("Adding manual device.");
                index = getSortIndex(manualConnections, connection);
                LogWrapper.d("ConnectionManager.save(): index" + index);
                connection.setSortID(index);
                manualConnections.add(index, connection);
            } else {
                LogWrapper.d("Updating manual device.");
                int sid = index;
                connection.setSortID(sid);
                manualConnections.set(index, connection);
            }
        }
        // Persistence is asynchronous, one thread per call. Nothing orders two saver threads
        // against each other.
        new SessionSaver(item).start();
    }

    /**
     * Returns 0 for an empty list. Otherwise it sorts a copy that includes the candidate by name
     * and returns the candidate's position. The list itself is not reordered.
     */
    private int getSortIndex(List<SessionInfo> list, SessionInfo sInfo) {
        int i;
        if (list.isEmpty()) {
            i = 0;
        } else {
            List<SessionInfo> localCopy = new ArrayList<>(list);
            localCopy.add(sInfo);
            Collections.sort(localCopy, SessionInfo.Comparators.NAME);
            i = localCopy.indexOf(sInfo);
        }
        return i;
    }

    /**
     * Keys absent from newInfo keep their stored values. A key that fails to copy is logged and
     * skipped, and the rest still apply.
     */
    private SessionInfo update(int index, SessionInfo newInfo) {
        Iterator<?> keys = newInfo.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {
                /**
                 * Only the keys supplied by the caller are overwritten; other original values remain.
                 */
                discoveredConnections.get(index).put(key, newInfo.get(key));
            } catch (Exception e) {
                LogWrapper.e("Failed to update new field "+key);
            }
        }
        return discoveredConnections.get(index);
    }

    /**
     * Removes the connection from user visible lists and spawns a thread to
     * remove it from the DB.
     */
    public synchronized void delete(SessionInfo c) {
        if (c.automatic()) {
            discoveredConnections.remove(c);
        } else {
            manualConnections.remove(c);
        }
        new SessionRemover(c).start();
    }

    /**
     * Starts a saver thread for each item in the current list.
     */
    private synchronized void saveAll() {
        Iterator<SessionInfo> itr = getAll().iterator();
        while (itr.hasNext()) {
            SessionInfo c = itr.next();
            new SessionSaver(c).start();
        }
    }

    /**
     * Discovered items take their overall adapter position as sort id. Non-automatic items take
     * their position among non-automatic items. Example: adapter [D1, M1, D2, M2] gives D1=0,
     * M1=0, D2=2, M2=1.
     */
    public synchronized void saveSortedList(ConnectionListAdapter listAdapter) {
        int automaticCount = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            int sortId = i;
            SessionInfo item = listAdapter.getItem(i);
            if (item.automatic()) {
                automaticCount++;
            }
            if (!item.automatic()) {
                sortId = i - automaticCount;
            }
            updateSortId(item, sortId);
        }
        // The lists are re-sorted by SessionInfo's natural ordering after the ids change, then
        // every discovered and manual entry is re-persisted.
        Collections.sort(discoveredConnections);
        Collections.sort(manualConnections);
        saveAll();
    }

    private void updateSortId(SessionInfo item, int sortId) {
        if (item.automatic()) {
            for (int i = 0; i < discoveredConnections.size(); i++) {
                // Entries are matched by hashCode and only the first match is updated. An item
                // found in neither list is only logged.
                if (discoveredConnections.get(i).hashCode() == item.hashCode()) {
                    discoveredConnections.get(i).setSortID(sortId);
                    return;
                }
            }
        } else {
            for (int i = 0; i < manualConnections.size(); i++) {
                if (manualConnections.get(i).hashCode() == item.hashCode()) {
                    manualConnections.get(i).setSortID(sortId);
                    return;
                }
            }
        }
        LogWrapper.w("Unable to update sort id for " + item.name());
    }

    /**
     * Replaces the discovered and manual lists with fresh ones from the
     * backing DBManager.
     */
    public synchronized void refresh() {
        discoveredConnections = dbManager.getDiscoveredConnections();
        manualConnections = dbManager.getManualConnections();
    }

    /**
     * Get the connection associated with a host id, or null if the supplied id
     * is null or not found.
     */
    public SessionInfo getByHID(String hid) {
        // Searches discovered entries, then manual ones, and returns the first match. CCM entries
        // are not searched.
        if (hid != null) {
            Iterator<SessionInfo> itr = getAll().iterator();
            while (itr.hasNext()) {
                SessionInfo info = itr.next();
                if (info.hostId().equals(hid)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Clears all CCM managed connections from list. This does not attempt to
     * clear the backing DBManager and is intended for refreshes.
     */
    public synchronized void deleteCCMConnections() {
        ccmConnections.clear();
    }

    /**
     * Clears all discovered connections from the list and starts a thread which
     * deletes the discovered connections from the DBManager.
     */
    public synchronized void deleteDiscoveredConnections() {
        // The in-memory list empties at once, while the DB delete runs later on its own thread.
        discoveredConnections.clear();
        new Thread("DeleteDiscoveredConnectionsTask") {
            @Override
            public void run() {
                try {
                    dbManager.deleteDiscoveredConnections();
                } catch (Exception e) {
                    LogWrapper.e("Failed to delete discovered connections.", e);
                }
            }
        }.start();
    }

    public synchronized String findJID(String hostID) {
        if (hostID != null) {
            // Only preferred discovered entries are considered.
            List<SessionInfo> items = getDiscoveredConnections(true);
            Iterator<SessionInfo> itr = items.iterator();
            while (itr.hasNext()) {
                SessionInfo i = itr.next();
                if (i.hostId().equals(hostID)) {
                    return i.fullJID();
                }
            }
        }
        return null;
    }

    /**
     * Save discovered connection to the DBManager. Expects an input in the
     * form: status,hostID,name,rdpPort,vncPort,os-version,wyseVncPort
     */
    public synchronized void save(String[] info, String jid) {
        // Missing trailing fields fall back to defaults: status, hostID and name become "", the
        // version becomes "unknown" and os becomes 0.
        String status = "";
        if (info.length > 0) {
            status = info[0];
        }
        String hostID = "";
        if (info.length > 1) {
            hostID = info[1];
        }
        String name = "";
        if (info.length > 2) {
            name = info[2];
        }
        String cver = "unknown";
        int os = 0;
        String[] version;
        // Fewer than six fields yields an empty version array and takes the old-companion path.
        if (info.length < 6) {
            // dummy array
            version = new String[]{};
        } else {
            // Example: "mac-2.1" gives os 1 and cver "2.1". Any value without exactly one hyphen
            // is treated as an old companion.
            version = info[5].split("-");
        }
        if (version.length == 2) {
            if (version[0].contains("mac")) {
                os = 1;
            } else {
                os = 0;
            }
            cver = version[1];
        } else {
            // Old companion
            if (!status.equals("offline")) {
                LogWrapper.w("Old companion detected for " + getString(info));
                // keep/handle old PC like current
            } else {
                if (status.equals("offline")) {
                    // An offline old companion only updates the status of existing entries for
                    // this jid and returns without saving anything.
                    if (!setStatus(jid, status)) {
                        LogWrapper.w("Failed to update state for " + jid);
                    }
                    return;
                } else {
                    LogWrapper.w("Potential bogus notification ? " + getString(info));
                }
            }
        }
        // -1 means no RDP entry is created.
        int rdpPort = -1;
        try {
            rdpPort = Integer.valueOf(info[3]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
// -1 denotes disabled/offline
        }
        // Any failure, including a missing field, leaves -1, and no VNC entry is created.
        int vncPort = -1;
        try {
            vncPort = Integer.valueOf(info[4]);
        } catch (Exception e) {
// no port for vnc
        }
        boolean isWyseVNC = false;
        // The host counts as Wyse VNC only when field 6 parses and equals the VNC port. Otherwise
        // it stays false.
        try {
            int wVncPort = Integer.valueOf(info[6]);
            if (wVncPort == vncPort) {
                /**
                 * A Wyse VNC port matching the vnc port means the host is
                 * using Wyse VNC.
                 */
                isWyseVNC = true;
            } else {
                isWyseVNC = false;
            }
            if (isWyseVNC) {
                LogWrapper.i("[" + name + "] using Wyse VNC server.");
                vncPort = wVncPort;
            }
        } catch (Exception e) {
// no port for Wyse VNC
        }
        // One builder serves both entries. The RDP entry is built first, then the port is
        // overwritten for the VNC entry, so both share name, status, jid and hostId.
        SessionInfo.Builder builder = new SessionInfo.Builder();
        builder.operatingSystem(os).name(name);
        builder.status(status).fullJID(jid).hostId(hostID).companionVer(cver);
        builder.automatic(true);
        boolean isRemoteDesktop = !AppUtils.isFileBrowserProduct();
        boolean lacksRdp = rdpPort < 0;
        if (rdpPort > -1) {
            builder.port(rdpPort);
            RDPSessionInfo rdp = builder.build().getRDPSessionInfo();
            try {
                // An RDP entry is always preferred.
                rdp.put("preferred", true);
            } catch (JSONException e) {
            }
            save(rdp);
        }
        if (vncPort > -1) {
            builder.port(vncPort);
            VNCSessionInfo vnc = builder.build().getVNCSessionInfo();
            try {
                vnc.put(SessionFields.wyseVNCEnabled, Boolean.valueOf(isWyseVNC));
                // VNC is preferred when there is no RDP port, or in a remote-desktop product when
                // the server is not Wyse VNC. Example: rdp 3389, vnc 5900, field 6 5900 gives
                // false. Without field 6, a remote-desktop product marks both entries preferred.
                vnc.put("preferred", lacksRdp || (isRemoteDesktop && !isWyseVNC));
            } catch (JSONException e) {
            }
            LogWrapper.v("saving vnc: " + vnc.toString());
            save(vnc);
        }
    }

    /**
     * Updates every discovered entry with this jid, including both the RDP and VNC entries, in
     * memory only, without persisting.
     */
    private synchronized boolean setStatus(String fullJID, String state) {
        boolean found = false;
        for (int i = 0; i < discoveredConnections.size(); i++) {
            if (discoveredConnections.get(i).fullJID().equals(fullJID)) {
                discoveredConnections.get(i).put(SessionFields.status, state);
                found = true;
            }
        }
        return found;
    }

    /**
     * Each field is followed by a comma. Example: ["a","b"] gives "a,b,".
     */
    private String getString(String[] info) {
        String val = new String();
        for (String s : info) {
            val += s;
            val += ",";
        }
        return val;
    }

// Returns the first preferred discovered item for the jid, which may be either VNC or RDP.
    public SessionInfo get(String fullJID) {
        List<SessionInfo> items = getDiscoveredConnections(true);
        Iterator<SessionInfo> iterator = items.iterator();
        while (iterator.hasNext()) {
            SessionInfo info = iterator.next();
            if (info.fullJID().equals(fullJID)) {
                return info;
            }
        }
        LogWrapper.w("No item associated with jid: " + fullJID);
        return null;
    }

    /**
     * Searches only discovered or only manual entries, depending on auto. type is compared with
     * protocol(), and the first entry matching both hostId and protocol is returned.
     */
    public synchronized SessionInfo get(String hostId, boolean auto, int type) {
        SessionInfo info = null;
        if (auto) {
            Iterator<SessionInfo> itr = discoveredConnections.iterator();
            while (itr.hasNext()) {
                info = itr.next();
                if (info.hostId().equals(hostId)) {
                    if (info.protocol() == type) {
                        return info;
                    }
                }
            }
        } else {
            Iterator<SessionInfo> itr = manualConnections.iterator();
            while (itr.hasNext()) {
                info = itr.next();
                if (info.hostId().equals(hostId)) {
                    if (info.protocol() == type) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes all connections from lists and starts a thread which does the
     * same to the DBManager.
     */
    public synchronized void deleteAll() {
        // CCM entries are untouched. The DB delete runs later on its own thread.
        discoveredConnections.clear();
        manualConnections.clear();
        new Thread("ConnectionDeleteAllWorker") {
            @Override
            public void run() {
                try {
                    dbManager.deleteAllConnections();
                } catch (Exception e) {
                    LogWrapper.e("Failed to delete all connections.", e);
                }
            }
        }.start();
    }

    /**
     * Return the names of the discovered connections that are marked as
     * outdated.
     */
    public synchronized List<String> getUnsupportedConnections() {
        // Yields one name per outdated entry, not per host.
        List<String> names = new ArrayList<>();
        Iterator itr = discoveredConnections.iterator();
        while (itr.hasNext()) {
            SessionInfo i = (SessionInfo) itr.next();
            if (i.outdated()) {
                names.add(i.name());
            }
        }
        return names;
    }

    // Returns the host id of the first discovered connection with the jid; ambiguous when several entries share it.
    public synchronized String findHID(String jid) {
        String s = null;
        if (jid != null) {
            // Unlike findJID(), non-preferred entries are searched too.
            Iterator<SessionInfo> itr = discoveredConnections.iterator();
            while (itr.hasNext()) {
                SessionInfo i = itr.next();
                if (i.fullJID().equals(jid)) {
                    s = i.hostId();
                    break;
                }
            }
        }
        return s;
    }

    /**
     * Keeps the reference only, so changes made to the object before the thread runs are what gets
     * saved.
     */
    private class SessionSaver extends Thread {
        final SessionInfo info;
        public SessionSaver(SessionInfo info) {
            super("ConnectionSaveWorker");
            this.info = info;
        }

        @Override
        public void run() {
            try {
                dbManager.save(info);
            } catch (Exception e) {
                LogWrapper.e("Failed to save " + info.name(), e);
            }
        }
    }

    private class SessionRemover extends Thread {
        final SessionInfo info;
        public SessionRemover(SessionInfo info) {
            super("ConnectionRemoveWorker");
            this.info = info;
        }

        @Override
        public void run() {
            try {
                dbManager.delete(info);
            } catch (Exception e) {
                LogWrapper.e("Failed to delete " + info.name(), e);
            }
        }
    }
}
