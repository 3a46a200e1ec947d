/*
 * Stores View connections in the view_connections SQLite table. Each connection also gets a row in
 * sorted_connections, keyed by connection id, type "view" and is_automatic 0, which holds its sort
 * id. Every operation first calls the base class's openAndValidate, and when that yields no
 * database it logs and returns nothing, an empty list or null. save turns a connection into column
 * values with both passwords encrypted, then either updates the row for a known id or inserts a
 * new row plus its sort entry. createFromRow does the reverse: it decrypts the passwords, rebuilds
 * the resolution and looks up the sort id.
 */
package com.welletro.pocketcloudfree.view.data.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Rect;

import com.welletro.pocketcloudfree.DatabaseManager;
import com.welletro.pocketcloudfree.connectionlist.SortedConnectionTable;
import com.welletro.pocketcloudfree.helper.DatabaseValidatingDao;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.keyboard.KeyboardLocale;
import com.welletro.pocketcloudfree.secure.Crypto;
import com.welletro.pocketcloudfree.view.ViewConnection;
import com.welletro.pocketcloudfree.view.ViewConnectionListAdapter;
import com.welletro.pocketcloudfree.view.ViewTable;
import com.welletro.pocketcloudfree.view.ViewTable.Columns;
import com.welletro.pocketcloudfree.view.data.ViewDao;

import java.util.ArrayList;
import java.util.List;

public class ViewDaoSQLiteImpl extends DatabaseValidatingDao implements ViewDao {
  /**
   * This manager supplies the context for new sort ids and the database that createFromRow queries
   * for sort entries.
   */
  private DatabaseManager dbManager;
  public ViewDaoSQLiteImpl() throws Exception {
    dbManager = DatabaseManager.getInstance();
  }

  public ViewDaoSQLiteImpl(DatabaseManager dbManager) {
    this.dbManager = dbManager;
  }

  @Override
  public DatabaseManager getDatabaseManager() {
    return dbManager;
  }

  @Override
  public String getModuleName() {
    return "view";
  }

  @Override
  public int getSchemaVersion() {
    // updateSchema handles stored versions 0 through 4, so raising this number needs a new case at
    // the end of that switch.
    return 5;
  }

  @Override
  public void updateSchema(SQLiteDatabase db, int currentSchemaVersion) {
    // The cases have no break, so the switch starts at the stored version and runs every later
    // step. A fresh database (0) creates the table and then applies steps 1 to 4, while a database
    // at version 3 only has its passwords encrypted and gets width and height added.
    switch (currentSchemaVersion) {
    case 0:
      // The View user, password, domain and desktop columns are created in lower case, while
      // Columns spells them in mixed case. SQLite column names ignore case, so both spellings
      // refer to the same columns.
      db.execSQL("CREATE TABLE " + ViewTable.NAME + " (" + Columns.ID.name
          + " integer primary key autoincrement, " + Columns.Host.name
          + " text, " + Columns.Port.name + " text, " + Columns.Username.name
          + " text, " + Columns.Password.name + " text, "
          + Columns.Resolution.name + " integer, " + Columns.Name.name
          + " text, " + Columns.Console.name + " integer, "
          + Columns.ViewServer.name + " text, " + Columns.ViewPort.name
          + " text, " + "viewuser" + " text, "
          + "viewpassword" + " text, " + "viewdomain"
          + " text, " + "viewdesktop" + " text, "
          + Columns.EnableSSL.name + " integer, " + Columns.CreationDate.name
          + " long" + ")");
    case 1:
      // NOT NULL with a default gives every existing row a trust value of 0.
      db.execSQL("ALTER TABLE " + ViewTable.NAME + " ADD " + Columns.Trust.name
          + " integer NOT NULL DEFAULT(0)");
    case 2:
      // Existing rows get the US keyboard layout id as their layout.
      db.execSQL("ALTER TABLE " + ViewTable.NAME + " ADD " + Columns.KeyboardLayout.name
          + " integer NOT NULL DEFAULT(" + KeyboardLocale.US.id + ")");
    case 3:
      // Encrypts the passwords that earlier versions stored as plain text.
      obfuscatePasswordFields(db, ViewTable.NAME);
    case 4:
      // These columns have no type or default, so existing rows get NULL width and height.
      // createFromRow then falls back to the stored resolution index.
      db.execSQL("ALTER TABLE " + ViewTable.NAME + " ADD " + Columns.Width.name);
      db.execSQL("ALTER TABLE " + ViewTable.NAME + " ADD " + Columns.Height.name);
    }
  }
  
  @Override
  public void deleteAll() {
    try {
      SQLiteDatabase db = openAndValidate();
      if (db == null) {
        LogWrapper.e("No database in delete all view connections!");
        return;
      }
      db.delete(ViewTable.NAME, null, null);
      String[] whereargs = { ViewConnectionListAdapter.TYPE, "0" };
      // Removes only this module's sort entries, those of type view that are not automatic, and
      // leaves other connection types in the list.
      db.delete("sorted_connections", "type=? AND is_automatic=?", whereargs);
    } catch (Exception e) {
      LogWrapper.e("Failed to delete all view connections.", e);
    }
  }

  @Override
  public void save(ViewConnection conn) {
    try {
      SQLiteDatabase db = openAndValidate();
      if (db == null) {
        LogWrapper.e("Failed to save VMWare view connection, no active db.");
        return;
      }
      ContentValues values = new ContentValues();
      values.put(Columns.Host.name, conn.getAddress());
      values.put(Columns.Port.name, conn.getPort());
      values.put(Columns.Username.name, conn.getUser());
      try {
        // If encryption throws, the password column is left out. An update then keeps the stored
        // value, and an insert leaves the column NULL.
        values.put(Columns.Password.name, Crypto.encrypt(conn.getPassword()));
      } catch (Exception e) {
        LogWrapper.exception(e);
      }
      values.put(Columns.Name.name, conn.getName());
      // The resolution is stored as a ViewUtilities spinner index, and the exact width and height
      // are also written below. createFromRow uses the index only when those two columns are NULL.
      values.put(Columns.Resolution.name, ViewUtilities
          .getSpinnerIndexForResolution(conn.getResolution().width(), conn
              .getResolution().height()));
      values.put(Columns.Console.name, conn.getConsole());
      values.put(Columns.ViewServer.name, conn.getViewserver());
      values.put(Columns.ViewPort.name, conn.getViewport());
      values.put("viewuser", conn.getViewuser());
      try {
        values.put("viewpassword", Crypto.encrypt(conn.getViewpassword()));
      } catch (Exception e) {
        LogWrapper.exception(e);
      }
      values.put("viewdomain", conn.getViewdomain());
      values.put("viewdesktop", conn.getViewdesktop());
      values.put(Columns.EnableSSL.name, conn.getSsl());
      values.put(Columns.Trust.name, conn.getTrust());
      values.put(Columns.KeyboardLayout.name, conn.getKbLayout());
      // -1 marks a connection that is not yet stored. Any other id updates that row and keeps the
      // creation date the connection carries.
      if (conn.getId() != -1) {
        String[] args = { String.valueOf(conn.getId()) };
        values.put(Columns.CreationDate.name, conn.getCreationDate());
        values.put(Columns.Width.name, conn.getResolution().width());
        values.put(Columns.Height.name, conn.getResolution().height());
        db.update(ViewTable.NAME, values, Columns.ID.name + "=?", args);
      } else {
        // New rows get the current time as their creation date.
        values.put(Columns.CreationDate.name, System.currentTimeMillis());
        values.put(Columns.Width.name, conn.getResolution().width());
        values.put(Columns.Height.name, conn.getResolution().height());
        // insert returns the new row id, or -1 on failure. Writing it back makes the caller's
        // object refer to the stored row, so a later save updates that row instead of inserting
        // again.
        long id = db.insert(ViewTable.NAME, null, values);
        conn.setId(id);
        // getNewSortId comes from the base class. The new sort entry links the row id to that sort
        // id with type view and is_automatic 0, and delete and createFromRow find it by those same
        // three values.
        int sortId = getNewSortId(dbManager.getContext(), false);
        ContentValues cv = new ContentValues();
        cv.put(SortedConnectionTable.Columns.CONNECTION_ID.name, id);
        cv.put(SortedConnectionTable.Columns.IS_AUTOMATIC.name, 0);
        cv.put(SortedConnectionTable.Columns.TYPE.name, ViewConnectionListAdapter.TYPE);
        cv.put(SortedConnectionTable.Columns.SORTED_ID.name, sortId);
        db.insert("sorted_connections", null, cv);
      }
    } catch (Exception e) {
      // Failures are logged, not thrown, so callers cannot tell whether the save or its sort entry
      // took effect.
      LogWrapper.e("Failed to save view connection to database.",e);
    }
  }

  @Override
  public List<ViewConnection> getAll() {
    List<ViewConnection> connections = new ArrayList<ViewConnection>();
    SQLiteDatabase db = openAndValidate();
    if (db == null) {
      LogWrapper.e("No database! Returning empty list of manual view connections.");
      return connections;
    }
    SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
    rawquery.setTables(ViewTable.NAME);
    // With every argument null, this builds a plain select of all columns from the whole table
    // with no ordering, which keeps column positions aligned with the Columns indexes.
    String query = rawquery.buildQuery(null, null, null, null, null, null, null);
    try {
      Cursor c = db.rawQuery(query, null);
      if (c.moveToFirst()) {
        do {
          // Each row goes through createFromRow, which also runs one sorted_connections query per
          // row.
          connections.add(createFromRow(c));
        } while (c.moveToNext());
      }
      c.close();
    } catch (Exception e) {
      // On failure, the list returned holds the rows read before the error.
      LogWrapper.e("Failed to get all view connections.",e);
    }
    return connections;
  }

  @Override
  public ViewConnection getById(String id) {
    ViewConnection connection = null;
    SQLiteDatabase db = openAndValidate();
    if (db == null) {
      LogWrapper.e("No database, returning null view connection by id.");
      return null;
    }
    SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
    rawquery.setTables(ViewTable.NAME);
    // The id is bound as an argument rather than concatenated into the SQL
    rawquery.appendWhere(ViewTable.NAME + "." + Columns.ID.name + "=?");
    String query = rawquery.buildQuery(null, null, null, null, null, null, null);
    try {
      // The id is the primary key, so at most one row matches. When none does, the method returns
      // null.
      Cursor c = db.rawQuery(query, new String[] { id });
      if (c.moveToFirst()) {
        do {
          connection = createFromRow(c);
        } while (c.moveToNext());
      }
      c.close();
    } catch (Exception e) {
      LogWrapper.e("Failed to get view connection by id.", e);
    }
    return connection;
  }

  @Override
  public void delete(ViewConnection delete) {
    try {
      SQLiteDatabase db = openAndValidate();
      if (db == null) {
        LogWrapper.e("Failed to delete VMWare view connection, no active db.");
        return;
      }
      // Deletes the table row and then its sort entry by the connection's id. A connection never
      // saved still has id -1 and matches nothing.
      String[] args = { String.valueOf(delete.getId()) };
      db.delete(ViewTable.NAME, Columns.ID.name + "=?", args);
      String[] delArgs = {String.valueOf(delete.getId())
              , ViewConnectionListAdapter.TYPE, "0"};
      db.delete("sorted_connections"
          , "connection_id=? AND type=? AND is_automatic=?", delArgs);
    } catch (Exception e) {
      LogWrapper.e("Failed to delete view connection.",e);
    }
  }

  /**
   * Lists the 18 columns that existed at schema version 3, in table order. The version 3 step uses
   * this list because width and height are only added in step 4.
   */
  @Deprecated
  private String[] getObfuscatedColumns() {
    return new String[] {Columns.ID.name, Columns.Host.name,
      Columns.Port.name, Columns.Username.name,
      Columns.Password.name, Columns.Resolution.name, Columns.Name.name,
      Columns.Console.name, Columns.ViewServer.name,
      Columns.ViewPort.name, "viewuser"
      ,"viewpassword", "viewdomain"
      ,"viewdesktop", Columns.EnableSSL.name
      ,Columns.CreationDate.name, Columns.Trust.name
      ,Columns.KeyboardLayout.name};
  }


  /**
   * Reads columns by their fixed position in Columns, so the table's column order must match the
   * enum indexes 0 to 19. updateSchema keeps that order, because its ALTER statements append
   * Trust, KeyboardLayout, Width and Height in index order.
   */
  public ViewConnectionSQLiteImpl createFromRow(Cursor c) {
    ViewConnectionSQLiteImpl conn = new ViewConnectionSQLiteImpl();
    conn.setId(c.getLong(Columns.ID.index));
    conn.setAddress(c.getString(Columns.Host.index));
    conn.setPort(c.getString(Columns.Port.index));
    conn.setUser(c.getString(Columns.Username.index));
    try {
      // If decryption throws, the password stays unset on the new object and the rest of the row
      // is still read.
      conn.setPassword(Crypto.decrypt(c.getString(Columns.Password.index)));
    } catch (Exception e) {
      LogWrapper.exception(e);
    }
    conn.setName(c.getString(Columns.Name.index));
    conn.setConsole(c.getInt(Columns.Console.index));
    conn.setViewserver(c.getString(Columns.ViewServer.index));
    conn.setViewport(c.getString(Columns.ViewPort.index));
    conn.setViewuser(c.getString(Columns.ViewUser.index));
    try {
      conn.setViewpassword(Crypto.decrypt(c.getString(Columns.ViewPassword.index)));
    } catch (Exception e) {
      LogWrapper.exception(e);
    }
    conn.setViewdomain(c.getString(Columns.ViewDomain.index));
    conn.setViewdesktop(c.getString(Columns.ViewDesktop.index));
    conn.setSsl(c.getInt(Columns.EnableSSL.index));
    conn.setCreationDate(c.getLong(Columns.CreationDate.index));
    conn.setTrust(c.getInt(Columns.Trust.index));
    conn.setKbLayout(c.getInt(Columns.KeyboardLayout.index));
    if (c.isNull(Columns.Width.index) || c.isNull(Columns.Height.index)) {
      /* Rows saved before the width/height columns existed only carry
       * the old resolution index.
       */
        int[] res = ViewUtilities.getResolution(c.getInt(Columns.Resolution.index));
        // res holds the width and then the height for the stored spinner index.
        conn.setResolution(new Rect(0, 0, res[0], res[1]));
    } else {
      conn.setResolution(new Rect(0, 0, 
                                c.getInt(Columns.Width.index), 
                                c.getInt(Columns.Height.index)));
    }
    String[] args = { String.valueOf(conn.getId())
                    , ViewConnectionListAdapter.TYPE, "0"};
    
    try {
      // The sort entry is looked up through dbManager.getDB() by id, type view and is_automatic 0.
      // When no entry exists, the sort id stays unset.
      Cursor sortCursor = dbManager.getDB().query("sorted_connections", null
          , "connection_id=? AND type=? AND is_automatic=?", args, null, null, null);
      if (sortCursor.moveToFirst()) 
        conn.setSortId(sortCursor.getInt(SortedConnectionTable.Columns.SORTED_ID.index));
      sortCursor.close();
    } catch (SQLiteException sqlException) {
      // An error whose message names sorted_connections, for example while that table is still
      // being migrated, is logged only at info level. The connection is then returned without a
      // sort id.
      if (sqlException.getMessage() != null && sqlException.getMessage().contains("sorted_connections")) {
        LogWrapper.i("Database migrating connections.");
      } else {
        LogWrapper.e("Unhandled exception while querying auto rdp connection.", sqlException);
      }
    }
    return conn;
  }

  @Override
  public ViewConnection newImpl() {
    // Id -1 makes save insert this object as a new row and create its sort entry.
    ViewConnection connection = new ViewConnectionSQLiteImpl();
    connection.setId(-1L);
    return connection;
  }
  
  /**
   * Runs during the version 3 upgrade against the database being upgraded. For each row, both
   * password columns are replaced by their encrypted form, or by NULL when encryption throws.
   */
  private void obfuscatePasswordFields(SQLiteDatabase db, String table) {
    // Selecting the columns in table order keeps the Columns indexes for ID, Password and
    // ViewPassword (0, 4 and 11) valid for this cursor.
    Cursor c = db.query(table, getObfuscatedColumns(), null, null, null, null,
        null);
    if (c.moveToFirst()) {
      do {
        ContentValues values = new ContentValues();
        try {
          values.put(Columns.Password.name,
              Crypto.encrypt(c.getString(Columns.Password.index)));
        } catch (Exception e) {
          LogWrapper.e("Failed to encrypt password, putting null value.");
          LogWrapper.exception(e);
          values.putNull(Columns.Password.name);
        }
        try {
          values.put("viewpassword",
              Crypto.encrypt(c.getString(Columns.ViewPassword.index)));
        } catch (Exception e) {
          LogWrapper.e("Failed to encryp view password, putting null value.");
          LogWrapper.exception(e);
          values.putNull("viewpassword");
        }

        String[] whereArgs = { String.valueOf(c.getLong(Columns.ID.index)) };
        db.update(table, values, Columns.ID.name + "=?", whereArgs);
      } while (c.moveToNext());
    }
    c.close();
    close();
  }
}
