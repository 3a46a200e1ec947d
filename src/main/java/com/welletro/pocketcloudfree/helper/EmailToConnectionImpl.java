package com.welletro.pocketcloudfree.helper;

import android.database.sqlite.SQLiteDatabase;

import com.welletro.pocketcloudfree.DatabaseManager;

public class EmailToConnectionImpl extends DatabaseValidatingDao
{
    
    private static final String EMAIL_TO_CONNECTIONS_TABLE = "email_to_connections";
    private DatabaseManager dbManager;
    
    /**
     * The constructor. You don't pass in a database manager, so this will handle assigning it for you.
     * 
     * @throws Exception
     */
    public EmailToConnectionImpl() throws Exception
    {
        this.dbManager = DatabaseManager.getInstance();
    }
    
    /**
     * The constructor. You pass in the parent database manager object so this class has access to the currently opened
     * database.
     * 
     * @param manager
     */
    public EmailToConnectionImpl(DatabaseManager manager)
    {
        this.dbManager = manager;
    }
    
    @Override
    public DatabaseManager getDatabaseManager()
    {
        return dbManager;
    }
    
    @Override
    public String getModuleName()
    {
        // This prefixes every key-value key and names this dao's row in module_versions. Changing
        // it orphans the stored keys and the version row.
        return "emailtoconnection";
    }
    
    @Override
    public int getSchemaVersion()
    {
        // Raising this needs a matching case in updateSchema.
        return 1;
    }
    
    @Override
    public void updateSchema(SQLiteDatabase db, int currentSchemaVersion)
    {
        // There is no break, so a case added below case 0 would also run when upgrading from 0.
        // Each step then applies in order.
        switch (currentSchemaVersion)
        {
            // upgrade to version 1.
            case 0:
                db.execSQL("CREATE TABLE " + EMAIL_TO_CONNECTIONS_TABLE + " (id integer primary key autoincrement, "
                        + "email text, "
                        + "connectionid integer,"
                        + "type integer)");
        }
    }

    public void deleteAll()
    {
        try
        {
            SQLiteDatabase db = openAndValidate();
            if(db == null)
            {
                LogWrapper.e("Failed to delete all connections associated with email.");
            }
            else
            {
                // A null where clause deletes every row.
                db.delete(EMAIL_TO_CONNECTIONS_TABLE, null, null);
            }
        }
        finally
        {
            // This runs even when the database is null or delete throws. close() is a no-op unless
            // overridden.
            close();
        }
    }
}
