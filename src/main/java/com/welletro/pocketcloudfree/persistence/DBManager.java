/*
 * Keeps the app's connection records in one SQLite table, "connections", behind a process-wide
 * singleton. initialize or getInstance builds a DBManager whose constructor opens the database
 * through DatabaseHelper, which creates or migrates the table. The instance is cached only if the
 * database ended up open. Each session is stored as its JSON text in the data column. Its
 * automatic, type and host_id values are copied into their own columns so rows can be matched and
 * filtered. Reads parse that JSON back into SessionInfo objects, and methods check that db is open
 * before using it.
 */
package com.welletro.pocketcloudfree.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.persistence.tables.ConnectionsTable;
import com.welletro.pocketcloudfree.persistence.util.DBUtils;
import com.welletro.pocketcloudfree.persistence.util.MigrationUtil;
import com.welletro.pocketcloudfree.secure.Crypto;
import com.welletro.pocketcloudfree.settings.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DBManager {

    /**
     * Left null whenever opening failed, so the next initialize or getInstance call tries again.
     */
    private static DBManager INSTANCE = null;

    public static String DATABASE_NAME = "wyse.db";

    /**
     * Passed to SQLiteOpenHelper; a database found at a lower version triggers onUpgrade.
     */
    public static int SCHEMA_VERSION = 10;

    private DatabaseHelper dbHelper;

    private SQLiteDatabase db;

    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * connectionRetreiver reads the data column by ConnectionsTable's columnIndex, which has
         * to agree with the column order declared here.
         */
        final String CREATE_CONNECTION_TBL = "create table connections (id integer primary key autoincrement, automatic integer, type integer, host_id text, data text)";

        final Context context;

        public DatabaseHelper(final Context context) {
            super(context, DATABASE_NAME, null, SCHEMA_VERSION);
            this.context = context;
        }

        /**
         * Runs only when no database exists yet; it sets the version and turns on the rating
         * request, as the upgrade path also does.
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            LogWrapper.i("Creating tables for the first time!");
            LogWrapper.i("(DBManager) creating tables for first time.");
            DBUtils.create(db, CREATE_CONNECTION_TBL, null);
            db.setVersion(SCHEMA_VERSION);
            Settings.getInstance(context).enableRatingRequest();
        }

        /**
         * Every old version from 0 through 10 takes the same path: create the table, migrate
         * everything with MigrationUtil, then set the new version. Any other version is only
         * logged and leaves the schema unchanged.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int currentVersion,
                final int newVersion) {
            LogWrapper.i("(DBManager) updating tables.");
            switch (currentVersion) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    DBUtils.create(db, CREATE_CONNECTION_TBL, null);
                    LogWrapper.d("Upgraded database from " + currentVersion
                            + " to " + newVersion);
                    LogWrapper.d("Migrating database.");
                    MigrationUtil.migrateAll(db, context);
                    LogWrapper.d("Done migrating database.");
                    LogWrapper.d("Set database version to " + newVersion);
                    db.setVersion(newVersion);
                    Settings.getInstance(context).enableRatingRequest();
                    break;
                default:
                    LogWrapper.e("Unknown version for upgrade: "
                            + currentVersion);
                    break;
            }
        }
    }

    /**
     * Open failures are logged and swallowed here, so callers inspect db to decide whether this
     * instance is usable.
     */
    private DBManager(final Context context) {
        dbHelper = new DatabaseHelper(context);
        try {
            open();
        } catch (final Exception ex) {
            LogWrapper.e("Failed to open the database.", ex);
            INSTANCE = null;
        }
    }

    /**
     * Settings is set up first because the helper's create and upgrade callbacks call into
     * Settings, and they may run while the constructor opens the database.
     */
    public static synchronized void initialize(final Context context) {
        if (INSTANCE == null) {
            Settings.initialize(context);
            final DBManager manager = new DBManager(context);
            // A manager that failed to open is dropped and INSTANCE stays null, yet the Crypto and
            // Settings calls below still run.
            if (manager.db != null && manager.db.isOpen()) {
                INSTANCE = manager;
            }
            Crypto.getObfuscatorInstance(context);
            Settings.getInstance(context).opheliaEnvCheckingStart(context);
        } else {
            LogWrapper.w("Database already initialized!");
        }
    }

    /**
     * Closes the helper and the database and clears the singleton, so a later getInstance builds
     * and opens a new manager; Settings is shut down first.
     */
    public synchronized void shutdown() {
        Settings.shutdown();
        LogWrapper.d("(shutdown) dbmanager");
        if (dbHelper != null) {
            LogWrapper.v("Closing database helper.");
            dbHelper.close();
            dbHelper = null;
        }
        if (db != null) {
            LogWrapper.i("Closing database.");
            db.close();
            db = null;
        }
        INSTANCE = null;
    }

    /**
     * Unlike initialize, this returns the new manager even when its database did not open, without
     * caching it; that manager's methods then find db null or closed and skip their work.
     */
    public static synchronized DBManager getInstance(final Context context) {
        if (INSTANCE == null) {
            LogWrapper.w("Database never initialized.");
            final DBManager manager = new DBManager(context);
            if (manager.db != null && manager.db.isOpen()) {
                INSTANCE = manager;
            }
            return manager;
        }
        return INSTANCE;
    }

    /**
     * Tries up to five times, sleeping 500 ms after each attempt that yields a closed database, so
     * a failing open can block for about 2.5 s. An SQLiteException from getWritableDatabase is not
     * caught and ends the loop at once. An already open db returns immediately.
     */
    public synchronized void open() throws SQLiteException,
            InterruptedException {
        int tries = 5;
        while ((db == null || !db.isOpen()) && tries > 0) {

            db = dbHelper.getWritableDatabase();

            if (!db.isOpen()) {
                LogWrapper.w("Open error, tries remaining = " + tries);
                Thread.sleep(500);
                tries--;
            } else {
                LogWrapper.i("The database is open.");
                if (db.isReadOnly()) {
                    LogWrapper.w("Database is read only!");
                }
                return;
            }

        }
        LogWrapper.w("Giving up on opening database.");
    }

    /**
     * Returns db in whatever state it is in; the checks only log, so callers may get null or a
     * closed or read-only database. Read-only is tested before open, so a closed read-only
     * database logs only the read-only warning.
     */
    public synchronized SQLiteDatabase getDB() {
        if (db == null) {
            LogWrapper.e("Database is null, did you forget to open it?");
        } else if (db.isReadOnly()) {
            LogWrapper.w("Database is read only!");
        } else if (!db.isOpen()) {
            LogWrapper.e("The database is not open!");
        }
        return db;
    }

    /**
     * Passes whatever getDB returns; the static overload handles a null or closed database.
     */
    public synchronized void save(final SessionInfo connection) {
        save(getDB(), connection);
    }

    /**
     * Upserts one session: rows with the same automatic flag, protocol and host id are updated,
     * and otherwise a new row is inserted. Example: an automatic session with protocol 2 and host
     * id h1 matches automatic='1', type='2', host_id='h1'. Being static, it locks on the class,
     * not on a manager instance.
     */
    public synchronized static void save(SQLiteDatabase db,
            final SessionInfo connection) {
        LogWrapper.v("[persisting] " + connection.toStringMin());

        final String where = ConnectionsTable.Columns.AUTOMATIC.name() + "=? AND "
                + ConnectionsTable.Columns.TYPE.name() + "=? AND "
                + ConnectionsTable.Columns.HOST_ID.name() + "=?";
        final String hid = connection.hostId();
        final String auto = connection.automatic() ? "1" : "0";
        final String type = String.valueOf(connection.protocol());
        final String[] args = { auto, type, hid };

        final ContentValues cv = new ContentValues();
        cv.put(ConnectionsTable.Columns.DATA.name(), connection.toString());
        // The boolean is stored as 1 or 0, which is what the "1" and "0" where arguments compare
        // against.
        cv.put(ConnectionsTable.Columns.AUTOMATIC.name(), connection.automatic());
        cv.put(ConnectionsTable.Columns.TYPE.name(), connection.protocol());
        cv.put(ConnectionsTable.Columns.HOST_ID.name(), connection.hostId());

        if (db != null && db.isOpen()) {
            final Cursor c = db.query("connections", null,
                    where, args, null, null, null);
            // The query only tests existence; the update then rewrites every row matching the same
            // three values.
            if (c.moveToFirst()) {
                if (db.update("connections", cv, where, args) == 0) {
                    LogWrapper.w("Connection data was not updated!");
                }
            } else {
                if (db.insert("connections", null, cv) < 0) {
                    LogWrapper.e("Failed to add new connection!");
                    LogWrapper.e(connection.toString());
                }
            }
            c.close();
        } else {
            LogWrapper.e("Can't persist session, database not open!");
        }
    }

    /**
     * Appends a comma after each value, so {"h1","2","0"} gives "h1,2,0,", while null gives an
     * empty string; used only in a delete log message.
     */
    private String printArray(final String[] args) {
        String s;

        if (args == null) {
            s = "";
        } else {
            final StringBuilder b = new StringBuilder();
            for (final String s1 : args) {
                b.append(s1).append(",");
            }
            s = b.toString();
        }

        return s;
    }

    /**
     * The argument order must follow the placeholders in where, which here starts with host_id,
     * unlike save. Nothing happens when the database is not open, and zero or several deleted rows
     * are only logged.
     */
    public synchronized void delete(final SessionInfo connection) {
        final String where = ConnectionsTable.Columns.HOST_ID.name() + "=? AND "
                + ConnectionsTable.Columns.TYPE.name() + "=? AND "
                + ConnectionsTable.Columns.AUTOMATIC.name() + "=?";
        final String hid = connection.hostId();
        final String auto = connection.automatic() ? "1" : "0";
        final String type = String.valueOf(connection.protocol());
        final String[] args = { hid, type, auto };

        if (db != null && db.isOpen()) {
            final int count = db.delete("connections", where, args);

            if (count > 1) {
                LogWrapper.e("More than one row was deleted!");
            } else if (count == 0) {
                LogWrapper.w("No connection matched id " + printArray(args));
            } else if (count != 1) {
                LogWrapper.e("Unable to delete " + connection.toStringMin());
            }
        }
    }

    /**
     * Unfiltered, so both discovered and manual connections come back, sorted.
     */
    public List<SessionInfo> getAllConnections() {
        return connectionRetreiver(null, null);
    }

    /**
     * Discovered sessions are rows saved with automatic set to 1; manual ones have 0.
     */
    public ArrayList<SessionInfo> getDiscoveredConnections() {
        final String[] args = { "1" };
        final String selection = "automatic=?";
        return connectionRetreiver(selection, args);
    }

    public ArrayList<SessionInfo> getManualConnections() {
        final String[] args = { "0" };
        final String selection = "automatic=?";
        return connectionRetreiver(selection, args);
    }

    /**
     * Parses each row's data column into a SessionInfo. An exception on any row stops the read but
     * keeps the sessions already parsed, and that partial list is still sorted by SessionInfo's
     * natural order. A database that is not open yields an empty list, never null.
     */
    private synchronized ArrayList<SessionInfo> connectionRetreiver(
            final String selection, final String[] args) {
        final ArrayList<SessionInfo> connections = new ArrayList<SessionInfo>();
        Cursor c = null;

        if (db != null && db.isOpen()) {
            try {
                c = db.query("connections", null, selection,
                        args, null, null, null);
                if (c.moveToFirst()) {
                    do {
                        final String json = c
                                .getString(ConnectionsTable.Columns.DATA.columnIndex);
                                final SessionInfo session = new SessionInfo(json);
                        LogWrapper.i("[retreived] " + session.toStringMin());
                        connections.add(session);
                    } while (c.moveToNext());
                }
            } catch (final Exception ex) {
                LogWrapper.e("Failed to fetch connections.", ex);
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // sort the list
            Collections.sort(connections);
        } else {
            LogWrapper.e("connectionRetreiver db null or not open.");
        }
        return connections;
    }

    /**
     * Removes only rows with automatic=1, leaving manual connections; failures are logged and not
     * rethrown.
     */
    public synchronized void deleteDiscoveredConnections() {
        if (db != null && db.isOpen()) {
            final String where = "automatic=?";
            final String[] args = { "1" };
            try {
                db.delete("connections", where, args);
            } catch (final Exception ex) {
                LogWrapper.e("Failed to delete discovered connections!");
            }
        } else {
            LogWrapper.e("deleteDiscoveredConnections db null or not open.");
        }
    }

    /**
     * A null where clause matches every row, which empties the table.
     */
    public synchronized void deleteAllConnections() {
        if (db != null && db.isOpen()) {
            try {
                db.delete("connections", null, null);
            } catch (final Exception ex) {
                LogWrapper.e("Failed to delete all connections!", ex);
            }
        } else {
            LogWrapper.e("deleteAllConnections db null or not open.");
        }
    }

}
