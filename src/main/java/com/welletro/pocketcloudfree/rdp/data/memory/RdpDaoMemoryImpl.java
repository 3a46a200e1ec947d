/*
 * Stores automatic RDP connections in SQLite through a DatabaseManager and turns their rows back
 * into RdpConnectionMemoryImpl objects. Each connection has a row in automatic_rdp_connections,
 * and an insert also adds a matching sorted_connections row keyed by connection id, type 'rdp' and
 * is_automatic 1; delete and deleteAll remove from both tables. Passwords are encrypted with
 * Crypto in save and decrypted in createFromRow. The query and write methods open the database
 * through openAndValidate and log rather than throw when it returns null or a database call fails,
 * so callers get an empty list, null or no change. updateSchema creates and migrates the table up
 * to version 7.
 */
package com.welletro.pocketcloudfree.rdp.data.memory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import com.welletro.pocketcloudfree.rdp.AutoRdpTable;
import com.welletro.pocketcloudfree.rdp.RdpConnection;
import com.welletro.pocketcloudfree.rdp.data.RdpDao;
import com.welletro.pocketcloudfree.secure.Crypto;

import java.util.ArrayList;
import java.util.List;

public class RdpDaoMemoryImpl extends DatabaseValidatingDao implements RdpDao {

	/**
	 * Supplies the context for new sort ids and the direct getDB() handle that createFromRow uses
	 * for its sort lookup.
	 */
	private DatabaseManager dbManager;
	
	public RdpDaoMemoryImpl(Context context) throws Exception{
		dbManager = DatabaseManager.getInstance(context);
	}
	
	public RdpDaoMemoryImpl(DatabaseManager manager) throws Exception{
		dbManager = manager;
	}
	
	@Override
	public DatabaseManager getDatabaseManager() {
		return dbManager;
	}
	
	@Override
	public void deleteAll() {
		try {
			SQLiteDatabase db = openAndValidate();
			if(db == null) {
				LogWrapper.e("Failed to delete all automatic rdp connections.");
			} else {
				db.delete("automatic_rdp_connections", null, null);
				db.delete("sorted_connections", "type='rdp' AND is_automatic='1'", null);
			}
		} catch (Exception e) {
			LogWrapper.e("Error in " + this.getClass().getName()  + ", database delete failed.");		
		}
	}

	@Override
	public void save(RdpConnection conn) {
		// Only connections reporting isAutomatic are written; any other connection is ignored
		// without a log entry.
		if(conn.isAutomatic()) {
			try {
				SQLiteDatabase db = openAndValidate();
				if(db == null) {
					LogWrapper.e("Failed to save RDP connection due to database failure!");
				} else {
					ContentValues values = new ContentValues();
					values.put(AutoRdpTable.Columns.Host.name, conn.getAddress());
					values.put(AutoRdpTable.Columns.MAC.name, conn.getMACAddress());
					values.put(AutoRdpTable.Columns.Status.name, conn.getStatus());
					values.put(AutoRdpTable.Columns.Port.name, conn.getPort());
					values.put(AutoRdpTable.Columns.Username.name, conn.getUser());
					try {
						// If encryption fails, the password column is left out of values: an
						// update then keeps the stored password, and an insert leaves the column
						// null.
						String obfuscatedPassword = Crypto.encrypt(conn.getPassword());
						values.put(AutoRdpTable.Columns.Paassword.name, obfuscatedPassword);
					} catch (Exception e) {
						LogWrapper.exception(e);
					}
					values.put(AutoRdpTable.Columns.Name.name, conn.getName());
					// The resolution column keeps the spinner index that ViewUtilities maps from
					// the size, while the width and height columns keep the exact pixels;
					// createFromRow falls back to the index only when those are null.
					values.put(AutoRdpTable.Columns.Resolution.name, ViewUtilities.getSpinnerIndexForResolution(conn.getResolution().width(), conn.getResolution().height()));
					values.put(AutoRdpTable.Columns.Console.name, conn.getConsole());
					values.put(AutoRdpTable.Columns.Domain.name, conn.getDomain());
					values.put(AutoRdpTable.Columns.KeyboardLayout.name, conn.getKbLayout());
					values.put(AutoRdpTable.Columns.EnableNLA.name, conn.getNla());
					values.put(AutoRdpTable.Columns.EnableFileRedirection.name, conn.getFileRedirection());
					// An id of 0 or more means an existing row (newImpl hands out -1), so that row
					// is updated in place with its own creation date, and its sorted_connections
					// row is not touched on this path.
					if (conn.getId() >= 0) { // existing object update
						String[] args = {String.valueOf(conn.getId())};
						values.put(AutoRdpTable.Columns.CreationDate.name, conn.getCreationDate());
						values.put(AutoRdpTable.Columns.Width.name, conn.getResolution().width());
						values.put(AutoRdpTable.Columns.Height.name, conn.getResolution().height());
						db.update("automatic_rdp_connections", values, "id=?", args);
					} else {
						// New rows get the current time as creation date; the connection's own
						// value is ignored.
						values.put(AutoRdpTable.Columns.CreationDate.name, System.currentTimeMillis());
						values.put(AutoRdpTable.Columns.Width.name, conn.getResolution().width());
						values.put(AutoRdpTable.Columns.Height.name, conn.getResolution().height());
						long id = db.insert("automatic_rdp_connections", null, values);
						// The sort row is added after the insert because it needs the generated
						// row id; isAutomatic is always true at this point.
						int sortId = getNewSortId(dbManager.getContext(), conn.isAutomatic());
						ContentValues cv = new ContentValues();
						cv.put(SortedConnectionTable.Columns.CONNECTION_ID.name, id);
						cv.put(SortedConnectionTable.Columns.IS_AUTOMATIC.name, 1);
						cv.put(SortedConnectionTable.Columns.TYPE.name, "rdp");
						cv.put(SortedConnectionTable.Columns.SORTED_ID.name, sortId);
						db.insert("sorted_connections", null, cv);
					}
				}
			} catch (Exception e) {
				LogWrapper.e("Failed to save automatic rdp connection.", e);
			}
		}
	}

	@Override
	public List<RdpConnection> getAll() {
		
		List<RdpConnection> connections = new ArrayList<RdpConnection>();
		try {
			SQLiteDatabase db = openAndValidate();
			if (db == null) {
				LogWrapper.e("Failed to get all RDP Connections. Returning empty list.");
			} else {
				SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
				rawquery.setTables("automatic_rdp_connections");
				// With no columns given, buildQuery selects all columns, so createFromRow reads
				// them by position; the AutoRdpTable indexes must match the column order that
				// updateSchema produces.
				String query = rawquery.buildQuery(null, null, null, null, null, null, null);
				Cursor c = db.rawQuery(query, null);
				if (c.moveToFirst()) {
					do {
						connections.add(createFromRow(c));
					} while(c.moveToNext());
				}
				c.close();
			}
		} catch (Exception e) {
			LogWrapper.e("Failed to query all automatic rdp connections.", e);
		}
		return connections;
	}

	public RdpConnection getByMAC(String mac) {
		// The loop walks every matching row and keeps the last, so duplicates resolve to the last
		// row returned and no match gives null. String.valueOf turns a null mac into the text
		// null, which sqlEscapeString quotes, so it matches only that literal.
		RdpConnection val = null;
		SQLiteDatabase db = openAndValidate();
		if(db == null) {
			LogWrapper.e("Failed to get automatic RDP connection by mac");
		} else {
			SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
			rawquery.setTables("automatic_rdp_connections");
			rawquery.appendWhere("automatic_rdp_connections.mac=" + DatabaseUtils.sqlEscapeString(String.valueOf(mac)));
			String query = rawquery.buildQuery(null, null, null, null, null, null, null);
			
			try {
				Cursor c = db.rawQuery(query, null);
				if(c.moveToFirst()) {
					do {
						val = createFromRow(c);
					} while(c.moveToNext());
				}
				c.close();
			} catch (Exception e) {
				LogWrapper.e("Failed to get automatic rdp connection by mac.", e);
			}
		}
		return val;
	}

	public RdpConnection getByHost(String host) {
		// Same lookup as getByMAC against the address column, returning the last match or null.
		RdpConnection val = null;
		SQLiteDatabase db = openAndValidate();
		if(db == null) {
			LogWrapper.e("Failed to get automatic RDP connection by host.");
		} else {
			SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
			rawquery.setTables("automatic_rdp_connections");
			rawquery.appendWhere("automatic_rdp_connections.address=" + DatabaseUtils.sqlEscapeString(String.valueOf(host)));
			String query = rawquery.buildQuery(null, null, null, null, null, null, null);
			
			try {
				Cursor c = db.rawQuery(query, null);
				if(c.moveToFirst()) {
					do {
						val = createFromRow(c);
					} while(c.moveToNext());
				}
				c.close();
			} catch (Exception e) {
				LogWrapper.e("Failed to get automatic rdp connection by host.", e);
			}
		}
		return val;
	}

	@Override
	public RdpConnection getById(String id) {
		// The id arrives as a String and is escaped and quoted as a text literal before it is
		// compared with the integer id column; a missing row gives null.
		RdpConnection val = null;
		SQLiteDatabase db = openAndValidate();
		if(db == null) {
			LogWrapper.e("Failed to get automatic RDP connection by id.");
		} else {
			SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
			rawquery.setTables("automatic_rdp_connections");
			rawquery.appendWhere("automatic_rdp_connections.id=" + DatabaseUtils.sqlEscapeString(String.valueOf(id)));
			String query = rawquery.buildQuery(null, null, null, null, null, null, null);
			try {
				Cursor c = db.rawQuery(query, null);
				if(c.moveToFirst()) {
					do {
						val = createFromRow(c);
					} while(c.moveToNext());
				}
				c.close();
			} catch (Exception e) {
				LogWrapper.e("Failed to get automatic rdp connection by id.", e);
			}
		}
		return val;
	}
	
	@Override
	public void delete(RdpConnection delete) {
		if(delete.isAutomatic()) {
			try {
				SQLiteDatabase db = openAndValidate();
				if(db == null){
					LogWrapper.e("Failed to delete automatic RDP connection!");
				}else {
					// Both tables are cleaned by connection id. The sorted row must also match
					// type rdp and is_automatic 1, because sorted_connections holds ids from other
					// connection kinds that can repeat.
					String[] args = { String.valueOf(delete.getId()) };
					db.delete("automatic_rdp_connections", "id=?", args);
					String[] deleteFromSortedArgs = { String.valueOf(delete.getId()), "rdp", "1" };
					db.delete("sorted_connections", "connection_id=? AND type=? and is_automatic=?", deleteFromSortedArgs);
				}
			} catch (Exception e) {
				LogWrapper.e("Failed to delete automatic rdp connection.", e);
			}
		}
	}
	
	@Deprecated
	private String[] getColumnsBeforeDomainAndNla() {
		String[] columns = {"id",
			    "address",
			    "mac",
			    "status",
			    "port",
			    "user",
			    "password",
			    "resolution",
			    "name",
			    "console",
			    "creationDate",
			    "kblayout"
		};
		return columns;
	}
	
	public RdpConnection createFromRow(Cursor c) {
		// Reads one row by fixed column positions, so the cursor must already sit on that row;
		// each value goes through the connection's setters, so the null checks in setNla and
		// setFileRedirection apply here too.
		RdpConnection conn = new RdpConnectionMemoryImpl();
		conn.setId(c.getLong(AutoRdpTable.Columns.ID.index));
		conn.setAddress(c.getString(AutoRdpTable.Columns.Host.index));
		conn.setMACAddress(c.getString(AutoRdpTable.Columns.MAC.index));
		conn.setStatus(c.getString(AutoRdpTable.Columns.Status.index));
		conn.setPort(c.getString(AutoRdpTable.Columns.Port.index));
		conn.setUser(c.getString(AutoRdpTable.Columns.Username.index));
		try {
			// A decryption failure is logged and the password stays null, which leaves the rest of
			// the row usable.
			String deobfuscatedPassword = Crypto.decrypt(c.getString(AutoRdpTable.Columns.Paassword.index));
			conn.setPassword(deobfuscatedPassword);
		} catch (Exception e) {
			LogWrapper.exception(e);
		}
		conn.setName(c.getString(AutoRdpTable.Columns.Name.index));
		conn.setConsole(c.getInt(AutoRdpTable.Columns.Console.index));
		conn.setCreationDate(c.getLong(AutoRdpTable.Columns.CreationDate.index));
		conn.setKbLayout(c.getInt(AutoRdpTable.Columns.KeyboardLayout.index));
		conn.setDomain(c.getString(AutoRdpTable.Columns.Domain.index));
		conn.setNla(c.getInt(AutoRdpTable.Columns.EnableNLA.index));
		conn.setFileRedirection(c.getInt(AutoRdpTable.Columns.EnableFileRedirection.index));
		int w;
		int h;
		// Rows stored before the width and height columns were added hold null there, so their
		// size comes from the stored spinner index; when both columns hold values such as 1280 and
		// 800, those values are used and the index is ignored.
		if (c.isNull(AutoRdpTable.Columns.Width.index)
				|| c.isNull(AutoRdpTable.Columns.Height.index)) {
			int[] res = ViewUtilities.getResolution(c.getInt(AutoRdpTable.Columns.Resolution.index));
			w = res[0];
			h = res[1];
		} else {
			w = c.getInt(AutoRdpTable.Columns.Width.index);
			h = c.getInt(AutoRdpTable.Columns.Height.index);
		}
		conn.setResolution(new Rect(0,0,w,h));
        String[] args = {String.valueOf(conn.getId()), "rdp", "1"};
        try {
            // The sort id comes from a separate query through getDB() rather than openAndValidate;
            // if nothing matches, sortId stays null.
            Cursor c2 = dbManager.getDB().query("sorted_connections", null,
                    "connection_id=? AND type=? AND is_automatic=?", args, null, null, null);
            if (c2.moveToFirst()) {
                conn.setSortId(c2.getInt(SortedConnectionTable.Columns.SORTED_ID.index));
            }
            c2.close();
        } catch(SQLiteException e) {
            // A SQLiteException whose message names sorted_connections is logged at info level as
            // migration; the connection is still returned, without a sort id.
            if(e.getMessage() != null && e.getMessage().contains("sorted_connections")) {
                LogWrapper.i("Database migrating connections.");
            } else {
                LogWrapper.e("Unhandled exception while querying auto rdp connection.", e);
            }
        }
		return conn;
	}
	
	@Override
	public RdpConnection newImpl() {
		RdpConnection connection = new RdpConnectionMemoryImpl();
		connection.setId(-1);
		return connection;
	}

	//upgrade capabilities
	
	@Override
	public String getModuleName() {
		return "automatic_rdp";
	}
	
	@Override
	public int getSchemaVersion() {
		// Must match the steps in updateSchema: case n upgrades a database at version n, and
		// version 7 is reached after case 6.
		return 7;
	}
	
	@Override
	public void updateSchema(SQLiteDatabase db, int currentSchemaVersion) {
		
		// There is no break between cases, so every step from the current version onward runs in
		// order; from 4, for example, it adds frd, then width and height, then creates
		// sorted_connections. Only the last step breaks, so a new step belongs before that break.
		switch(currentSchemaVersion) {
		case 0:
			//original creation;
			db.execSQL("CREATE TABLE automatic_rdp_connections (id integer primary key autoincrement, address text, mac text, status text, port text," +
										"user text, password text, resolution integer, name text, console integer, creationDate long);");
		case 1:
			// Existing rows get the US keyboard locale id through the NOT NULL default.
			db.execSQL("ALTER TABLE automatic_rdp_connections ADD kblayout integer NOT NULL default "
					+ " ("+KeyboardLocale.US.id+")");
		case 2:
			// Encrypts the plaintext passwords already stored in rows created before this version.
			obfuscatePasswordFields(db, "automatic_rdp_connections");
		case 3:
			db.execSQL("ALTER TABLE automatic_rdp_connections ADD domain text");
			db.execSQL("ALTER TABLE automatic_rdp_connections ADD nla integer");
		case 4:
			db.execSQL("ALTER TABLE automatic_rdp_connections ADD frd integer");
		case 5:
			db.execSQL("ALTER TABLE automatic_rdp_connections ADD width integer");
			db.execSQL("ALTER TABLE automatic_rdp_connections ADD height integer");
		case 6:
			// In this class only save inserts into this table, and only for new connections; a
			// connection with no sort row reads back with a null sort id.
			db.execSQL("CREATE TABLE sorted_connections " +
					"(id integer primary key autoincrement, " +
					"connection_id integer NOT null, " +
					"type text NOT null, " +
					"is_automatic integer NOT null default 0, " +
					"sort_id integer NOT null);");
			break;
		}
	}

	/**
	 * Rewrites each row's password in place by id; if encryption fails, that row gets NULL rather
	 * than keeping the plaintext.
	 */
	private void obfuscatePasswordFields(SQLiteDatabase db, String table) {
		// Obfuscate passwords
		Cursor c = db.query(table, getColumnsBeforeDomainAndNla(), null, null, null, null, null);
		if(c.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();
				try {
					String obfuscatedPassword = Crypto.encrypt(c.getString(6));
					values.put("password", obfuscatedPassword); 
				} catch (Exception e) {
					LogWrapper.e("Failed to encrypt password for automatic RDP connection, saving null.");
					LogWrapper.exception(e);
					values.putNull("password");
				}
				String[] whereArgs = { String.valueOf(c.getLong(0)) };
				db.update(table, values, "id=?", whereArgs);
			} while (c.moveToNext());
		}
		c.close();
	}
			
	
}
