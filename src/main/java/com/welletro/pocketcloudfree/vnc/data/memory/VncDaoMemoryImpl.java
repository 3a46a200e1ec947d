/*
 * Stores automatic VNC connections in their own SQLite table and mirrors each one with a row in
 * sorted_connections that holds its list position. Every operation first gets a database from
 * openAndValidate, and logs and gives up when that returns null. createFromRow turns rows into
 * connection objects, decrypting the password and looking up the sort position. save encrypts the
 * password, then either updates an existing row or inserts a new one together with its sort row.
 * updateSchema brings the table from version 0 or 1 to the version 2 layout.
 */
package com.welletro.pocketcloudfree.vnc.data.memory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.welletro.pocketcloudfree.DatabaseManager;
import com.welletro.pocketcloudfree.connectionlist.SortedConnectionTable;
import com.welletro.pocketcloudfree.helper.DatabaseValidatingDao;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.secure.Crypto;
import com.welletro.pocketcloudfree.vnc.AutoVncTable;
import com.welletro.pocketcloudfree.vnc.VncConnection;
import com.welletro.pocketcloudfree.vnc.VncConnectionListAdapter;
import com.welletro.pocketcloudfree.vnc.data.VncDao;

import java.util.ArrayList;
import java.util.List;

public class VncDaoMemoryImpl extends DatabaseValidatingDao implements VncDao {
	private DatabaseManager dbManager;
	
	public VncDaoMemoryImpl (Context context) throws Exception {
		dbManager = DatabaseManager.getInstance(context);
	}
	
	public VncDaoMemoryImpl (DatabaseManager dbManager) {
		this.dbManager = dbManager;
	}
	
	@Override
	public DatabaseManager getDatabaseManager() {
		return dbManager;
	}

	@Override
	public void delete(VncConnection delete) {
		// Only automatic connections are handled here; manual ones are logged and left untouched.
		if (!delete.isAutomatic()) {
			LogWrapper.e("Trying to delete manual vnc connection using automatic vnc template!");
		} else {
			try {
				SQLiteDatabase db = openAndValidate();
				
				if (db == null)
					LogWrapper.e("Failed to delete automatic VNC connection, no active db.");
				else {
					// Removes the connection row, then its sort row matched by the same id, the
					// "vnc" type and is_automatic 1. This way the list keeps no entry for a
					// deleted connection.
					String[] args = { String.valueOf(delete.getId()) };
					db.delete(AutoVncTable.NAME, "id=?", args);
					String[] sortedArgs = { String.valueOf(delete.getId()),
											VncConnectionListAdapter.TYPE,
											"1"};
					db.delete("sorted_connections", "connection_id=? AND type=? AND is_automatic=?", sortedArgs);
				}
			} catch (Exception e) {
				LogWrapper.e("Failed to delete automatic vnc connection.", e);
			}
		}
	}
	
	@Override
	public void deleteAll() {
		try {
			SQLiteDatabase db = openAndValidate();
			
			if (db == null)
				LogWrapper.e("Failed to delete all automatic VNC connections.");
			else {
				db.delete(AutoVncTable.NAME, null, null);
				// The literal 'vnc' matches VncConnectionListAdapter.TYPE, so only sort rows for
				// automatic VNC connections are removed and other connection types stay in place.
				db.delete("sorted_connections", "type='vnc' AND is_automatic=1", null);
			}
		} catch (Exception e) {
			LogWrapper.e("Failed to delete all automatic vnc connections.", e);
		}
	}
	
	@Override
	public List<VncConnection> getAll() {
		// Returns an empty list rather than null when there is no database or the query fails.
		// Rows read before a failure are kept.
		List<VncConnection> connections = new ArrayList<VncConnection>();
		SQLiteDatabase db = openAndValidate();
		
		if (db == null)
			LogWrapper.e("No database! Returning empty automatic vnc connection list.");
		else {
			SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
			rawquery.setTables(AutoVncTable.NAME);
			// With no columns, selection or ordering given, the built query selects all columns of
			// every row. Cursor positions therefore follow the table's column order, which
			// createFromRow expects.
			String query = rawquery.buildQuery(null, null, null, null, null, null, null);
			
			try {
				Cursor c = db.rawQuery(query, null);
				
				if (c.moveToFirst()) {
					do {
						VncConnection connection = createFromRow(c);
						connections.add(connection);
					} while (c.moveToNext());
				}
				
				c.close();
			} catch (Exception e) {
				LogWrapper.e("Failed to get all automatic vnc connections.", e);
			}
		}
		
		return connections;
	}

	public VncConnection getByMAC(String mac) {
		VncConnection connection = null;
		SQLiteDatabase db = openAndValidate();
		
		if (db == null)
			LogWrapper.e("No database, returning null automatic vnc connection by mac.");
		else {
			SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
			rawquery.setTables(AutoVncTable.NAME);
			rawquery.appendWhere(AutoVncTable.NAME + ".mac=?");
			String query = rawquery.buildQuery(null, null, null, null, null, null, null);
			
			try {
				Cursor c = db.rawQuery(query, new String[] { String.valueOf(mac) });
				
				// Every matching row is converted, but each overwrites the previous one. With
				// duplicate MAC values the last row returned wins, and no match leaves null.
				if (c.moveToFirst()) {
					do {
						connection = createFromRow(c);
					} while (c.moveToNext());
				}
				
				c.close();
			} catch (Exception e) {
				LogWrapper.e("Failed to get automatic vnc connection by mac.", e);
			}
		}
		
		return connection;
	}

	public VncConnection getByHost(String host) {
		VncConnection connection = null;
		SQLiteDatabase db = openAndValidate();
		if (db == null)
			LogWrapper.e("No database, returning null automatic vnc connection by host.");
		else {
			SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
			rawquery.setTables(AutoVncTable.NAME);
			rawquery.appendWhere(AutoVncTable.NAME + ".host=?");
			String query = rawquery.buildQuery(null, null, null, null, null, null, null);
			
			try {
				Cursor c = db.rawQuery(query, new String[] { String.valueOf(host) });
				
				// Same scan as getByMAC: the last row with this host is returned, or null when
				// none matches.
				if (c.moveToFirst()) {
					do {
						connection = createFromRow(c);
					} while (c.moveToNext());
				}
				
				c.close();
			} catch (Exception e) {
				LogWrapper.e("Failed to get automatic vnc connection by host.", e);
			}
		}
		
		return connection;
	}

	@Override
	public VncConnection getById(String id) {
		VncConnection connection = null;
		SQLiteDatabase db = openAndValidate();
		
		if (db == null)
			LogWrapper.e("No database, returning null automatic vnc connection by id.");
		else {
			SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
			rawquery.setTables(AutoVncTable.NAME);
			rawquery.appendWhere(AutoVncTable.NAME + ".id=?");
			String query = rawquery.buildQuery(null, null, null, null, null, null, null);
			
			try {
				Cursor c = db.rawQuery(query, new String[] { String.valueOf(id) });
				
				if (c.moveToFirst()) {
					do {
						connection = createFromRow(c);
					} while (c.moveToNext());
				}
				
				c.close();
			} catch (Exception e) {
				LogWrapper.e("Failed to get automatic vnc connection by id.", e);
			}
		}
		
		return connection;
	}

	@Override
	public VncConnection newImpl() {
		VncConnection connection = new VncConnectionMemoryImpl();
		// An id of -1 marks the connection as unsaved, which makes save insert rather than update.
		connection.setId(-1);
		return connection;
	}

	@Override
	public void save(VncConnection conn) {
		if (!conn.isAutomatic())
			LogWrapper.e("Trying to save manual connection using automatic template.");
		else {
			try {
				SQLiteDatabase db = openAndValidate();
				if (db == null)
					LogWrapper.e("No database, unable to save automatic vnc connection.");
				else {
					ContentValues values = new ContentValues();
					values.put(AutoVncTable.Columns.Host.name, conn.getHost());
					values.put(AutoVncTable.Columns.MAC.name, conn.getMACAddress());
					values.put(AutoVncTable.Columns.Status.name, conn.getStatus());
					values.put(AutoVncTable.Columns.Port.name, conn.getPort());
					values.put(AutoVncTable.Columns.Username.name, conn.getUsername());
					
					// If encryption throws, the password column is left out of the values. An
					// update then keeps the stored password, and an insert stores no password.
					try {
						values.put(AutoVncTable.Columns.Password.name, Crypto.encrypt(conn.getPassword()));
					} catch (Exception e) {
						LogWrapper.exception(e);
					}
					
					values.put(AutoVncTable.Columns.Name.name, conn.getName());
					values.put(AutoVncTable.Columns.OperatingSystem.name, conn.getOs());
					
					// A stored connection has a non-negative id, so it is updated and keeps its
					// original creation date. A negative id, such as the -1 from newImpl, inserts
					// a new row stamped with the current time.
					if (conn.getId() >= 0) {
						String[] args = { String.valueOf(conn.getId()) };
						values.put(AutoVncTable.Columns.CreationDate.name, conn.getCreationDate());
						db.update(AutoVncTable.NAME, values, "id=?", args);
					} else {
						values.put(AutoVncTable.Columns.CreationDate.name, System.currentTimeMillis());
						// The generated row id links the new sort row to this connection. The
						// position comes from the inherited getNewSortId for automatic
						// connections.
						long id = db.insert(AutoVncTable.NAME, null, values);
						int sortId = getNewSortId(dbManager.getContext(), conn.isAutomatic());
						ContentValues cv = new ContentValues();
						cv.put(SortedConnectionTable.Columns.CONNECTION_ID.name, id);
						cv.put(SortedConnectionTable.Columns.IS_AUTOMATIC.name, 1);
						cv.put(SortedConnectionTable.Columns.TYPE.name, VncConnectionListAdapter.TYPE);
						cv.put(SortedConnectionTable.Columns.SORTED_ID.name, sortId);
						db.insert("sorted_connections", null, cv);
					}
				} 
			} catch(Exception e) {
				LogWrapper.e("Failed to save automatic vnc connection!", e);
			}
		}
	}

	@Override
	public String getModuleName() {
		return "automatic_vnc";
	}

	@Override
	public int getSchemaVersion() {
		// Version 2 is the layout updateSchema reaches from either older version: the table plus
		// the os column, with encrypted passwords.
		return 2;
	}

	@Override
	public void updateSchema(SQLiteDatabase db, int currentSchemaVersion) {
		// From 0 the table is created and then upgraded as from version 1, where the encryption
		// pass finds no rows. From 1, only the os column is added, with 0 for each existing row,
		// and stored passwords are encrypted in place.
		switch (currentSchemaVersion) {
			case 0:
				db.execSQL("CREATE TABLE automatic_vnc_connections (id integer primary key autoincrement, host text, mac text, status text, port text, username text, password text, creationDate long, nickname text);");
				// falls through: a freshly created table also needs the later upgrades
			case 1:
				db.execSQL("ALTER TABLE automatic_vnc_connections ADD os integer default (0)");
				obfuscatePasswordFields(db, AutoVncTable.NAME);
			default:
				break;
		}
	}
	
	@Deprecated
	private String[] getColumns() {
		String[] columns = {
			"id",
			"host",
			"mac",
			"status",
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
	 * Reads fields by AutoVncTable.Columns index, which relies on the cursor returning columns in
	 * table order. For example, os sits at 9 because the schema upgrade appended it after nickname
	 * at 8.
	 */
	public VncConnection createFromRow (Cursor c) {
		VncConnection conn = new VncConnectionMemoryImpl();
		conn.setId(c.getLong(AutoVncTable.Columns.ID.index));
		conn.setHost(c.getString(AutoVncTable.Columns.Host.index));
		conn.setMACAddress(c.getString(AutoVncTable.Columns.MAC.index));
		conn.setStatus(c.getString(AutoVncTable.Columns.Status.index));
		conn.setPort(c.getString(AutoVncTable.Columns.Port.index));
		conn.setUsername(c.getString(AutoVncTable.Columns.Username.index));
		
		try {
			// A password that fails to decrypt becomes null instead of failing the whole row.
			conn.setPassword(Crypto.decrypt(c.getString(AutoVncTable.Columns.Password.index)));
		} catch (Exception e) {
			LogWrapper.e("Failed to decrypt password, setting to null.");
			conn.setPassword(null);
			LogWrapper.exception(e);
		}
		
		conn.setCreationDate(c.getLong(AutoVncTable.Columns.CreationDate.index));
		conn.setName(c.getString(AutoVncTable.Columns.Name.index));
		conn.setOs(c.getInt(AutoVncTable.Columns.OperatingSystem.index));
		
		// The sort row is looked up by connection id, type "vnc" and is_automatic "1", the same
		// key that save writes and delete removes. With no matching row, the sort id stays unset.
		String[] args = { String.valueOf(conn.getId()), VncConnectionListAdapter.TYPE, "1" };
		
		try {
			Cursor c2 = dbManager.getDB().query("sorted_connections", null, "connection_id=? AND type=? AND is_automatic=?", args, null, null, null);
			
			if (c2.moveToFirst()) {
				conn.setSortId(c2.getInt(SortedConnectionTable.Columns.SORTED_ID.index));
			}
			
			c2.close();
		} catch (SQLiteException e) {
			// An SQLiteException whose message names sorted_connections is treated as a migration
			// in progress. It is logged at info level, and the connection is returned without a
			// sort id.
			if (e.getMessage() != null && e.getMessage().contains("sorted_connections")) {
				LogWrapper.i("Database migrating connections.");
			} else {
				LogWrapper.e("Unhandled exception while querying auto vnc connection.", e);
			}
		}
		
		return conn;
	}
	
	private void obfuscatePasswordFields(SQLiteDatabase db, String table) {
		// Re-reads every row and writes back its password through Crypto.encrypt, one update per
		// id. A value that fails to encrypt is replaced by NULL.
		Cursor c = db.query(table, getColumns(), null, null, null, null, null);
		
		if (c.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();
				
				try {
					values.put(AutoVncTable.Columns.Password.name, Crypto.encrypt(c.getString(AutoVncTable.Columns.Password.index)));
				} catch (Exception e) {
					LogWrapper.e("Failed to encryp VNC password, using null value.");
					LogWrapper.exception(e);
					values.putNull(AutoVncTable.Columns.Password.name);
				}
				
				String[] whereArgs = { String.valueOf(c.getLong(AutoVncTable.Columns.ID.index)) };
				db.update(table, values, "id=?", whereArgs);
			} while (c.moveToNext());
		}
		
		c.close();
	}

}
