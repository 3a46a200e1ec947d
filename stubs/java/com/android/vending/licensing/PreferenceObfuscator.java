// Stand-in for com.android.vending.licensing.PreferenceObfuscator of the Android market
// licensing library (LVL): SharedPreferences whose string values are stored obfuscated.
package com.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {
    private final SharedPreferences mPreferences;
    private final Obfuscator mObfuscator;
    private SharedPreferences.Editor mEditor;

    public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
        mPreferences = sp;
        mObfuscator = o;
    }

    public void putString(String key, String value) {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        mEditor.putString(key, mObfuscator.obfuscate(value, key));
    }

    /** A stored value that does not restore (tampered with, or another device) gives defValue. */
    public String getString(String key, String defValue) {
        String value = mPreferences.getString(key, null);
        if (value == null) {
            return defValue;
        }
        try {
            return mObfuscator.unobfuscate(value, key);
        } catch (IllegalArgumentException e) {
            return defValue;
        }
    }

    public void commit() {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }
}
