package com.welletro.pocketcloudfree.persistence.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welletro.pocketcloudfree.helper.LogWrapper;

public class DBUtils {

    /**
     * A null statement is skipped. Both statements share one try, so if create throws, populate
     * never runs. Errors are only logged, so the caller cannot tell that anything failed.
     */
    public static synchronized void create(SQLiteDatabase db, String create, String populate) {
        try {
            if (create != null) {
                db.execSQL(create);
            }

            if (populate != null) {
                db.execSQL(populate);
            }
        } catch (Exception e) {
            LogWrapper.e("Unable to create and populate table.", e);
        }
    }

    /**
     * Get the string from the column.
     *
     * @param c Cursor to query
     * @param column Column index to query
     * @param defaultVal Default to use
     * @return Value of column, or default if invalid
     */
    public static String getString(Cursor c, int column, String defaultVal) {
        String val = defaultVal;

        // A SQL NULL returns the default without reading the column. A failed conversion also
        // falls back to the default.
        if (!c.isNull(column)) {
            try {
                val = c.getString(column);
            } catch (Exception e) {
                LogWrapper.w("Failed to get string, using default " + defaultVal);
                val = defaultVal;
            }
        }

        return val;
    }

    /**
     * Get the boolean from the column.
     *
     * @param c Cursor to query
     * @param column Column index to query
     * @param defaultVal Default to use
     * @return Value of column, or default if invalid
     */
    public static boolean getBool(Cursor c, int column, boolean defaultVal) {
        boolean val = defaultVal;

        if (!c.isNull(column)) {
            try {
                // Only exactly 1 reads as true. A stored 2 or -1 reads as false, not as the
                // default.
                val = (c.getInt(column) == 1 ? true : false);
            } catch (Exception e) {
            }
        }
        return val;
    }

    /**
     * Get the boolean from the column.
     *
     * @param c Cursor to query
     * @param column Column index to query
     * @param defaultVal Default to use
     * @return Value of column, or default if invalid
     */
    public static boolean getBool(Cursor c, int column, int defaultVal) {
        // This overload does not check isNull, so a NULL column yields whatever getInt returns.
        // The default is used only on an exception, and only a default of 1 means true.
        try {
            return (c.getInt(column) == 1 ? true : false);
        } catch (Exception e) {
            return (defaultVal == 1 ? true : false);
        }
    }

    /**
     * Get the int from the column.
     *
     * @param c Cursor to query
     * @param column Column index to query
     * @param defaultVal Default to use
     * @return Value of column, or default if invalid
     */
    public static int getInt(Cursor c, int column, int defaultVal) {
        int val = defaultVal;

        try {
            // There is no isNull check here either, so the default covers only exceptions and not
            // NULL values.
            val = c.getInt(column);
        } catch (Exception e) {
            LogWrapper.w("Failed to get int, returning " + defaultVal);
            val = defaultVal;
        }
        return val;
    }

    /**
     * Parses an int, returns default if unable to parse.
     *
     * @param val Value to parse
     * @param defaultVal Default if invalid
     * @return Parsed value or default
     */
    public static int parseInt(String val, int defaultVal) {
        try {
            // "12" gives 12. "12.5", " 12" or null throw and return the default.
            return Integer.valueOf(val);
        } catch (Exception e) {
            LogWrapper.e("Failed to parse int from " + val);
            return defaultVal;
        }
    }

    /**
     * Parse a boolean value, returning the default if not valid
     *
     * @param val Value to parse
     * @param defaultVal Default value
     * @return value or default if invalid
     */
    public static boolean parseBool(String val, int defaultVal) {
        try {
            // Matching ignores case and accepts "true", "false", "1" and "0". Any other text, such
            // as "yes", falls through to the default without logging. A null value throws, is
            // logged, and also gets the default.
            if (val.toLowerCase().equals("false")) {
                return false;
            } else if (val.toLowerCase().equals("true") || val.toLowerCase().equals("1")) {
                return true;
            } else if (val.toLowerCase().equals("0")) {
                return false;
            }
        } catch (Exception e) {
            LogWrapper.e("Failed to parse boolean from " + val);
        }
        return defaultVal == 1 ? true : false;
    }

}
