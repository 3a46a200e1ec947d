/*
 * Stores manual RDP connection profiles in SQLite, keeping any RD Gateway settings in a separate
 * rdgw_connections row linked by rdgw_id and a sort position in sorted_connections. updateSchema
 * migrates the tables as a fall-through chain, so a database at any older version is walked
 * forward one step per case. save and delete keep the three tables in step. getAll and getById
 * read a LEFT JOIN of connections and gateways and turn each row into an object through
 * createFromRow. Passwords for connections and gateways are encrypted with Crypto on write and
 * decrypted on read, and a failure at either point leaves that password null instead of aborting.
 */
package com.welletro.pocketcloudfree.rdp.data.sqlite;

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
import com.welletro.pocketcloudfree.rdp.RdgwTable;
import com.welletro.pocketcloudfree.rdp.RdpConnection;
import com.welletro.pocketcloudfree.rdp.RdpTable;
import com.welletro.pocketcloudfree.rdp.data.RdpDao;
import com.welletro.pocketcloudfree.secure.Crypto;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RdpDaoSQLiteImpl extends DatabaseValidatingDao implements RdpDao 
{
	private DatabaseManager dbManager;

	public RdpDaoSQLiteImpl() throws Exception
	{
		// Uses the shared DatabaseManager singleton; the other constructor takes an injected
		// manager instead.
		dbManager = DatabaseManager.getInstance();
	}
	
	public RdpDaoSQLiteImpl(DatabaseManager dbManager)
	{
		this.dbManager = dbManager;
	}

	@Override
	public DatabaseManager getDatabaseManager() 
	{
		return dbManager;
	}

	@Override
	public String getModuleName() 
	{
		return "rdp";
	}
	
	@Override
	public int getSchemaVersion() 
	{
		// Each case in updateSchema moves the schema one step, from N to N+1, so case 8 ends at
		// version 9.
		return 9;
	}

	@Override
	public void updateSchema(SQLiteDatabase db, int currentSchemaVersion) 
	{
		// No case breaks before case 8, so every later migration also runs. For example, version 5
		// adds frd, creates rdgw_connections, adds width and height, then encrypts gateway
		// passwords. A version of 9 or higher matches no case and changes nothing.
		switch(currentSchemaVersion)
		{
		case 0:
			db.execSQL("CREATE TABLE rdp_connections (" +
					"id integer primary key autoincrement, " +
					"address text, " +
					"port text ," +
					"user text, " +
					"password text, " +
					"resolution integer, " +
					"name text, " +
					"console integer, " +
					"creationDate long" +
			")");
			
		case 1:
			db.execSQL("ALTER TABLE rdp_connections ADD domain text");
			db.execSQL("ALTER TABLE rdp_connections ADD kblayout integer NOT NULL default (" + KeyboardLocale.US.id + ")");
			
		case 2:			
			// Runs before nla and the later columns exist, which is why it reads only the columns
			// named by getColumnsBeforeNla.
			obfuscatePasswordFields(db, "rdp_connections");
			
			// Errors from these drops are swallowed, so the rest of the migration still runs.
			try
			{
				db.execSQL("drop table if exists clouds");
				db.execSQL("drop table if exists beta");
			}
			catch (Exception ex)
			{
			}
			
			try
			{
				// Base database upgrades go through the singleton rather than the db passed in; a
				// failure is logged and the chain continues.
				DatabaseManager dbm = DatabaseManager.getInstance();
				dbm.upgradeBaseDB();
			}
			catch(Exception e)
			{
				LogWrapper.exception(e);
			}
			
		case 3:
			db.execSQL("ALTER TABLE rdp_connections ADD nla integer");
			
		case 4:
			db.execSQL("ALTER TABLE rdp_connections ADD tsgwaddress text");
			
		case 5:
			db.execSQL("ALTER TABLE rdp_connections ADD frd integer");
			
		case 6:
			db.execSQL("CREATE TABLE rdgw_connections (" +
						"id integer primary key autoincrement, " +
						"host text NOT NULL," +
						"use_rdp_creds integer NOT NULL default (1), " +
						"username text, " +
						"password text," +
						"domain text, " +
						"creationDate long" +
			")");
			
			// This column holds rdgw_connections.id and is the key the LEFT JOIN in getAll and
			// getById matches on.
			db.execSQL("ALTER TABLE rdp_connections ADD rdgw_id");
			
		case 7:
			db.execSQL("ALTER TABLE rdp_connections ADD width integer");
			db.execSQL("ALTER TABLE rdp_connections ADD height integer");
			
		case 8:
			// Gateway passwords stored before this version are plaintext; this step encrypts them
			// in place.
			encryptGatewayPasswords(db);
			break;
		}
	}

	@Override
	public void deleteAll() 
	{
		try
		{			
			SQLiteDatabase db = openAndValidate();
			
			if(db == null)
			{
				LogWrapper.e("Failed to delete all RDP connections.");
				return;
			}
			else
			{
				db.delete("rdp_connections", null, null);
				db.delete("rdgw_connections", null, null);
				String[] args = {"rdp", "0"};
				// Only manual RDP sort entries are removed; automatic entries and other connection
				// types keep their sort rows.
				db.delete("sorted_connections", "type=? AND is_automatic=?", args);
			}
		}
		finally
		{
			// Runs even on the early return, so the database opened by openAndValidate is always
			// closed here.
			close();
		}
	}

	@Override
	public void save(RdpConnection conn) 
	{
		// Automatic connections are never written, so from here on isAutomatic() is false and the
		// sort row stores is_automatic as 0, the value delete and createFromRow query for.
		if(conn.isAutomatic())
		{
			LogWrapper.e("Can not save automatic connection.");
			return;
		}
		
		try
		{			
			SQLiteDatabase db = openAndValidate();

			if(db == null)
			{
				LogWrapper.e("Failed to save manual RDP cnnection.");
				return;
			}
			else
			{				
				/*
				 *  Store the rd gateway settings in a separate table.
				 */
				ContentValues gateway = new ContentValues();
				gateway.put(RdgwTable.Columns.Host.name, conn.getRdgwHost());
				gateway.put(RdgwTable.Columns.UseRdpCredentials.name, conn.isUsingRdpCredentials());
				
				// When the gateway reuses the RDP credentials, its own credential columns are
				// cleared rather than left stale.
				if(conn.isUsingRdpCredentials())
				{
					gateway.putNull(RdgwTable.Columns.Username.name);
					gateway.putNull(RdgwTable.Columns.Password.name);
					gateway.putNull(RdgwTable.Columns.Domain.name);
				}
				else
				{
					gateway.put(RdgwTable.Columns.Username.name, conn.getRdgwUsername());
					// Null or empty gateway passwords are stored unchanged; only non-empty ones
					// are encrypted, matching how createFromRow skips decryption for them.
					if(StringUtils.isEmptyOrNull(conn.getRdgwPassword()))
					{
						gateway.put(RdgwTable.Columns.Password.name, conn.getRdgwPassword());
					}
					else
					{
						try
						{
							gateway.put(RdgwTable.Columns.Password.name, Crypto.encrypt(conn.getRdgwPassword()));
						}
						catch (Exception e)
						{
							LogWrapper.e("Failed to encrypt RD Gateway password, null value will be used.");
							gateway.putNull(RdgwTable.Columns.Password.name);
						}
					}
					gateway.put(RdgwTable.Columns.Domain.name, conn.getRdgwDomain());
				}
				
				// With no gateway id and a host, a new gateway row is inserted and its id is
				// stored on the connection before the rdp_connections row is built, so that row
				// links to it.
				if(conn.getRdgwId() == null && StringUtils.isNotEmptyOrNull(conn.getRdgwHost()))
				{
					/*
					 * If there is no rd gateway id, we are creating a new rd gateway in the db, and we associate the id with the rdp session.
					 */
					gateway.put(RdgwTable.Columns.CreationDate.name, System.currentTimeMillis());
					long rdgwId = db.insert("rdgw_connections", null, gateway);
					conn.setRdgwId(rdgwId);
				}
				else if(conn.getRdgwId() != null)
				{
					/*
					 * If there is an rdp gateway id and the rd gateway host address is null, we are deleting the existing rd gateway.
					 */
					if(StringUtils.isEmptyOrNull(conn.getRdgwHost()))
					{						
						LogWrapper.v("Deleting RD Gateway entry.");
						String[] args = {String.valueOf(conn.getRdgwId())};
						db.delete("rdgw_connections", RdgwTable.Columns.ID.name + "=?", args);
						// Clearing the id makes the RDGatewayId column below null, which unlinks
						// the deleted gateway.
						conn.setRdgwId(null);
						LogWrapper.w("Set rdgw id to null: " + (conn.getRdgwId() == null ? "NULL" : conn.getRdgwId()));
					}
					else
					{
						/*
						 *  If an rdp gateway exists and a host is specified, we're updating an existing rdp gateway.
						 */
						String[] args = {String.valueOf(conn.getRdgwId())};
						db.update("rdgw_connections", gateway, RdgwTable.Columns.ID.name + "=?", args);
					}
				}
				else
				{
					LogWrapper.w("Unhandled statement occured: " + conn.toString());
				}
				
				ContentValues values = new ContentValues();
				values.put(RdpTable.Columns.Host.name, conn.getAddress());
				values.put(RdpTable.Columns.Port.name, conn.getPort());
				// Resolution is saved both as a spinner index and as width and height;
				// createFromRow prefers width and height and uses the index only when either is
				// null.
				values.put(RdpTable.Columns.Resolution.name, ViewUtilities.getSpinnerIndexForResolution(conn.getResolution().width(), conn.getResolution().height()));
				values.put(RdpTable.Columns.EnableConsole.name, conn.getConsole());
				values.put(RdpTable.Columns.KeyboardLayout.name, conn.getKbLayout());
				values.put(RdpTable.Columns.EnableNLA.name, conn.getNla());
				values.put(RdpTable.Columns.EnableFileRedirection.name, conn.getFileRedirection());
				values.put(RdpTable.Columns.Width.name, conn.getResolution().width());
				values.put(RdpTable.Columns.Height.name, conn.getResolution().height());
				

				if(StringUtils.isNotEmptyOrNull(conn.getUser()))
					values.put(RdpTable.Columns.Username.name, conn.getUser());
				else
					values.putNull(RdpTable.Columns.Username.name);

				try 
				{
					if(StringUtils.isEmptyOrNull(conn.getPassword()))
						values.putNull(RdpTable.Columns.Password.name);
					else
						values.put(RdpTable.Columns.Password.name, Crypto.encrypt(conn.getPassword()));
				} 
				catch (Exception e) 
				{
					// The connection is still saved, but with no stored password.
					LogWrapper.e("Failed to encrypt password, null value will be used.");
					values.putNull(RdpTable.Columns.Password.name);
				}

				if(StringUtils.isEmptyOrNull(conn.getName()))
					values.putNull(RdpTable.Columns.Label.name);
				else
					values.put(RdpTable.Columns.Label.name, conn.getName());

				if(StringUtils.isEmptyOrNull(conn.getDomain()))
					values.putNull(RdpTable.Columns.Domain.name);
				else
					values.put(RdpTable.Columns.Domain.name, conn.getDomain());
				
				 values.put(RdpTable.Columns.RDGatewayId.name, conn.getRdgwId());
				
				// A negative id marks an unsaved connection (newImpl sets -1), so this branch
				// inserts; otherwise the existing row is updated in place.
				if(conn.getId() < 0)
				{
					values.put(RdpTable.Columns.CreationDate.name, System.currentTimeMillis());
					
					long id = db.insert("rdp_connections", null, values);
					conn.setId(id);
					
					// The sort entry is created only on first insert; updates keep the
					// connection's existing sort position.
					int sortId = getNewSortId(dbManager.getContext(), conn.isAutomatic());
					conn.setSortId(sortId);
					
					ContentValues cv = new ContentValues();
					cv.put(SortedConnectionTable.Columns.CONNECTION_ID.name, id);
					cv.put(SortedConnectionTable.Columns.IS_AUTOMATIC.name, conn.isAutomatic());
					cv.put(SortedConnectionTable.Columns.TYPE.name, "rdp");
					cv.put(SortedConnectionTable.Columns.SORTED_ID.name, sortId);
					
					db.insert("sorted_connections", null, cv);
				}
				else
				{
					String[] args = {String.valueOf(conn.getId())};
					db.update("rdp_connections", values, RdpTable.Columns.ID.name + "=?", args);
				}
			}
		}
		finally
		{
			// Runs on every path after the automatic-connection check, including the early return
			// when no database is available.
			close(); 
		}
	}

	@Override
	public List<RdpConnection> getAll() 
	{
		SQLiteDatabase db = openAndValidate();
		List<RdpConnection> connections = new ArrayList<RdpConnection>();

		if(db == null)
		{
			LogWrapper.e("No database, returning empty list of manual rdp connections.");
		}
		else
		{
			SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
			// The LEFT JOIN keeps connections without a gateway, and their gateway columns come
			// back null.
			rawquery.setTables("rdp_connections LEFT JOIN rdgw_connections ON rdp_connections.rdgw_id=rdgw_connections.id");
			String query = rawquery.buildQuery(null, null, null, null, null, null, null);	

			try
			{
				Cursor c = db.rawQuery(query, null);

				// An empty table leaves the list empty; an exception mid-read keeps the rows
				// already added.
				if(c.moveToFirst())
				{
					do
					{
						connections.add(createFromRow(c));
					} while(c.moveToNext());
				}

				c.close();
			}
			catch(Exception e)
			{
				LogWrapper.e("Failed to get all manual rdp connections.", e);
			}
		}

		// Never null: a missing database or a failed query yields an empty or partial list.
		return connections;
	}

	@Override
	public RdpConnection getById(String id) 
	{
		SQLiteDatabase db = openAndValidate();
		RdpConnection connection = null;
		
		if(db == null)
		{
			LogWrapper.e("Failed to get RDP connection object by id, returning null.");
		}
		else
		{
			SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
			rawquery.setTables("rdp_connections LEFT JOIN rdgw_connections ON rdp_connections.rdgw_id=rdgw_connections.id");
			// The id is bound as a parameter instead of being concatenated into the SQL.
			rawquery.appendWhere("rdp_connections.id=?");
			String query = rawquery.buildQuery(null, null, null, null, null, null, null);	

			try
			{
				Cursor c = db.rawQuery(query, new String[] {id});

				if(c.moveToFirst())
				{
					LogWrapper.v("Getting single connection instance by id " + id);
					
					// id is the primary key, so at most one row matches; the loop keeps the last
					// row read.
					do
					{
						connection = createFromRow(c);
					} while(c.moveToNext());
				}

				c.close();
			}
			catch(Exception e)
			{
				LogWrapper.e("Failed to get manual rdp connection by id.", e);
			}

		}

		// Null when no row matches, the database is unavailable or the query throws.
		return connection;
	}

	@Override
	public void delete(RdpConnection delete) 
	{
		if(delete.isAutomatic())
			LogWrapper.e("Trying to delete automatic connection using manual template!");
		else
			try
			{
				SQLiteDatabase db = openAndValidate();

				if(db == null)
				{
					LogWrapper.e("Cannot delete manual rdp connections, no database!");
				}
				else
				{
					String[] args = {String.valueOf(delete.getId())};
					// The linked gateway row is deleted with the connection, since each gateway
					// row belongs to a single connection.
					db.delete("rdp_connections", "id=?", args);
					
					if(delete.getRdgwId() != null)
					{
						String[] rdgwArgs = {String.valueOf(delete.getRdgwId())};
						db.delete("rdgw_connections", "id=?", rdgwArgs);
					}
					
					String[] args2 = {String.valueOf(delete.getId()), "rdp", "0"};
					// The sort entry is matched on id, type and manual flag, the same key
					// createFromRow reads it by.
					db.delete("sorted_connections", "connection_id=? AND type=? and is_automatic=?", args2);
				}
			}
			catch(Exception e)
			{
				LogWrapper.e("Failed to delete manual rdp connections.");
			}
	}

	public RdpConnectionSQLiteImpl createFromRow(Cursor c) 
	{
		RdpConnectionSQLiteImpl conn = new RdpConnectionSQLiteImpl();

		// Columns are read by fixed RdpTable indexes, so those indexes must match the column order
		// the migrations produce.
		conn.setId(c.getLong(RdpTable.Columns.ID.index));
		conn.setAddress(c.getString(RdpTable.Columns.Host.index));
		conn.setPort(c.getString(RdpTable.Columns.Port.index));
		conn.setCreationDate(c.getLong(RdpTable.Columns.CreationDate.index));
		conn.setDomain(c.getString(RdpTable.Columns.Domain.index));
		conn.setKbLayout(c.getInt(RdpTable.Columns.KeyboardLayout.index));
		
		if(c.isNull(RdpTable.Columns.Username.index))
			conn.setUser(null);
		else
			conn.setUser(c.getString(RdpTable.Columns.Username.index));

		try 
		{
			// Any exception from decryption, whatever the stored value, leaves the password null.
			conn.setPassword(Crypto.decrypt(c.getString(RdpTable.Columns.Password.index)));
		} 
		catch (Exception e) 
		{
			LogWrapper.e("Failed to decrpyt password, storing null value.");
			conn.setPassword(null);
		}

		if(c.isNull(RdpTable.Columns.Label.index))
			conn.setName(null);
		else
			conn.setName(c.getString(RdpTable.Columns.Label.index));
		
		// Rows created before the console, nla or frd columns existed hold NULL, which reads as 0
		// (disabled).
		if(c.isNull(RdpTable.Columns.EnableConsole.index))
			conn.setConsole(0);
		else
			conn.setConsole(c.getInt(RdpTable.Columns.EnableConsole.index));
		
		if(c.isNull(RdpTable.Columns.EnableNLA.index))
			conn.setNla(0);
		else
			conn.setNla(c.getInt(RdpTable.Columns.EnableNLA.index));
		
		if(c.isNull(RdpTable.Columns.EnableFileRedirection.index))
			conn.setFileRedirection(0);
		else
			conn.setFileRedirection(c.getInt(RdpTable.Columns.EnableFileRedirection.index));
		
		
		if(c.isNull(RdpTable.Columns.RDGatewayId.index))
		{
			conn.setRdgwId(null);
			conn.setRdgwHost(null);
			conn.setRdgwUsername(null);
			conn.setRdgwPassword(null);
			conn.setRdgwDomain(null);
			// With no linked gateway, the connection is set to use its own RDP credentials.
			conn.enableRdpCredentials(true);
		}
		else
		{
			conn.setRdgwId(c.getLong(RdpTable.Columns.RDGatewayId.index));
			// Gateway columns follow the rdp_connections columns in the joined row.
			int offset = 17;
			// The migrations give rdp_connections 17 columns (11 from versions 0–1, then nla,
			// tsgwaddress, frd, rdgw_id, width, height), so gateway column i sits at cursor
			// position i + 17.
			conn.setRdgwHost(c.getString(RdgwTable.Columns.Host.index + offset));
			conn.setRdgwUsername(c.getString(RdgwTable.Columns.Username.index + offset));
			String rdgwPassword = c.getString(RdgwTable.Columns.Password.index + offset);
			if(StringUtils.isEmptyOrNull(rdgwPassword))
			{
				conn.setRdgwPassword(rdgwPassword);
			}
			else
			{
				try
				{
					conn.setRdgwPassword(Crypto.decrypt(rdgwPassword));
				}
				catch (Exception e)
				{
					LogWrapper.e("Failed to decrypt RD Gateway password, storing null value.");
					conn.setRdgwPassword(null);
				}
			}
			conn.setRdgwDomain(c.getString(RdgwTable.Columns.Domain.index + offset));
			// use_rdp_creds is stored as 1 or 0; any value other than 1 reads as false.
			conn.enableRdpCredentials(c.getInt(RdgwTable.Columns.UseRdpCredentials.index + offset) == 1);
		}
		
		// Rows saved before width and height existed hold only the resolution index, which
		// ViewUtilities converts back to pixel dimensions.
		if(c.isNull(RdpTable.Columns.Width.index) || c.isNull(RdpTable.Columns.Height.index))
		{			
			// FALLBACK: Grab resolution as integer and convert to dimension.
			int[] res = ViewUtilities.getResolution(c.getInt(RdpTable.Columns.Resolution.index));
			conn.setResolution(new Rect(0, 0, res[0], res[1]));
		}
		else
		{
			conn.setResolution(new Rect(0, 0, c.getInt(RdpTable.Columns.Width.index), c.getInt(RdpTable.Columns.Height.index)));
		}

		String[] args = {String.valueOf(conn.getId()), "rdp", "0"};
		/*
		 * Grab the sort id from the sort id table so we can sort the connections.
		 */
		try
		{
			// Queries through dbManager.getDB() instead of the joined cursor's database; if no
			// sort row matches, the sort id is left unset.
			Cursor c2 = dbManager.getDB().query("sorted_connections", 
					null, 
					"connection_id=? AND type=? AND is_automatic=?", 
							args, 
							null, 
							null, 
							null);

			if(c2.moveToFirst())
				conn.setSortId(c2.getInt(SortedConnectionTable.Columns.SORTED_ID.index));

			c2.close();

		}
		catch(SQLiteException e)
		{
			// An error naming sorted_connections is treated as that table being absent during
			// migration and is logged at info level only.
			if(e.getMessage() != null && e.getMessage().contains("sorted_connections"))
				LogWrapper.i("Database migrating connections.");
			else
				LogWrapper.e("Unhandled exception while querying auto rdp connection.", e);
		}
		
		return conn;
	}

	@Override
	public RdpConnection newImpl() 
	{
		RdpConnection connection = new RdpConnectionSQLiteImpl();
		// -1 marks the object as unsaved, so save inserts it instead of updating.
		connection.setId(-1);
		return connection;
	}

	private String[] getColumnsBeforeNla()
	{
		String[] columns = {
				"id",
				"address",
				"port",
				"user", 
				"password",
				"resolution",
				"name",
				"console",
				"creationDate",
				"domain",
				"kblayout",
		};

		return columns;
	}
	
	private void encryptGatewayPasswords(SQLiteDatabase db)
	{
		String[] columns = {"id", "password"};
		// Null and empty passwords are skipped, so only stored values get encrypted.
		Cursor c = db.query("rdgw_connections", columns, "password IS NOT NULL AND password != ''", null, null, null, null);

		try
		{
			while(c.moveToNext())
			{
				ContentValues values = new ContentValues();

				try 
				{
					values.put("password", Crypto.encrypt(c.getString(1)));
				} 
				catch (Exception e) 
				{
					LogWrapper.e("Failed to encrypt RD Gateway password, storing null value.");
					LogWrapper.exception(e);
					// A failed encryption clears the stored password instead of leaving plaintext.
					values.putNull("password");
				}

				String[] whereArgs = {String.valueOf(c.getLong(0))};
				db.update("rdgw_connections", values, "id=?", whereArgs);
			}
		}
		finally
		{
			// The cursor is closed even if an update throws.
			c.close();
		}
	}
	
	private void obfuscatePasswordFields(SQLiteDatabase db, String table)
	{
		// Every row is rewritten, whatever its password; a failed encryption stores null for that
		// row.
		Cursor c = db.query(table, getColumnsBeforeNla(), null, null, null, null, null);

		if(c.moveToFirst())
		{
			do
			{
				ContentValues values = new ContentValues();

				try 
				{
					values.put("password", Crypto.encrypt(c.getString(4)));
				} 
				catch (Exception e) 
				{
					LogWrapper.e("Failed to encrypt password, storing null value.");
					LogWrapper.exception(e);
					values.putNull("password");
				}

				String[] whereArgs = {String.valueOf(c.getLong(0))};
				db.update(table, values, "id=?", whereArgs);

			} while(c.moveToNext());
		}

		c.close();
	}
	
}
