package com.welletro.pocketcloudfree.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welletro.pocketcloudfree.Connection;
import com.welletro.pocketcloudfree.DatabaseManager;
import com.welletro.pocketcloudfree.connectionlist.SortedConnectionTable;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * Base for daos sharing one SQLite database. openAndValidate creates the shared key-value and
 * version tables on first use and runs the subclass's schema upgrade. Key-value entries are
 * namespaced by module name.
 */
public abstract class DatabaseValidatingDao
{
    // =========================
    // General Dao Information
    // =========================
    public static final String TABLE_KEYVALUE_PAIRS = "key_value_pairs";
    /**
     * sqlite_master lists every table, so zero rows from this query means the table does not exist
     * yet.
     */
    public static final String CHECK_KEYVALUE_TABLE_EXISTS = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLE_KEYVALUE_PAIRS + "'";
    public static final String CREATE_KEYVALUE_TABLE = "CREATE TABLE " + TABLE_KEYVALUE_PAIRS + " (id integer primary key autoincrement, key_name text, key_value text)";
    
    public static final String TABLE_MODULE_VERSIONS = "module_versions";
    public static final String CHECK_VERSION_TABLE_EXISTS = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLE_MODULE_VERSIONS + "'";
    public static final String CREATE_VERSION_TABLE = "CREATE TABLE " + TABLE_MODULE_VERSIONS + " (id integer primary key autoincrement, module_name text, module_version integer)";
    
    /**
     * These flags cache results per instance, so the checks hit the database only until they
     * succeed once.
     */
    private boolean keyValueTableValidated = false;
    private boolean versionTableValidated = false;
    private boolean schemaValidated = false;
    
    /**
     * For each Dao, tell us what this is so that key-values are properly scoped
     * and not conflicting with other daos.
     */
    public abstract String getModuleName();

    /**
     * Get the DatabaseManager object to be used for this application.
     */
    public abstract DatabaseManager getDatabaseManager();

    /**
     * Return the latest schema version.
     */
    public abstract int getSchemaVersion();

    /**
     * Dao's must provide a mechanism to update the schema from the current version to the next version for this
     * application.
     * 
     * @param db
     */
    public abstract void updateSchema(SQLiteDatabase db, int currentSchemaVersion);

    /**
     * Closes any resources used during transactions with the database used by this dao.
     */
    public void close()
    {
        // no-op
    }

    /**
     * Closes the database.
     */
    public void closeOnFinish()
    {
        getDatabaseManager().getDB().close();
    }

    /**
     * Retrieve a value from the key_value_pairs table.
     * 
     * @param key
     */
    public String getKeyValue(String key)
    {
        String val = null;
        // Null means no usable database. The method then returns null, the same value as a missing
        // key.
        SQLiteDatabase db = openAndValidate();
        if(db == null)
        {
            LogWrapper.e("Get key value failed, returning 'null' for key : " + key);
        }
        else
        {
            // Keys are stored as module name, underscore, key. For example, "host" in module
            // "emailtoconnection" becomes "emailtoconnection_host".
            String[] whereArgs = new String[]{getModuleName() + "_" + key};
            Cursor c = db.query(TABLE_KEYVALUE_PAIRS, null, "key_name=?", whereArgs, null, null, null);
            if (c.moveToFirst())
            {
                // Index 2 is key_value, given the column order id, key_name, key_value. Only the
                // first matching row is read.
                val = c.getString(2);
            }
            c.close();
            // close() does nothing here unless a subclass overrides it.
            close();
        }
        return val;
    }

    /**
     * Store a key/value pair in the key_value_pairs table.
     * 
     * @param key
     * @param value
     */
    public void setKeyValue(String key, String value)
    {
        SQLiteDatabase db = openAndValidate();
        if(db == null)
        {
            LogWrapper.e("Set key value failed, '" + key + "' will not be set to '" + value + "'.");
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put("key_name", getModuleName() + "_" + key);
            // A null value is kept as SQL NULL. getKeyValue then returns null, which is
            // indistinguishable from an absent key.
            if (value == null)
            {
                values.putNull("key_value");
            }
            else
            {
                values.put("key_value", value);
            }
            String[] whereArgs = new String[]{getModuleName() + "_" + key};
            // Update when a row exists, otherwise insert. The table has no unique constraint, so
            // this lookup is what keeps one row per prefixed key.
            Cursor c = db.query(TABLE_KEYVALUE_PAIRS, null, "key_name=?", whereArgs, null, null, null);
            if (c.moveToFirst())
            {
                db.update(TABLE_KEYVALUE_PAIRS, values, "key_name=?", whereArgs);
            }
            else
            {
                // insert returns -1 on failure. The error is logged, not thrown.
                if(db.insert(TABLE_KEYVALUE_PAIRS, null, values) == -1)
                {
                    LogWrapper.e("Failed to insert values '" + values.toString() + "' into " + TABLE_KEYVALUE_PAIRS + " table.");
                }                
            }
            c.close();
            close();
        }
    }

    /**
     * Open the database, and validate that the key-value-store table exists within the db. If the table has not been
     * created, this will create the table and update the key value table version table to reflect that the table was
     * added.
     * 
     * If this method returns null, then there is no database connection that you can use.
     */
    public synchronized SQLiteDatabase openAndValidate()
    {
        SQLiteDatabase db = null;
        DatabaseManager mgr = getDatabaseManager();
        // After the first full validation, the database is returned with no further checks.
        if (schemaValidated)
        {
            db = mgr.getDB();
        }
        else
        {
            // Nothing is marked validated on this path, so the next call tries again.
            if(mgr.getDB() == null || !mgr.getDB().isOpen())
            {
                LogWrapper.e("Failed to open and validate database! Returning null instance.");
            }
            else 
            {
                // check if the version table exists
                if (!versionTableValidated)
                {
                    // The version table is checked first because the version lookup below reads
                    // it.
                    Cursor d = mgr.getDB().rawQuery(CHECK_VERSION_TABLE_EXISTS, null);
                    if (d.getCount() == 0)
                    {
                        try
                        {
                            mgr.getDB().execSQL(CREATE_VERSION_TABLE);
                            versionTableValidated = true;
                        }
                        catch (Exception e)
                        {
                            LogWrapper.e("Failed to create version table with error: " + e.getMessage());
                            LogWrapper.exception(e);
                            // Left false so a later call retries creation.
                            versionTableValidated = false;
                        }
                    }
                    else
                    {
                        versionTableValidated = true;
                    }
                    d.close();
                }
    
                // check if the key value table exists
                if (!keyValueTableValidated)
                {
                    Cursor d = mgr.getDB().rawQuery(CHECK_KEYVALUE_TABLE_EXISTS, null);
                    if (d.getCount() == 0)
                    {
                        try
                        {
                            mgr.getDB().execSQL(CREATE_KEYVALUE_TABLE);
                            keyValueTableValidated = true;
                        }
                        catch (Exception e)
                        {
                            LogWrapper.e("Failed to create key_value_pair table with error: " + e.getMessage());
                            LogWrapper.exception(e);
                            keyValueTableValidated = false;
                        }
                    }
                    else
                    {
                        keyValueTableValidated = true;
                    }
                    d.close();
                }
    
                // check if we need to update the db schema based on the current version of the schema.
                int currentVersion = 0;
                ContentValues values = new ContentValues();
                String[] whereArgs = new String[]{getModuleName()};
                // A missing row for this module leaves currentVersion at 0, meaning never set up.
                // getSchemaVersion must be at least 1 for updateSchema to run.
                Cursor c = mgr.getDB().query(TABLE_MODULE_VERSIONS, null, "module_name=?", whereArgs, null, null, null);
                if (c.moveToFirst())
                {
                    // Index 2 is module_version in CREATE_VERSION_TABLE's column order.
                    currentVersion = c.getInt(2);
                }
                c.close();
                // updateSchema is called once with the stored version and must reach
                // getSchemaVersion in that one call. For example, stored 1 and latest 3 means a
                // single call with 1, after which the row is set to 3.
                if (currentVersion < getSchemaVersion())
                {
                    // need to update the schema to a newer version.
                    updateSchema(mgr.getDB(), currentVersion);
    
                    values.put("module_version", getSchemaVersion());
                    // Version 0 means no row exists yet, so one is inserted. Otherwise the
                    // existing row is updated.
                    if (currentVersion == 0)
                    {
                        values.put("module_name", getModuleName());
                        mgr.getDB().insert(TABLE_MODULE_VERSIONS, null, values);
                    }
                    else
                    {
                        mgr.getDB().update(TABLE_MODULE_VERSIONS, values, "module_name=?", whereArgs);
                    }
                }
                // This is set once the key-value table exists, whether or not an upgrade ran, so
                // the checks above stop after the first success per instance.
                schemaValidated = keyValueTableValidated;
                db = mgr.getDB();
            }
        }
        return db;
    }
    
    /**
     * Gets the new sort id for a new connection to be added.
     * 
     * @param context
     */
    protected int getNewSortId(Context context, boolean isAutomatic)
    {
        LogWrapper.i("Getting sorted id for " + (isAutomatic ? "automatic" : "manual") + " connection");
        // Sort ids start at 0, so the next slot equals the count before it. With 3 automatic and 2
        // manual connections, a new automatic one gets 3 and a new manual one gets 5.
        int sortId = 0;
        if(AppUtils.isPocketCloudProduct())
        {
            // PocketCloud builds count only automatic connections. Other builds also count the
            // local device.
            sortId = ConnectionManager.getAutomaticConnections(context).size();
        }else
        {
            // includes the local computer
            sortId = ConnectionManager.getAutomaticConnectionsWithLocalDevice(context,null).size();
        }
        
        // manual connections are placed after the automatic ones
        if(!isAutomatic)
        {
            sortId = sortId + ConnectionManager.getManualConnections(context).size();
        }
        return sortId;
    }
    
    /**
     * Finds the sortId for the identified connection, or if nothing is found, returns the defaulted value
     * @param context
     * @param connection
     * @param defaultValue
     */
    public static int findSortId(Context context, Connection connection, int defaultValue)
    {
        String where = "connection_id=? AND type=? AND is_automatic=?";
        // is_automatic is matched as the text "1" or "0".
        String[] args = {String.valueOf(connection.getId()), connection.getType(), connection.isAutomatic() ? "1" : "0"};
        try
        {
            // Any exception here, including from a null database, falls through to the default.
            DatabaseManager mgr = DatabaseManager.getInstance();
            Cursor c = mgr.getDB().query("sorted_connections", null, where, args, null, null, null);
            if(c.moveToFirst())
            {
                int sortId = c.getInt(SortedConnectionTable.Columns.SORTED_ID.index);
                c.close();
                return sortId;
            }else
            {
                c.close();
            }
        }catch(Exception e)
        {
            LogWrapper.e("Failed to find sort id for connection: " + connection.toString());
        }
        // Reached both when no row matches and when the lookup fails.
        LogWrapper.w("No sort id found for phone, returning defaultvalue of : " + defaultValue);
        return defaultValue;
    }
}
