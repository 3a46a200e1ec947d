package com.welletro.pocketcloudfree.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welletro.pocketcloudfree.DatabaseManager;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.util.Hashtable;
import java.util.Map;

/**
 * The CommonDb stores settings and values for the app.
 */
public class CommonDb extends DatabaseValidatingDao {
    /**
     * Setting names: each string is the key passed to setKeyValue and getKeyValue, so renaming one
     * stops reads from finding values stored under the old text.
     */
    public static final String RATE_APP = "Rate app";
    public static final String RATE_CONNECTIONS_LOOP = "Rate Connections Loop";
    public static final String STATUS_BAR_ENABLED = "Status Bar Enabled";
    public static final String SSL_CERT_ACCEPT = "SSL Cert Accept";
    public static final String STATS_ENABLED = "Stats Enabled";
    public static final String TP_COMPACT = "TP Compact";
    public static final String WYSE_LICENSE = "License";
    public static final String WYSE_LICENSE_AUTH_TOKEN = "License Token";
    public static final String WYSE_LICENSE_EMAIL = "License Email";
    public static final String SHOW_FEATURES = "Show New Features";
    public static final String LAST_SERVER_MESSAGE_ID = "Last Server Message Id";
    public static final String GOOGLE_MANUAL_LOGIN_STATUS = "Google Manual Login Status";
    public static final String GOOGLE_USERNAME = "Google Username";
    public static final String GOOGLE_PASSWORD = "Google Password";
    public static final String SOUND_QUALITY = "Sound Quality";

    /**
     * Values of the RATE_APP setting. rateApp() is true only for RATE_APP_PROMPT, and the built-in
     * default is 1, RATE_APP_REMIND.
     */
    public static final int RATE_APP_PROMPT = 0;

    public static final int RATE_APP_REMIND = 1;

    public static final int RATE_APP_FORGET = 2;

    /**
     * Fallback values for failed reads. STATS_ENABLED holds a Boolean and the rest hold Integers,
     * and each reader casts the entry to the type it expects. Hashtable accepts no null keys or
     * values.
     */
    public static final Map<String, Object> defaultValues = new Hashtable<String, Object>();

    static {
        // Keys without an entry here, such as the license and login keys, get no fallback: a
        // failed read logs the failure and returns null.
        setDefaultValue(STATS_ENABLED, false);
        setDefaultValue(SSL_CERT_ACCEPT, 0);
        setDefaultValue(TP_COMPACT, 1);
        setDefaultValue(SOUND_QUALITY, 3);
        setDefaultValue(RATE_APP, 1);
        setDefaultValue(RATE_CONNECTIONS_LOOP, 1);
        setDefaultValue(SHOW_FEATURES, 0);
        setDefaultValue(LAST_SERVER_MESSAGE_ID, 0);
    }

    private static synchronized void setDefaultValue(String key, Object value) {
        defaultValues.put(key, value);
    }

    private DatabaseManager manager;

    public CommonDb(DatabaseManager manager) {
        this.manager = manager;
    }

    @Override
    public DatabaseManager getDatabaseManager() {
        return manager;
    }

    @Override
    public String getModuleName() {
        return "common";
    }

    @Override
    public int getSchemaVersion() {
        return 1;
    }

    /**
     * Empty: with schema version 1 there are no migration steps for this module.
     */
    @Override
    public void updateSchema(SQLiteDatabase db, int currentSchemaVersion) {
    }

    /**
     * There is no catch here, unlike in the readers, so a storage failure propagates to the
     * caller.
     */
    public static synchronized void setKeyValueString(Context context, String hashKey, String keyValue) {
        CommonDb db = new CommonDb(DatabaseManager.getInstance(context));
        db.setKeyValue(hashKey, keyValue);
    }

    /**
     * Uses the no-argument DatabaseManager.getInstance(). Any exception is logged and yields null,
     * and unlike the other readers this one never consults defaultValues.
     */
    public static synchronized String getKeyValueString(String hashKey) {
        String val = null;
        try {
            CommonDb db = new CommonDb(DatabaseManager.getInstance());
            val = db.getKeyValue(hashKey);
        } catch (Exception e) {
            LogWrapper.e("Failed to get item in CommonDb with key '" + hashKey + "', returning null.");
            LogWrapper.exception(e);
        }
        return val;
    }

    /**
     * When a read throws and the key has a default, the default is stored through
     * setKeyValueString and returned. A read that returns null without throwing is passed through
     * as null, and the default is not used.
     */
    public static synchronized String getKeyValueString(Context context, String hashKey) {
        String val = null;
        try {
            CommonDb db = new CommonDb(DatabaseManager.getInstance(context));
            val = db.getKeyValue(hashKey);
        } catch (Exception e) {
            // couldn't read string, so sets default if one can be found
            if (defaultValues.containsKey(hashKey)) {
                String dval = (String) defaultValues.get(hashKey);
                CommonDb.setKeyValueString(context, hashKey, dval);
                LogWrapper.w("Setting default value of key '" + hashKey + "' to default value '" + dval + "'");
                val = (String) defaultValues.get(hashKey);
            } else {
                LogWrapper.e("Failed to get item in CommonDb with key '" + hashKey + "', returning null.");
                LogWrapper.exception(e);
            }
        }
        return val;
    }

    /**
     * Returns defaultVal only when the underlying read produced null. Example: an unknown key with
     * defaultVal "x" returns "x" and writes nothing.
     */
    public static synchronized String getKeyValueString(Context context, String hashKey, String defaultVal) {
        String val = getKeyValueString(context, hashKey);
        if (val != null) {
            return val;
        }
        return defaultVal;
    }

    public static synchronized void setKeyValueInt(Context context, String hashKey, Integer keyValue) {
        CommonDb db = new CommonDb(DatabaseManager.getInstance(context));
        db.setKeyValue(hashKey, keyValue.toString());
    }

    /**
     * Context-free write. Failures, including a null value hitting toString, are logged and
     * swallowed, so the caller cannot tell that nothing was saved.
     */
    public static synchronized void setKeyValueInt(String key, Integer value) {
        try {
            CommonDb db = new CommonDb(DatabaseManager.getInstance());
            db.setKeyValue(key, value.toString());
        } catch (Exception ex) {
            LogWrapper.e("Failed to set key " + key + "with value " + value);
            LogWrapper.exception(ex);
        }
    }

    /**
     * Integer.valueOf throws NumberFormatException for a null or non-numeric string, which routes
     * it to the fallback. Example: stored "abc" under SOUND_QUALITY is overwritten with "3", and 3
     * is returned.
     */
    public static synchronized Integer getKeyValueInt(Context context, String hashKey) {
        Integer val = null;
        try {
            CommonDb db = new CommonDb(DatabaseManager.getInstance(context));
            val = Integer.valueOf(db.getKeyValue(hashKey));
        } catch (Exception e) {
            if (defaultValues.containsKey(hashKey)) {
                int dval = (Integer) defaultValues.get(hashKey);
                LogWrapper.w("Setting default value of key '" + hashKey + "' to " + "default value '" + dval + "'");
                setKeyValueInt(context, hashKey, dval);
                val = (Integer) defaultValues.get(hashKey);
            } else {
                LogWrapper.e("Failed to get item in CommonDb with key '" + hashKey + "', returning null.");
                LogWrapper.exception(e);
            }
        }
        return val;
    }

    public static synchronized Integer getKeyValueInt(String hashKey) {
        Integer val = null;
        try {
            CommonDb db = new CommonDb(DatabaseManager.getInstance());
            val = Integer.valueOf(db.getKeyValue(hashKey));
        } catch (Exception e) {
            if (defaultValues.containsKey(hashKey)) {
                int dval = (Integer) defaultValues.get(hashKey);
                LogWrapper.w("Setting default value of key '" + hashKey + "' to " + "default value '" + dval + "'");
                setKeyValueInt(hashKey, dval);
                val = (Integer) defaultValues.get(hashKey);
            } else {
                LogWrapper.e("Failed to get item in CommonDb with key '" + hashKey + "', returning null.");
                LogWrapper.exception(e);
            }
        }
        return val;
    }

    /**
     * For keys listed in defaultValues, the two-argument read already substitutes that default, so
     * defaultVal only matters for other keys. Example: (ctx, TP_COMPACT, 5) on an unreadable entry
     * yields 1, not 5.
     */
    public static synchronized Integer getKeyValueInt(Context context, String hashKey, int defaultVal) {
        Integer val = getKeyValueInt(context, hashKey);
        if (val != null) {
            return val;
        }
        return defaultVal;
    }

    public static synchronized void setKeyValueBool(Context context, String hashKey, Boolean keyValue) {
        CommonDb db = new CommonDb(DatabaseManager.getInstance(context));
        db.setKeyValue(hashKey, keyValue.toString());
    }

    /**
     * A null read returns null without consulting defaults. Any other text goes through
     * Boolean.valueOf, so only "true" in any letter case gives true, and anything else, such as
     * "1", gives false.
     */
    public static synchronized Boolean getKeyValueBool(Context context, String hashKey) {
        Boolean val = null;
        try {
            CommonDb db = new CommonDb(DatabaseManager.getInstance(context));
            val = db.getKeyValue(hashKey) == null ? null : Boolean.valueOf(db.getKeyValue(hashKey));
        } catch (Exception e) {
            if (defaultValues.containsKey(hashKey)) {
                boolean dval = (Boolean) defaultValues.get(hashKey);
                LogWrapper.w("Setting default value of key '" + hashKey + "' to default value '" + dval + "'");
                setKeyValueBool(context, hashKey, dval);
                val = (Boolean) defaultValues.get(hashKey);
            } else {
                LogWrapper.e("Failed to get item in CommonDb with key '" + hashKey + "', returning null.");
                LogWrapper.exception(e);
            }
        }
        return val;
    }

    /**
     * defaultVal applies only when the read yields null. After a failed read, STATS_ENABLED's
     * stored default takes priority.
     */
    public static synchronized Boolean getKeyValueBool(Context context, String hashKey, Boolean defaultVal) {
        Boolean val = getKeyValueBool(context, hashKey);
        if (val != null) {
            return val;
        }
        return defaultVal;
    }

    /**
     * True only when AppUtils.canBeRated() passes and the stored RATE_APP value equals
     * RATE_APP_PROMPT (0). With the default of 1, this stays false until the entry is set to 0.
     */
    public static boolean rateApp() {
        if (AppUtils.canBeRated()) {
            if (getKeyValueInt(CommonDb.RATE_APP) == CommonDb.RATE_APP_PROMPT) {
                return true;
            }
        }
        return false;
    }
}
