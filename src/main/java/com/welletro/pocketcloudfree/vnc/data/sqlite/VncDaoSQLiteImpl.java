/*
 * Stores manually entered VNC connections in the SQLite table vnc_connections and mirrors each one
 * into sorted_connections, where its display order is kept. A saved or deleted connection touches
 * both tables, matched on connection id, type "vnc" and is_automatic 0. Passwords are encrypted
 * with Crypto on write and decrypted on read. When an existing table is brought to schema version
 * 3, updateSchema also encrypts passwords that were stored before that version. Automatic
 * connections are never written here.
 */
package com.welletro.pocketcloudfree.vnc.data.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.welletro.pocketcloudfree.DatabaseManager;
import com.welletro.pocketcloudfree.connectionlist.SortedConnectionTable;
import com.welletro.pocketcloudfree.helper.DatabaseValidatingDao;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.secure.Crypto;
import com.welletro.pocketcloudfree.vnc.VncConnection;
import com.welletro.pocketcloudfree.vnc.VncTable;
import com.welletro.pocketcloudfree.vnc.data.VncDao;

import java.util.ArrayList;
import java.util.List;

public class VncDaoSQLiteImpl extends DatabaseValidatingDao implements VncDao {

    /**
     * Source of the database context and of the handle that createFromRow uses for its sort-order
     * lookup.
     */
    private DatabaseManager dbManager;

    /**
     * Uses the shared DatabaseManager instance; any exception from getInstance propagates to the
     * caller.
     */
    public VncDaoSQLiteImpl() throws Exception {
        dbManager = DatabaseManager.getInstance();
    }

    public VncDaoSQLiteImpl(DatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    @Override
    public DatabaseManager getDatabaseManager() {
        return dbManager;
    }

    @Override
    public String getModuleName() {
        return "vnc";
    }

    @Override
    public int getSchemaVersion() {
        return 3;
    }

    @Override
    public void updateSchema(SQLiteDatabase db, int currentSchemaVersion) {
        // The cases fall through on purpose, so each upgrade step from the current version onward
        // runs in order. For example, version 0 creates the table and then adds all later columns,
        // version 1 runs only the two ALTERs and the version-2 step, and version 2 runs only the
        // last step.
        switch (currentSchemaVersion) {
            case 0: // create database
                db.execSQL("CREATE TABLE vnc_connections (" +
                        "id integer primary key autoincrement, " +
                        "host text, " +
                        "port text, " +
                        "username text, " +
                        "password text);");
            case 1: // add creation date and nickname columns
                db.execSQL("ALTER TABLE vnc_connections ADD creationDate long");
                db.execSQL("ALTER TABLE vnc_connections ADD nickname text");
            case 2: // add operating system column
                db.execSQL("ALTER TABLE vnc_connections ADD os integer default (0)");
                // Existing rows are encrypted only here, once, while upgrading to version 3; rows
                // saved afterwards are encrypted by save.
                obfuscatePasswordFields(db, "vnc_connections");
            default:
                break;
        }
    }

    @Override
    public void deleteAll() {
        try {
            SQLiteDatabase db = openAndValidate();
            if ( db == null ) {
                LogWrapper.e("Failed to delete all manual VNC connections, no database.");
            }
            else {
                db.delete("vnc_connections", null, null);

                // Only manual VNC entries leave the sort table; automatic entries and other
                // connection types keep their order rows.
                String[] whereArgs = {"vnc", "0"};
                db.delete("sorted_connections", "type=? AND is_automatic=?", whereArgs);
            }
        }
        catch (Exception e) {
            LogWrapper.e("Failed to delete all manual vnc connections.");
        }
    }

    @Override
    public void save(VncConnection connection) {
        // Returns before the database is opened, so close in the finally block is not reached for
        // automatic connections.
        if ( connection.isAutomatic() ) {
            // auto connections are not stored in our database, skip
            return;
        }
        try {
            SQLiteDatabase db = openAndValidate();
            if ( db == null ) {
                LogWrapper.e("Failed to save VNC connection, no active db.");
                return;
            }


            ContentValues values = new ContentValues();
            values.put("host", connection.getHost());
            values.put("port", connection.getPort());
            values.put("username", connection.getUsername());
            // If encryption fails, no password value is put: an update keeps the stored password,
            // and an insert leaves the column null.
            try {
                values.put("password", Crypto.encrypt(connection.getPassword()));
            }
            catch ( Exception e ) {
                LogWrapper.exception(e);
            }
            values.put("nickname", connection.getName());
            values.put("os", connection.getOs());
            // An id of -1, as set by newImpl, marks an unsaved connection; any other id updates
            // that row and writes back its existing creation date.
            if ( connection.getId() != -1 ) {
                String[] whereArgs = {String.valueOf(connection.getId())};
                values.put("creationDate", connection.getCreationDate());
                db.update("vnc_connections", values, "id=?", whereArgs);
            }
            else {
                values.put("creationDate", System.currentTimeMillis());
                // The generated row id is copied onto the connection at once, so a later save of
                // the same object takes the update branch.
                long newId = db.insert("vnc_connections", null, values);
                connection.setId(newId);

                // A new sort position is computed and stored only on first insert; updates never
                // change the connection's place in the sorted list.
                int newSortId = getNewSortId(dbManager.getContext(), connection.isAutomatic());
                connection.setSortId(newSortId);

                // insert the new connection into the sorted connections table
                ContentValues sortedConnectionValues = new ContentValues();
                sortedConnectionValues.put(SortedConnectionTable.Columns.CONNECTION_ID.name, newId);
                sortedConnectionValues.put(SortedConnectionTable.Columns.IS_AUTOMATIC.name, 0);
                sortedConnectionValues.put(SortedConnectionTable.Columns.TYPE.name, "vnc");
                sortedConnectionValues.put(SortedConnectionTable.Columns.SORTED_ID.name, connection.getSortId());
                db.insert("sorted_connections", null, sortedConnectionValues);
            }


        }
        finally {
            // Runs after either branch and after the early return for a missing database.
            close();
        }
    }

    @Override
    public List<VncConnection> getAll() {
        SQLiteDatabase db = openAndValidate();

        List<VncConnection> connections = new ArrayList<VncConnection>();
        if ( db == null ) {
            LogWrapper.e("No database, returning empty list of manual vnc connections.");
        }
        else {
            SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
            rawquery.setTables("vnc_connections");
            // With no columns, filter or order, this selects every column in table order, which
            // the fixed column indices in createFromRow depend on.
            String query = rawquery.buildQuery(null, null, null, null, null, null, null);

            try {
                Cursor c = db.rawQuery(query, null);
                if (c.moveToFirst()) {
                    do {
                        connections.add(createFromRow(c));
                    } while (c.moveToNext());
                }
                c.close();
            }
            catch (Exception e) {
                // If a row fails, the connections already read are still returned.
                LogWrapper.e("Failed to get all manual vnc connections from the database.", e);
            }
        }

        return connections;
    }

    @Override
    public VncConnection getById(String id) {
        SQLiteDatabase db = openAndValidate();

        VncConnection result = null;
        if ( db == null ) {
            LogWrapper.e("No database, returning null manual vnc connection by id.");
        }
        else {
            SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
            rawquery.setTables("vnc_connections");
            rawquery.appendWhere("vnc_connections.id=?");
            String query = rawquery.buildQuery(null, null, null, null, null, null, null);

            try {
                // The id is passed as a bound argument for the appended "?" rather than put into
                // the SQL text.
                Cursor c = db.rawQuery(query, new String[]{id});
                // Since id is the primary key, at most one row matches; null is returned when none
                // does or the database is missing.
                if (c.moveToFirst()) {
                    do {
                        result = createFromRow(c);
                    } while (c.moveToNext());
                }
                c.close();
            }
            catch (Exception e) {
                LogWrapper.e("Failed to get manual vnc connection by id.", e);
            }
        }

        return result;
    }

    @Override
    public void delete(VncConnection connection) {
        try {
            SQLiteDatabase db = openAndValidate();
            if ( db == null ) {
                LogWrapper.e("No database. unable to delete manual vnc connection.");
            }
            else {
                String[] whereArgs = {String.valueOf(connection.getId())};
                // The connection row and its manual VNC sort row are removed one after the other;
                // any failure is only logged.
                db.delete("vnc_connections", "id=?", whereArgs);
                String[] whereArgs2 = { String.valueOf(connection.getId()), "vnc", "0" };
                db.delete("sorted_connections",
                        "connection_id=? AND type=? AND is_automatic=?", whereArgs2);
            }
        }
        catch (Exception e) {
            LogWrapper.e("Failed to delete vnc connection.", e);
        }
    }

    @Deprecated
    private String[] getColumns() {
        String[] columns = {
                "id",
                "host",
                "port",
                "username",
                "password",
                "creationDate",
                "nickname",
                "os"
        };
        return columns;
    }

    /**
     * Reads columns by the fixed positions in VncTable, so those indices must match the table's
     * column order from the schema steps above.
     */
    public VncConnectionSQLiteImpl createFromRow(Cursor c) {
        VncConnectionSQLiteImpl connection = new VncConnectionSQLiteImpl();
        connection.setId(c.getLong(VncTable.Columns.ID.index));
        connection.setHost(c.getString(VncTable.Columns.Host.index));
        connection.setPort(c.getString(VncTable.Columns.Port.index));
        connection.setUsername(c.getString(VncTable.Columns.Username.index));
        try {
            // A stored value that cannot be decrypted gives a null password instead of failing the
            // whole row.
            connection.setPassword(Crypto.decrypt(c.getString(VncTable.Columns.Password.index)));
        }
        catch ( Exception e ) {
            LogWrapper.e("Failed to decrypt password, setting to null.");
            connection.setPassword(null);
            LogWrapper.exception(e);
        }
        connection.setCreationDate(c.getLong(VncTable.Columns.CreationDate.index));
        connection.setName(c.getString(VncTable.Columns.Name.index));
        connection.setOs(c.getInt(VncTable.Columns.OperatingSystem.index));

        // get the sorted id from the sorted connection table
        String[] whereArgs = { String.valueOf(connection.getId()), "vnc", "0" };
        try {
            // Looks up the sort position through the manager's database handle, not the one the
            // cursor came from; with no matching row the connection keeps its default sort id.
            Cursor resources = dbManager.getDB().query("sorted_connections", null,
                    "connection_id=? AND type=? AND is_automatic=?", whereArgs, null, null, null);
            if ( resources.moveToFirst() ) {
                connection.setSortId(resources.getInt(SortedConnectionTable.Columns.SORTED_ID.index));
            }
            resources.close();
        }
        catch (SQLiteException sqle) {
            // An error whose message names sorted_connections is taken as that table not being
            // ready during migration, so it is logged as information and the connection is
            // returned without a sort id.
            if ( sqle.getMessage() != null && sqle.getMessage().contains("sorted_connections") )
                LogWrapper.i("Database migrating connections.");
            else
                LogWrapper.e("Unhandled exception while querying auto rdp connection.", sqle);
        }

        return connection;
    }

    @Override
    public VncConnection newImpl() {
        VncConnection connection = new VncConnectionSQLiteImpl();
        // Setting the id to -1 makes save insert this connection as a new row.
        connection.setId(-1);
        return connection;
    }

    private void obfuscatePasswordFields(SQLiteDatabase db, String table) {
        // Runs on the handle passed in from updateSchema, so every existing row is rewritten
        // within that upgrade.
        Cursor c = db.query(table, getColumns(), null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                ContentValues connectionValues = new ContentValues();
                try {
                    // column 4 is the password in getColumns()
                    connectionValues.put("password", Crypto.encrypt(c.getString(4)));
                } catch (Exception e) {
                    LogWrapper.e("Failed to encrypt password, setting to null value.");
                    // A row that cannot be encrypted has its password cleared to null, so no
                    // plaintext stays after the upgrade.
                    connectionValues.putNull("password");
                    LogWrapper.exception(e);
                }
                String[] whereArgs = {String.valueOf(c.getLong(0))};
                db.update(table, connectionValues, "id=?", whereArgs);
            } while (c.moveToNext());
        }
        c.close();
    }
}
