/*
 * Lazily builds one DatabaseManager whose SQLiteOpenHelper creates the settings, counters and
 * stat_values tables on first open and appends the two later settings columns on upgrade. Callers
 * open the connection through openOnStart, openDB or getDB. The query methods use the db field
 * directly, so that connection must already be open. Counter and value writes are upserts keyed by
 * title, and settings are a single row read by column position and written back by id. The log
 * methods store nothing.
 */
package com.welletro.pocketcloudfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.welletro.pocketcloudfree.helper.CommonDb;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.secure.Crypto;
import com.welletro.pocketcloudfree.settings.ApplicationSettings;
import com.welletro.pocketcloudfree.settings.SettingsTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single shared manager for wyse_v3.db, which holds the settings row, integer counters and string
 * values. The first call must be getInstance(Context); the no-argument getInstance throws until
 * then. Only the first context passed is kept.
 */
public class DatabaseManager {
	// Database version
	public static final int SCHEMA_VERSION = 3;

	// Database name: its own file, as persistence.DBManager keeps wyse.db at schema version 10
	// and a helper at version 3 cannot open that file.
	public static final String DATABASE_NAME = "wyse_v3.db";

	// Statistics tables names
	public static final String TABLE_COUNTERS = "counters";

	public static final String TABLE_VALUES = "stat_values";

	/**
	 * volatile lets the double-checked test in getInstance see a fully built instance from another
	 * thread without taking the lock.
	 */
	private static volatile DatabaseManager INSTANCE = null;

	/**
	 * Guards instance creation and also open, close and getDB, so these never run at the same time
	 * as each other.
	 */
	private static Object LOCK_OBJ = new Object();

	// Counters table statements
	public static final String CREATE_TABLE_COUNTERS = "create table "
			+ TABLE_COUNTERS
			+ " (id integer primary key autoincrement, title text, val integer)";

	public static final String DROP_TABLE_COUNTERS = "drop table if exists"
			+ " " + TABLE_COUNTERS;

	/**
	 * Used by the helper's onCreate to skip creating the table when sqlite_master already lists
	 * it; CHECK_TABLE_VALUES plays the same part for stat_values.
	 */
	public static final String CHECK_TABLE_COUNTERS = "SELECT name FROM sqlite_master WHERE type='table' AND name='counters'";

	// Values table statements
	public static final String CREATE_TABLE_VALUES = "create table "
			+ TABLE_VALUES
			+ " (id integer primary key autoincrement, title text, val text)";

	public static final String DROP_TABLE_VALUES = "drop table if exists"
			+ " " + TABLE_VALUES;

	public static final String CHECK_TABLE_VALUES = "SELECT name FROM sqlite_master WHERE type='table' AND name='stat_values'";

	// SQLite connection
	private SQLiteDatabase db = null;

	private DatabaseHelper dbHelper = null;

	private final Context context;

	/**
	 * The helper is built here, but no database file is opened until openOnStart runs.
	 */
	private DatabaseManager(Context inContext) {

		context = inContext;

		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * Double-checked creation: only the first caller's context is kept, and later contexts are
	 * ignored. Crypto is handed that same context once, when the instance is created.
	 */
	public static DatabaseManager getInstance(Context context) {
		if (INSTANCE == null) {
			synchronized (LOCK_OBJ) {
				if (INSTANCE == null) {
					INSTANCE = new DatabaseManager(context);
					Crypto.getObfuscatorInstance(context);
				}
			}
		}

		return INSTANCE;
	}

	public synchronized Context getContext() {
		return context;
	}
	
	/**
	 * Throws a plain Exception while getInstance(Context) has not yet run.
	 */
	public static synchronized DatabaseManager getInstance() throws Exception {
		if (INSTANCE != null) {
			return INSTANCE;
		} else {
			throw new Exception(
					"Database must be initialized with a context first");
		}
	}

	/**
	 * Reopens only when the field is null or closed; an open connection is left as it is.
	 */
	public void openDB() {
		/* If the database is null then reopen. */
		if (null == db || !db.isOpen()) {
			LogWrapper.e("The database was null and did not open properly.");
			this.openOnStart();
		}
	}

	/**
	 * Retries getWritableDatabase with no attempt limit until the database reports open, blocking
	 * the calling thread. Each pass, the successful one included, sleeps 100 ms, so a failure
	 * followed by a success logs attempt #1 and returns after about 200 ms.
	 */
	public void openOnStart() {
		synchronized (LOCK_OBJ) {
			int count = 0;
			do {
				try {
					count += 1;
					db = dbHelper.getWritableDatabase();
					LogWrapper.i("The database is now open.");
				} catch (Exception e) {
					LogWrapper.e("Failed to open database on attempt #" + count);
					LogWrapper.exception(e);
				}
				LogWrapper.w("Sleeping main thread, waiting for open instance of database.");
				SystemClock.sleep(100);
			} while (null == db || !db.isOpen());
		}
	}

	/**
	 * Closes through the helper and leaves the db field set; getDB then sees it as not open and
	 * reopens it.
	 */
	public void closeOnFinish() {
		synchronized (LOCK_OBJ) {
			if (null != dbHelper)
				dbHelper.close();
		}
	}

	/**
	 * Always returns an open database, reopening through openOnStart when needed.
	 */
	public SQLiteDatabase getDB() {
		synchronized (LOCK_OBJ) {
			if (null != db && db.isOpen()) {
				return db;
			} else {
				LogWrapper
						.e("The database was not open! Attempting to re-open it.");
				this.openOnStart();
				return db;
			}
		}
	}

	/**
	 * Reads only the first settings row, by column position from SettingsTable. Those positions
	 * match both a fresh create and an upgraded file, since upgrades append invert_scrolling and
	 * then swap_mouse_buttons at the end in the create order. With no row, a default
	 * ApplicationSettings is returned.
	 */
	public ApplicationSettings getSettings() {
		ApplicationSettings settings = new ApplicationSettings();

		Cursor c = db.query("settings", null, null, null, null,
				null, null);
		if (c.moveToFirst()) {
			settings.setId(c.getInt(SettingsTable.Columns.ID.index));
			settings.setWallpaperEnabled(c.getInt(SettingsTable.Columns.EnableWallpaper.index));
			settings.setWindowDraggingEnabled(c.getInt(SettingsTable.Columns.EnableWindowDragging.index));
			settings.setMenuAnimationsEnabled(c.getInt(SettingsTable.Columns.EnableMenuAnimation.index));
			settings.setThemesEnabled(c.getInt(SettingsTable.Columns.EnableThemes.index));
			settings.setHQFontsEnabled(c.getInt(SettingsTable.Columns.EnableHQFonts.index));
			settings.setTapSoundEnabled(c.getInt(SettingsTable.Columns.EnableTapSound.index));
			settings.setAutoKeyboardEnabled(c.getInt(SettingsTable.Columns.EnableAutoKeyboard.index));
			settings.setInvertScrollingEnabled(c.getInt(SettingsTable.Columns.EnableInvertScrolling.index));
			settings.setSwapMouseButtonsEnabled(c.getInt(SettingsTable.Columns.EnableSwapMouseButtons.index));
		}
		c.close();
		return settings;
	}

	/**
	 * Matches the row by the settings' own id and returns true when at least one row changed, so
	 * an id with no row gives false.
	 */
	public boolean saveSettings(ApplicationSettings settings) {
		ContentValues values = new ContentValues();
		String whereId[] = { String.valueOf(settings.getId()) };

		values.put(SettingsTable.Columns.EnableAutoKeyboard.name,
				settings.isAutoKeyboardEnabled());
		values.put(SettingsTable.Columns.EnableHQFonts.name,
				settings.isHQFontsEnabled());
		values.put(SettingsTable.Columns.EnableMenuAnimation.name,
				settings.isMenuAnimationsEnabled());
		values.put(SettingsTable.Columns.EnableTapSound.name,
				settings.isTapSoundEnabled());
		values.put(SettingsTable.Columns.EnableThemes.name,
				settings.isThemesEnabled());
		values.put(SettingsTable.Columns.EnableWallpaper.name,
				settings.isWallpaperEnabled());
		values.put(SettingsTable.Columns.EnableWindowDragging.name,
				settings.isWindowDraggingEnabled());
		values.put(SettingsTable.Columns.EnableInvertScrolling.name,
				settings.isInvertScrollingEnabled());
		values.put(SettingsTable.Columns.EnableSwapMouseButtons.name,
				settings.isSwapMouseButtonsEnabled());
		LogWrapper
				.d("id = " + whereId[0] + ", values: " + values.toString());
		return db.update("settings", values, "id=?", whereId) > 0;
	}

	/**
	 * increases the specified counter by specified amount. when method is
	 * called, if selected counter doesn't exists, new counter is created in db
	 * and initialized with specified value.
	 * 
	 * @param title
	 *            counter name
	 * @param value
	 *            amount to add
	 */
	public void incrementCounter(String title, int value) {
		// Upsert by title: with no row, vnc.connections.create.nat incremented by 1 is inserted as
		// 1; the next call reads 1 and writes 2. Title is also in the update values, where it
		// rewrites the same text.
		ContentValues values = new ContentValues();
		values.put("title", title);
		String titleFilter[] = { title };
		String column[] = { "val" };
		int val = 0;
		Cursor c = db.query(TABLE_COUNTERS, column, "title=?", titleFilter, null,
				null, null);
		if (c.moveToFirst()) {
			// current value
			val = c.getInt(0);
			// new value
			values.put("val", val + value);
			// get selected title
			db.update(TABLE_COUNTERS, values, "title=?", titleFilter);
		} else {
			// new counter value
			values.put("val", value);
			db.insert(TABLE_COUNTERS, null, values);
		}
		c.close();

	}

	/**
	 * retrieves all of the counters currently stored in the DB.
	 * 
	 * @return - Map:<title, value>
	 */
	public Map<String, Integer> retrieveCounters() {
		// Titles are map keys, so if two rows share a title the one read last wins.
		Map<String, Integer> counters = new HashMap<String, Integer>();
		String column_list[] = { "title", "val" };
		Cursor c = db.query(TABLE_COUNTERS, column_list, null, null, null,
				null, null);
		if (c.moveToFirst()) {
			do {
				String title = c.getString(0);
				int val = c.getInt(1);
				counters.put(title, val);
			} while (c.moveToNext());
		}
		c.close();
		return counters;
	}

	/**
	 * Deletes every counter row, so the next increment of any title starts from its increment
	 * amount.
	 */
	public void resetCounters() {
		db.delete(TABLE_COUNTERS, null, null);
	}

	/**
	 * adds or updates a value in the DB.
	 * 
	 * @param title
	 *            key
	 * @param val
	 *            value
	 */
	public void setValue(String title, String val) {
		// Same upsert as incrementCounter, but the stored text is replaced rather than added to.
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("val", val);
		String titleFilter[] = { title };
		String column[] = { "val" };
		Cursor c = db.query(TABLE_VALUES, column, "title=?", titleFilter, null,
				null, null);
		if (c.moveToFirst())
			db.update(TABLE_VALUES, values, "title=?", titleFilter);
		else
			db.insert(TABLE_VALUES, null, values);
		c.close();
	}

	/**
	 * retrieve all of the values from the DB
	 * 
	 * @return Map<key,value> of all of the values stored in the DB
	 */
	public Map<String, String> retrieveValues() {
		Map<String, String> values = new HashMap<String, String>();
		String column_list[] = { "title", "val" };
		Cursor c = db.query(TABLE_VALUES, column_list, null, null, null, null,
				null);
		if (c.moveToFirst()) {
			do {
				String key = c.getString(0);
				String val = c.getString(1);
				values.put(key, val);
			} while (c.moveToNext());
		}
		c.close();
		return values;
	}

	/**
	 * reset all values in the DB
	 */
	public void resetValues() {
		db.delete(TABLE_VALUES, null, null);
	}

	/**
	 * Logging to the db is disabled; does nothing.
	 * 
	 * @param log
	 *            ignored
	 */
	public void log(String log) {
	}

	/**
	 * Logs are not stored in the DB; always returns an empty list.
	 * 
	 * @return empty list
	 */
	public List<String> retrieveLogs() {
		List<String> logs = new ArrayList<String>();
		return logs;
	}

	public void resetLogs() {
	}

	/**
	 * Touches only the CommonDb flag that CancelableWebViewActivity sets to 1, not this database.
	 */
	public synchronized void upgradeBaseDB() {
		CommonDb.setKeyValueInt(context, "Show New Features", 0);
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {

			// SQLiteOpenHelper compares SCHEMA_VERSION with the file's version to choose between
			// onCreate and onUpgrade.
			super(context, DATABASE_NAME, null, SCHEMA_VERSION);
		}

		/**
		 * Runs for a new file. Each table is created only if missing, and settings gets one seeded
		 * row with tap_sound and auto_keyboard at 1 and the rest at 0, while counters and
		 * stat_values start empty.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			// Application settings
			final String settingsTableCreateQuery = "create table settings (id integer primary key autoincrement, wallpaper integer, win_drag integer, menu_anim integer, themes integer, hq_fonts integer, tap_sound integer, auto_keyboard integer, invert_scrolling integer, swap_mouse_buttons)";
			final String settingsTableCheckQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name='settings'";
			final String settingsTablePopulateQuery = "insert into settings (wallpaper, win_drag, menu_anim, themes, hq_fonts, tap_sound, auto_keyboard, invert_scrolling, swap_mouse_buttons) values (0, 0, 0, 0, 0, 1, 1, 0, 0)";
			createAndPopulateIfNotExists(db, settingsTableCheckQuery,
					settingsTableCreateQuery, settingsTablePopulateQuery);

			// Integer statistic counters
			final String counterTableCreateQuery = DatabaseManager.CREATE_TABLE_COUNTERS;
			final String counterTableCheckQuery = DatabaseManager.CHECK_TABLE_COUNTERS;
			final String counterTablePopulateQuery = null;
			createAndPopulateIfNotExists(db, counterTableCheckQuery,
					counterTableCreateQuery, counterTablePopulateQuery);

			// String statistic values
			final String valuesTableCreateQuery = DatabaseManager.CREATE_TABLE_VALUES;
			final String valuesTableCheckQuery = DatabaseManager.CHECK_TABLE_VALUES;
			final String valuesTablePopulateQuery = null;
			createAndPopulateIfNotExists(db, valuesTableCheckQuery,
					valuesTableCreateQuery, valuesTablePopulateQuery);
		}

		/**
		 * Create and populate run only when the check returns no rows. Each failure is logged and
		 * not rethrown, so onCreate still goes on to the next table.
		 */
		private synchronized void createAndPopulateIfNotExists(
				SQLiteDatabase db, String checkTableQuery,
				String tableCreateQuery, String tablePopulateQuery) {
			try {
				Cursor d = db.rawQuery(checkTableQuery, null);
				if (d.getCount() == 0) {
					if (null != tableCreateQuery) {
						try {
							db.execSQL(tableCreateQuery);
						} catch (Exception e) {
							LogWrapper.e("Failed to execute '" + tableCreateQuery + "' with error : "
									+ e.getMessage());
							LogWrapper.exception(e);
						}
					}
					if (null != tablePopulateQuery) {
						try {
							db.execSQL(tablePopulateQuery);
						} catch (Exception e) {
							LogWrapper.e("Failed to execute '" + tablePopulateQuery + "' with error : "
									+ e.getMessage());
							LogWrapper.exception(e);
						}
					}
				}
				d.close();
			} catch (Exception e) {
				LogWrapper.e("Failed to run checkQuery ('" + checkTableQuery + "') with error: "
						+ e.getMessage());
				LogWrapper.exception(e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
			// Cases fall through on purpose: from version 1 both ALTERs run, from 2 only the
			// swap_mouse_buttons one, and from 3 or later none.
			switch (oldVersion) {
			case 1:
				database.execSQL("ALTER TABLE settings ADD invert_scrolling integer NOT NULL default (0)");
			case 2:
				database.execSQL("ALTER TABLE settings ADD swap_mouse_buttons integer NOT NULL default (0)");
			default:
				break;
			}
			LogWrapper.i("DatabaseManager onUpgrade finished");
		}

	}

}
