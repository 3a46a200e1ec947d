/*
 * Migrates saved connections and preferences from an older SQLite layout into the current store.
 * migrateAll first reads a schema version for each connection module, then walks each legacy table
 * in a fixed order, calling a per-row converter that it finds by reflection. The connection
 * converters build SessionInfo objects that are collected in one list. The key-value and settings
 * converters write straight into the Settings preference editor. The database and context live in
 * static fields set by migrateAll, and the converters and lookup helpers read them, so migrateAll
 * must run first; the collected sessions are saved only after every table has been read.
 */
package com.welletro.pocketcloudfree.persistence.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.keyboard.KeyboardLocale;
import com.welletro.pocketcloudfree.persistence.DBManager;
import com.welletro.pocketcloudfree.secure.Crypto;
import com.welletro.pocketcloudfree.settings.Settings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The converters are public because Class.getMethod, used in migrateAll, finds only public
 * methods; renaming one or narrowing its access makes the lookup throw.
 */
public class MigrationUtil {
	
	/**
	 * These names must match the legacy tables. A missing table makes the query in migrate throw,
	 * which is logged as a warning and skipped.
	 */
	private static final String MODULES_TABLE_NAME           = "module_versions";
	private static final String RDP_TABLE_NAME               = "rdp_connections";
	private static final String VNC_TABLE_NAME               = "vnc_connections";
	private static final String AUTO_RDP_TABLE_NAME          = "automatic_rdp_connections";
	private static final String AUTO_VNC_TABLE_NAME          = "automatic_vnc_connections";
	private static final String VIEW_TABLE_NAME              = "view_connections";
	private static final String KV_TABLE_NAME                = "key_value_pairs";
	private static final String SETTINGS_TABLE_NAME          = "settings";
	private static final String SORTED_TABLE_NAME            = "sorted_connections";
	private static final String RDGW_TABLE_NAME              = "rdgw_connections";
	/**
	 * getPort falls back to these ports when the stored port is null or does not parse.
	 */
	private static final int DEFAULT_VIEW_PORT = 443;
	private static final int DEFAULT_RDP_PORT = 3389;
	private static final int DEFAULT_VNC_PORT = 5900;
	/**
	 * Both values are computed once, at class load, by the static block below.
	 */
	private static final int DEFAULT_WIDTH;
	private static final int DEFAULT_HEIGHT;
	
	/**
	 * These are set on each migrateAll call and read by every converter and helper, which
	 * therefore depend on migrateAll having run.
	 */
	private static SQLiteDatabase db;
	private static Context cntxt;
	
	/**
	 * These names are matched against the module column of the versions table and are also passed
	 * as the type filter to getSortId. Automatic connections reuse the rdp and vnc names with the
	 * automatic flag rather than the automatic_* names.
	 */
	public static final String 
		module_rdp      = "rdp", 
		module_vnc      = "vnc",
		module_auto_rdp = "automatic_rdp", 
		module_auto_vnc = "automatic_vnc",
		module_view     = "view";
	
	static {
		// Resolution index 0 is also the default that the converters pass to DBUtils.getInt when
		// reading a resolution-type column.
		final int orientation = 0;
		// getResolution returns width at [0] and height at [1], as every caller here indexes it.
		DEFAULT_WIDTH  = ViewUtilities.getResolution(orientation)[0];
		DEFAULT_HEIGHT = ViewUtilities.getResolution(orientation)[1];
	}
	
	public static void migrateAll(SQLiteDatabase db, Context cntxt) {
		MigrationUtil.db    = db;
		MigrationUtil.cntxt = cntxt;
		// Every version starts at 0, so a module absent from the table, or a failed read, counts
		// as the oldest schema and takes every "schemaVersion < N" branch in the converters.
		int autoRdpSV       = 0;
		int autoVncSV       = 0;
		int rdpSV           = 0;
		int vncSV           = 0;
		int viewSV          = 0;
		ArrayList<SessionInfo> connections = new ArrayList<SessionInfo>();
		
		try {
			// Only column 1 (the module name) and column 2 (the version) are read; column 0 is
			// ignored.
			Cursor c = db.query(MODULES_TABLE_NAME, null, null, null, null, null, null );
			if (c.moveToFirst()) {
				do {
					// Unknown module names fall through every branch and change nothing. A null
					// name throws, which ends the loop in the catch below and leaves the remaining
					// versions at 0.
					String module  = c.getString(1);
					int versionNum = c.getInt(2);
					
					if (module.equals(module_auto_rdp)) {
						autoRdpSV = versionNum;
					}
					else if (module.equals(module_auto_vnc)) {
						autoVncSV = versionNum;
					}
					else if (module.equals(module_vnc)) {
						vncSV = versionNum;
					}
					else if (module.equals(module_rdp)) {
						rdpSV = versionNum;
					}
					else if (module.equals(module_view)) {
						viewSV = versionNum;
					}
				} while (c.moveToNext());
			}
			c.close();
			
		}
		catch (Exception e) {
			// The failure is only logged, and migration goes on with whatever versions were read
			// before it.
			LogWrapper.w("Migration exception occurred.", e);
		}
		
		Class<?> clazz = MigrationUtil.class;
		// The types must match the converter signatures exactly, with primitive int rather than
		// Integer, or getMethod throws NoSuchMethodException.
		Class<?>[] CM_ARGS = new Class[] {
			Cursor.class,
			int.class
		};
		Class<?>[] SETTING_ARGS = new Class[] {
			Cursor.class
		};
		
		// All lookups share one try, so a failed getMethod skips that table and every later one.
		// Sessions collected before the failure are still saved below.
		try {
			{
				// The table order here fixes the order of the list, and so the order in which
				// sessions are saved: auto RDP, auto VNC, RDP, VNC, then VIEW.
				Method m = clazz.getMethod("migrateAutoRDPConnection", CM_ARGS);
				migrate(AUTO_RDP_TABLE_NAME, autoRdpSV, connections, m);
			}
			
			{
				Method m = clazz.getMethod("migrateAutoVNCConnection", CM_ARGS);
				migrate(AUTO_VNC_TABLE_NAME, autoVncSV, connections, m);
			}
			
			{
				Method m = clazz.getMethod("migrateRDPConnection", CM_ARGS);
				migrate(RDP_TABLE_NAME, rdpSV, connections, m);
			}
			
			{
				Method m = clazz.getMethod("migrateVNCConnection", CM_ARGS);
				migrate(VNC_TABLE_NAME, vncSV, connections, m);
			}
			
			{
				Method m = clazz.getMethod("migrateVIEWConnection", CM_ARGS);
				migrate(VIEW_TABLE_NAME, viewSV, connections, m);
			}
			
			{
				// These two converters return nothing and write into preferences themselves, so
				// they use the one-argument migrate overload.
				Method m = clazz.getMethod("migrateKeyValuePairs", SETTING_ARGS);
				migrate(KV_TABLE_NAME, m);
			}
			
			{
				Method m = clazz.getMethod("migrateSettings", SETTING_ARGS);
				migrate(SETTINGS_TABLE_NAME, m);
			}
		}
		catch (Exception e) {
			LogWrapper.e("Couldn't execute method.", e);
		}
		
		// Saving happens only after every read has finished. Rows whose converter threw were never
		// added, so they are not saved.
		for (SessionInfo c : connections) {
			DBManager.save(db, c);
		}
	}

    /**
     * Runs the converter once per row, with the cursor already positioned on that row. A failing
     * row is logged and the loop moves on to the next row; a failing query is logged as a warning
     * and the whole table is skipped.
     */
    private static void migrate(final String table, final Method method) {
        try {
            final Cursor c = db
            		.query(table, null, null, null, null, null, null);
            LogWrapper.w("Row count for " + table + " = " + c.getCount());
			if (c.moveToFirst()) {
				do {
					try {
						// The receiver is null because the converters are static. The converter
						// reads the current row from the shared cursor.
						method.invoke(null, c);
					} catch (final Exception e) {
						// getPosition is zero-based, so the first row is reported as row 0.
						final int row = c.getPosition();
						LogWrapper.e("Failed to migrate row: " + row, e);
						e.printStackTrace();
					}
				} while (c.moveToNext());
			}
			c.close();
        } catch (final Exception e) {
            LogWrapper.w("Query failed, " + table + " probably doesn't exist.", e);
        }
    }
    
    /**
     * This is the connection variant: it passes the module's schema version on every call and
     * keeps each returned SessionInfo.
     */
    private static void migrate(final String table, final int schema, 
    		final ArrayList<SessionInfo> connections, final Method m) {
        try {
			final Cursor c = db.query(table, null, null, null, null, null, null);
			if (c.moveToFirst()) {
				do {
					try {
						m.setAccessible(true);
						// Method.invoke wraps any exception from the converter in
						// InvocationTargetException. The catch below then skips that row, so no
						// partial session is added.
						SessionInfo session = (SessionInfo) m.invoke(null, c, schema);
						connections.add(session);
					} catch (final Exception e) {
						final int row = c.getPosition();
						LogWrapper.e("Failed to migrate row: " + row, e);
					}
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			LogWrapper.w("Query failed, " + table
					+ " probably doesn't exist.", e);
		}
    }
    
    /**
     * The converter seeds defaults first, then overwrites them column by column in index order, so
     * a later column wins over an earlier one. For example, stored width and height in columns 18
     * and 19 replace the resolution set from column 5.
     */
    public static SessionInfo migrateVIEWConnection(Cursor c, int schemaVersion) throws Exception {
    	SessionInfo agent = new SessionInfo();
    	agent.put(SessionFields.discovered, false);
    	agent.put(SessionFields.protocol, SessionInfo.PROTO_VIEW);
    	agent.put(SessionFields.operatingSystem, 0);
    	// Legacy view rows carry no host id, so each migrated row gets a fresh random one.
    	agent.put(SessionFields.hostId, UUID.randomUUID().toString());
    	agent.put(SessionFields.keyboardLocale, KeyboardLocale.US.id);
    	agent.put(SessionFields.resolutionWidth, DEFAULT_WIDTH);
    	agent.put(SessionFields.resolutionHeight, DEFAULT_HEIGHT);
    	
    	// The loop is bounded by the actual column count, so an older table with, for example, 18
    	// columns never reaches cases 18 and 19 and keeps the seeded resolution.
    	for (int i = 0; i < c.getColumnCount(); i++) {
    		switch(i) {
    		case 0: // id
    			// The sort id is looked up with type "view" and automatic false; getSortId returns
    			// -1 when no match exists.
    			agent.put(SessionFields.sortId, getSortId(c.getInt(0), 
    					MigrationUtil.module_view, false));
    			break;
    		case 1:
    		case 2:
    		case 3:
    		case 4:
    			break; // NOT NEEDED
    		case 5: // Window Size Type
    			// Only schemas below 5 derive the resolution from the window-size type. From
    			// schema 5 on, columns 18 and 19 supply it.
    			if (schemaVersion < 5) {
    				int index = DBUtils.getInt(c, i, 0);
    				int[] res = ViewUtilities.getResolution(index);
    				agent.put(SessionFields.resolutionWidth, res[0]);
    				agent.put(SessionFields.resolutionHeight, res[1]);
    			}
    			break;
    		case 6: // Name
    			agent.put(SessionFields.name, DBUtils.getString(c, i, null));
    			break;
    		case 7: //Console
    			agent.put(SessionFields.consoleEnabled, DBUtils.getBool(c, i, false));
    			break;
    		case 8: // Address
    			agent.put(SessionFields.hostAddress, DBUtils.getString(c, i, null));
    			break;
    		case 9: // Port
    			agent.put(SessionFields.hostPort, getPort(c, i, DEFAULT_VIEW_PORT));
    			break;
    		case 10: //Username
    			agent.put(SessionFields.username, DBUtils.getString(c, i, null));
    			break;
    		case 11: // Password
    			String password = DBUtils.getString(c, i, null);
				// Rows from schemas below 4 are passed through Crypto.encrypt; later schemas are
				// copied unchanged. A null password stays null.
				if (schemaVersion < 4 && password != null) {
					password = Crypto.encrypt(password);
				}
				agent.put(SessionFields.password, password);
				break;
    		case 12: // Domain
    			agent.put(SessionFields.domain, DBUtils.getString(c, i, null));
    			break;
    		case 13: // View Desktop
    			agent.put(SessionFields.viewDesktop, DBUtils.getString(c, i, null));
    			break;
    		case 14: // SSL Enabled
    			agent.put(SessionFields.sslEnabled, DBUtils.getBool(c, i, false));
    			break;
    		case 15:
    		case 16:
    			break; // NOT NEEDED
    		case 17: 
    			agent.put(SessionFields.keyboardLocale,
    					DBUtils.getInt(c, i, KeyboardLocale.US.id));
    			
    			break;
    		case 18:
    			// The explicit width and height apply when stored; rows saved before schema 5
    			// hold NULL here and keep the resolution set above.
    			if (!c.isNull(i)) {
    				agent.put(SessionFields.resolutionWidth,  
    						DBUtils.getInt(c, i, DEFAULT_WIDTH));
    			}
    			break;
    		case 19:
    			if (!c.isNull(i)) {
    				agent.put(SessionFields.resolutionHeight,  
    						DBUtils.getInt(c, i, DEFAULT_HEIGHT));
    			}
    			break;
    		default:
    			LogWrapper.e("Unknown view column " + i);
    			break;
    		}
    	}
    	
    	// For schemas 0 to 2, a keyboard locale that reads back as 0 is replaced with the US id,
    	// whether it came from column 17 or was never set.
    	switch (schemaVersion) {
    	case 0:
    	case 1:
    	case 2:
    		if (agent.optInt(SessionFields.keyboardLocale.name()) == 0) {
    			agent.put(SessionFields.keyboardLocale, KeyboardLocale.US.id);
    		}
    		break;
    	}
    	
    	return agent;
    }
    
    /**
     * Returns the value in column 4 of the first sorted_connections row that matches the id, type
     * and automatic flag, with the flag passed as "1" or "0". It returns -1 when no row matches or
     * when the query throws.
     */
    private static int getSortId(int connectionId, String type, boolean automatic) {
    	Cursor c = null;
    	int sortId = -1;
    	try {
    		String id = String.valueOf(connectionId);
    		String[] args = new String[] {
    				id, 
    				type, 
    				automatic ? "1" :"0"
    		};
    		c = db.query(SORTED_TABLE_NAME, null, 
    				"connection_id=? AND type=? AND is_automatic=?", 
    				args, null, null, null);
    		// Only the first matching row is used; any duplicates are ignored.
    		if (c.moveToFirst()) {
    			sortId = DBUtils.getInt(c, 4, -1);
    		}
    	} catch (Exception e) {
    		// use reasonable default
    	} finally {
    		if (c != null) {
    			c.close();
    		}
    	}
    	return sortId;
    }

	/**
	 * Converts a discovered RDP row. Unlike manual rows, it marks the session discovered and
	 * preferred, and it takes the host id from column 2 instead of generating one.
	 */
	public static SessionInfo migrateAutoRDPConnection(Cursor c, int schemaVersion) throws Exception {
		SessionInfo agent = new SessionInfo();
		agent.put(SessionFields.discovered, true);
		agent.put(SessionFields.protocol, SessionInfo.PROTO_RDP);
		agent.put(SessionFields.operatingSystem, 0);
		agent.put(SessionFields.keyboardLocale, KeyboardLocale.US.id);
		agent.put(SessionFields.resolutionWidth, DEFAULT_WIDTH);
		agent.put(SessionFields.resolutionHeight, DEFAULT_HEIGHT);
		// discovered connections are marked as preferred
		agent.put("preferred", true);
		for (int i = 0; i < c.getColumnCount(); i++) {
			switch(i) {
			case 0: // id
				// The lookup uses type "rdp" with automatic true to separate these rows from
				// manual RDP rows of the same id.
				agent.put(SessionFields.sortId, getSortId(
						c.getInt(i), MigrationUtil.module_rdp, true));
				break;
			case 1: // address
				agent.put(SessionFields.hostAddress, DBUtils.getString(c, i, null));
				break;
			case 2: // host id
				agent.put(SessionFields.hostId, DBUtils.getString(c, i, null));
				break;
			case 3:
			case 10: // not migrated
				break;
			case 4: // port
				agent.put(SessionFields.hostPort, getPort(c, i, DEFAULT_RDP_PORT));
				break;
			case 5: // username
				agent.put(SessionFields.username, DBUtils.getString(c, i, null));
				break;
		    case 6: // password
				String password = DBUtils.getString(c, i, null);
				// For schemas below 2, the non-null stored value is read again and passed through
				// Crypto.encrypt. From schema 2 on, it is copied unchanged.
				if (schemaVersion < 2 && password != null) {
					password = Crypto.encrypt(c.getString(i));
				}
				agent.put(SessionFields.password, password);
				break;
			case 7: // resolution type 
				// Columns 15 and 16 come later in the loop and overwrite this pair when they
				// exist. A null width there is stored as whatever DBUtils.getInt returns for
				// DEFAULT_WIDTH rather than kept from this pair.
				int index = DBUtils.getInt(c, i, 0);
				int[] res = ViewUtilities.getResolution(index);
				agent.put(SessionFields.resolutionWidth, res[0]);
				agent.put(SessionFields.resolutionHeight, res[1]);
				break;
			case 8: // custom description
				agent.put(SessionFields.name, DBUtils.getString(c, i, null));
				break;
			case 9: // console
				agent.put(SessionFields.consoleEnabled, DBUtils.getBool(c, i, false));
				break;
		
			case 11: // keyboard id
				agent.put(SessionFields.keyboardLocale, 
						DBUtils.getInt(c, i, KeyboardLocale.US.id));
				break;
			case 12: // Domain
				agent.put(SessionFields.domain, DBUtils.getString(c, i, null));
				break;
			case 13: // NLA Enabled
				agent.put(SessionFields.nlaEnabled, DBUtils.getBool(c, i, false));
				break;
			case 14: // Flash Redirection 
				agent.put(SessionFields.flashMemoryRedirectionEnabled, 
						DBUtils.getBool(c, i, false));
				break;
			case 15: // Resolution Width
				agent.put(SessionFields.resolutionWidth, DBUtils.getInt(c, i, DEFAULT_WIDTH));
				break;
			case 16: // Resolution Height 
				agent.put(SessionFields.resolutionHeight, DBUtils.getInt(c, i, DEFAULT_HEIGHT));
				break;
			case 17:
				agent.put(SessionFields.companionVersion, DBUtils.getString(c, i, null));
				break;
			default:
				LogWrapper.e("Unhnalded auto rdp column index " + i);
				break;
			}
		}
		return agent;
	}
	
	/**
	 * Reads the port as text and parses it: "3390" gives 3390. Text that does not parse, such as
	 * "abc", logs a warning and returns the default; a null value returns the default with no
	 * warning.
	 */
	private static int getPort(Cursor c, int i, int defaultPort) {
		if (!c.isNull(i)) {
			try {
				return Integer.valueOf(c.getString(i));
			}
			catch(Exception e) {
				LogWrapper.w("Failed to get port, using default " + defaultPort);
			}
		}
		return defaultPort;
	}


	/**
	 * Converts a discovered VNC row. No keyboard or resolution values are seeded, and the password
	 * is copied as stored, with no schema-dependent step.
	 */
	public static SessionInfo migrateAutoVNCConnection(Cursor c, int schemaVersion) throws Exception {
		SessionInfo agent = new SessionInfo();
		agent.put(SessionFields.discovered, true);
		agent.put(SessionFields.protocol, SessionInfo.PROTO_VNC);
		agent.put(SessionFields.operatingSystem, 0);
		// discovered connections are marked as preferred
		agent.put("preferred", true);
		
		for (int i = 0; i < c.getColumnCount(); i++) {
			switch(i) {
			case 0: // id
				agent.put(SessionFields.sortId, getSortId(c.getInt(i), MigrationUtil.module_vnc, true));
				break;
			case 1: // address
				agent.put(SessionFields.hostAddress, DBUtils.getString(c, i, null));
				break;
			case 2: // host id
				agent.put(SessionFields.hostId, DBUtils.getString(c, i, null));
				break;
			case 3:
			case 7: // not migrated
				break;
			case 4: // port
				agent.put(SessionFields.hostPort, getPort(c, i, DEFAULT_VNC_PORT));
				break;
			case 5: // username
				agent.put(SessionFields.username, DBUtils.getString(c, i, null));
				break;
			case 6: // password
				agent.put(SessionFields.password, DBUtils.getString(c, i, null));
				break;
			case 8: // name
				agent.put(SessionFields.name, DBUtils.getString(c, i, null));
				break;
			case 9: 
				// Column 9 replaces the operating system value of 0 seeded above.
				agent.put(SessionFields.operatingSystem, DBUtils.getInt(c, i, 0));
				break;
			case 10: 
				agent.put(SessionFields.companionVersion, DBUtils.getString(c, i, null));
				break;
			default:
				LogWrapper.e("Unhandled auto vnc column index " + i);
				break;
			}
		}
		return agent;
	}
	
	/**
	 * Handles one row as a key (column 1) and value (column 2), read with empty-string defaults.
	 * Each known key is written to its Settings key; an unknown key is only logged.
	 */
	public static void migrateKeyValuePairs(Cursor c) {
		String key = DBUtils.getString(c, 1, "");
		String val = DBUtils.getString(c, 2, "");
		SharedPreferences.Editor editor =
				Settings.getInstance(cntxt).getEditor();
		
		if (key.equals("common_Rate app")) {
			editor.putBoolean(Settings.Key.RateAppEnabled.name(), DBUtils.parseBool(val, 1));
		} else if (key.equals("getUserUrl")) {
			editor.putString(Settings.Key.SB_USER_URL.name(), val);
		} else if (key.equals("common_Rate Connections Loop")) {
			editor.putInt(Settings.Key.RateAppCount.name(), DBUtils.parseInt(val, 0));
		} else if (key.equals("common_TP Compact")) {
			editor.putBoolean(Settings.Key.EnableCompactTP.name(), DBUtils.parseBool(val, 1));
		} else if (key.equals("common_Sound Quality")) {
			editor.putInt(Settings.Key.SoundQuality.name(), DBUtils.parseInt(val, 3));
		} else if (key.equals("common_SSL Cert Accept")) {
			editor.putBoolean(Settings.Key.AcceptAllCertificates.name(), DBUtils.parseBool(val, 0));
		} else if (key.equals("common_Status Bar Enabled")) {
			editor.putBoolean(Settings.Key.EnableStatusBar.name(), DBUtils.parseBool(val, 0));
		} else if (key.equals("common_Google Username")) {
			// Only the Google user name, the Google password and the license key are passed
			// through Crypto.decrypt before storing. All other values are stored as read or
			// parsed.
			String tmp = Crypto.decrypt(val);
			editor.putString(Settings.Key.GoogleEmail.name(), tmp);
		} else if (key.equals("common_Google Password")) {
			String tmp = Crypto.decrypt(val);
			editor.putString(Settings.Key.GooglePassword.name(), tmp);
		} else if (key.equals("common_run_admob_validation")) {
			editor.putBoolean(Settings.Key.isAdMobValidated.name(), DBUtils.parseBool(val, 0));
		} else if (key.equals("common_License UID")) {
			editor.putString(Settings.Key.WELicenseUID.name(), val);
		} else if (key.equals("common_License")) {
			String tmp = Crypto.decrypt(val);
			editor.putString(Settings.Key.WELicenseKey.name(), tmp);
		} else if (key.equals("common_License Email")) {
			editor.putString(Settings.Key.WELicenseEmail.name(), val);
		} else if (key.equals("common_License Token")) {
			editor.putString(Settings.Key.WEAuthToken.name(), val);
		}
		else {
			LogWrapper.w("Unknown key-value pair: " + key + ", " + val);
		}
		// The editor is committed once per row, so each row is written before the next one is
		// read. A row that throws before this point loses only its own values.
		editor.commit();
	}
	
	/**
	 * Columns 1 to 9 map by position to boolean settings, each with its own default. Every row
	 * writes the same keys, so with several rows the last one wins.
	 */
	public static void migrateSettings(Cursor c) {
		Settings settings      = Settings.getInstance(cntxt);
		SharedPreferences.Editor editor = settings.getEditor();
		
		for (int i = 0; i < c.getColumnCount(); i++) {
			switch(i) {
			case 0: break; // id
			case 1:
				editor.putBoolean(Settings.Key.EnableWallpaper.name(), DBUtils.getBool(c, i, 0));
				break;
			case 2:
				editor.putBoolean(Settings.Key.EnableWindowDragging.name(), DBUtils.getBool(c, i, 0));
				break;
			case 3:
				editor.putBoolean(Settings.Key.EnableMenuAnimation.name(), DBUtils.getBool(c, i, 0));
				break;
			case 4:
				editor.putBoolean(Settings.Key.EnableThemes.name(), DBUtils.getBool(c, i, 0));
				break;
			case 5:
				editor.putBoolean(Settings.Key.EnableFontSmoothing.name(), DBUtils.getBool(c, i, 0));
				break;
			case 6:
				editor.putBoolean(Settings.Key.EnableTapSound.name(), DBUtils.getBool(c, i, 1));
				break;
			case 7:
				editor.putBoolean(Settings.Key.EnableAutomaticKeyboard.name(), DBUtils.getBool(c, i, 1));
				break;
			case 8:
				editor.putBoolean(Settings.Key.InvertScrolling.name(), DBUtils.getBool(c, i, 0));
				break;
			case 9:
				editor.putBoolean(Settings.Key.SwapMouseButtons.name(), DBUtils.getBool(c, i, 0));
				break;
			default:
				LogWrapper.e("Unknown migration field in settings.");
			}
		}
		editor.commit();
	}
	
    /**
     * Unlike the other converters, this one reads columns with raw Cursor getters rather than
     * DBUtils, and it sets the protocol as a literal value.
     */
    public static SessionInfo migrateVNCConnection(final Cursor c, int schemaVersion) throws Exception {
    	SessionInfo agent = new SessionInfo();
    	agent.put(SessionFields.discovered.name(), false);
    	agent.put(SessionFields.protocol.name(), 100);
    	agent.put(SessionFields.hostId.name(), UUID.randomUUID().toString());
    	agent.put(SessionFields.operatingSystem.name(), 0);
    	
		for (int i = 0; i < c.getColumnCount(); i++) {
			switch(i) {
			case 0:
				agent.put(SessionFields.sortId.name(), getSortId(c.getInt(i), MigrationUtil.module_vnc, false));
				break;
			case 1:
				agent.put(SessionFields.hostAddress.name(), c.getString(i));
				break;
			case 2:
				agent.put(SessionFields.hostPort.name(), getPort(c, i, DEFAULT_VNC_PORT));
				break;
			case 3:
				agent.put(SessionFields.username.name(), c.getString(i));
				break;
			case 4: 
				String password = c.getString(i);
				// Rows from schemas below 2 are passed through Crypto.encrypt; newer rows keep the
				// stored value.
				if (schemaVersion < 2 ) {
					password = Crypto.encrypt(c.getString(i));
				}
				agent.put(SessionFields.password.name(), password);
				break;
			case 5: // not migrated
				break;
			case 6:
				agent.put(SessionFields.name.name(), c.getString(i));
				break;
			case 7:
				agent.put(SessionFields.operatingSystem.name(), c.getInt(i));
				break;
			default:
				LogWrapper.e("Unhandled vnc column index " + i);
				break;
			}
		}
		return agent;
    }
    
    /**
     * Converts a manual RDP row. It generates a random host id, as the view converter does, and
     * may add gateway fields from column 14.
     */
    public static SessionInfo migrateRDPConnection(final Cursor c, int schemaVersion) throws Exception {
    	SessionInfo agent = new SessionInfo();
    	agent.put(SessionFields.discovered.name(), false);
    	agent.put(SessionFields.protocol.name(), 200);
    	agent.put(SessionFields.operatingSystem.name(), 0);
    	agent.put(SessionFields.hostId.name(), UUID.randomUUID().toString());
    	agent.put(SessionFields.keyboardLocale.name(), KeyboardLocale.US.id);
    	agent.put(SessionFields.resolutionWidth.name(), DEFAULT_WIDTH);
    	agent.put(SessionFields.resolutionHeight.name(), DEFAULT_HEIGHT);
    	
		for (int i = 0; i < c.getColumnCount(); i++) {
			switch(i) {
			case 0:
				agent.put(SessionFields.sortId.name(), getSortId(c.getInt(i), MigrationUtil.module_rdp, false));
				break;
			case 1:
				agent.put(SessionFields.hostAddress.name(), DBUtils.getString(c, i, null));
				break;
			case 2:
				agent.put(SessionFields.hostPort.name(), getPort(c, i, DEFAULT_RDP_PORT));
				break;
			case 3:
				agent.put(SessionFields.username.name(), DBUtils.getString(c, i, null));
				break;
			case 4: // password
				String password = DBUtils.getString(c, i, null);
				// Rows from schemas below 2 are read again and passed through Crypto.encrypt;
				// newer rows keep the stored value.
				if (schemaVersion < 2) {
					password = Crypto.encrypt(c.getString(i));
				}
				agent.put(SessionFields.password.name(), password);
				break;
			case 5: // resolution type 
				int index = DBUtils.getInt(c, i, 0);
				int[] res = ViewUtilities.getResolution(index);
				agent.put(SessionFields.resolutionWidth.name(), res[0]);
				agent.put(SessionFields.resolutionHeight.name(), res[1]);
				break;
			case 6:
				agent.put(SessionFields.name.name(), DBUtils.getString(c, i, null));
				break;
			case 7: 
				agent.put(SessionFields.consoleEnabled.name(), DBUtils.getBool(c, i, false));
				break;
			case 8:
			case 12: // not migrated
				break;
			case 9:
				agent.put(SessionFields.domain.name(), DBUtils.getString(c, i, null));
				break;
			case 10:
				agent.put(SessionFields.keyboardLocale.name(), 
						DBUtils.getInt(c, i, KeyboardLocale.US.id));
				break;
			case 11: // NLA Enabled
				agent.put(SessionFields.nlaEnabled.name(), DBUtils.getBool(c, i, false));
				break;
			case 13: // Flash Redirection 
				agent.put(SessionFields.flashMemoryRedirectionEnabled.name(), 
						DBUtils.getBool(c, i, false));
				break;
			case 14: // gateway id
				// A null gateway id adds no gateway fields. A non-null id is resolved against the
				// gateway table.
				if (!c.isNull(i)) {
					int id  = DBUtils.getInt(c, i, -1);
					populateGateway(agent, id);
				}
				break;
			case 15: // Resolution Width
				agent.put(SessionFields.resolutionWidth.name(), DBUtils.getInt(c, i, DEFAULT_WIDTH));
				break;
			case 16: // Resolution Height 
				agent.put(SessionFields.resolutionHeight.name(), DBUtils.getInt(c, i, DEFAULT_HEIGHT));
				break;
			default:
				LogWrapper.e("Unhandled vnc column index " + i);
				break;
			}
		}
		return agent;
    }
    
    /**
     * Copies one gateway row, selected by id, into the session: column 1 is the host, column 2 the
     * credential flag, and columns 3 to 5 the username, password and domain, with null columns
     * left null. If no row matches, nothing is added. An error while reading is logged, but an
     * error from the query itself propagates and makes migrate skip the RDP row.
     */
    private static void populateGateway(SessionInfo agent, int id)
    		throws Exception {
    	String[] args = new String[] {String.valueOf(id)};
    	String domain = null;
    	String username = null;
    	String password = null;
    	
    	Cursor c = db.query(RDGW_TABLE_NAME, 
    			null, "id=?", args, null, null, null);
    	try {
			if (c.moveToFirst()) {
				String host = c.getString(1);
				// Only a stored 1 counts as true; for example, 2 gives false.
				boolean useRDPCredentials = c.getInt(2) == 1;
				if (!c.isNull(3)) {
					username = c.getString(3);
				}
				if (!c.isNull(4)) {
					// The gateway password is always passed through Crypto.encrypt, whatever the
					// schema version.
					password = Crypto.encrypt(c.getString(4));
				}
				if (!c.isNull(5)) {
					domain = c.getString(5);
				}
				agent.put(SessionFields.gatewayUseRDPCredentials, useRDPCredentials);
				agent.put(SessionFields.gatewayServer, host);
				agent.put(SessionFields.gatewayDomain, domain);
				agent.put(SessionFields.gatewayUsername, username);
				agent.put(SessionFields.gatewayPassword, password);
			}   		
    	}
    	catch (Exception e) {
    		LogWrapper.e("Failed to populate gateway.", e);
    	}
    	finally {
    		// The cursor is closed in every case, since the query succeeded before the try.
    		c.close();
    	}
    }
	
}
