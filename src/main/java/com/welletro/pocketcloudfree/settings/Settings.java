/*
 * Stores the app's user preferences and saved account values in an ObscuredSharedPreferences file
 * named by key, with every entry keyed by a Key constant's name. A process-wide Settings instance
 * reads values through typed getters that fall back to a caller- or method-chosen default when an
 * entry is absent. Writes go through the nested Builder, which stages changes and commits them on
 * a background thread. Separate methods count app uses for a rating prompt, clear groups of
 * account entries, and run a background system-property check that changes one default.
 */
package com.welletro.pocketcloudfree.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.text.TextUtils;

import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.secure.ObscuredSharedPreferences;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.SoundUtils;
import com.welletro.pocketcloudfree.utils.SystemPropertiesProxy;

/**
 * Holds the single shared instance created by initialize or lazily by getInstance; each getter
 * reads the stored file on every call rather than caching values.
 */
public class Settings {
	public enum Key {
		EnableStatusBar, EnableTapSound, EnableCompactTP, TouchPointerVisibility, EnableAutomaticKeyboard, InvertScrolling, SwapMouseButtons, RateAppEnabled, RateAppCount, isAdMobValidated, AcceptAllCertificates,
		EnableWallpaper, EnableWindowDragging, EnableMenuAnimation, EnableThemes, EnableFontSmoothing, SoundQuality, WELicenseUID, WELicenseKey, WELicenseEmail,
		WEAuthToken, GoogleEmail, GooglePassword, ClientCompanionKey, CCMEmail, CCMPassword, CCMUrl, SB_USER_URL;
		
		public boolean enabled = true;
	}
	
	private static final int REMIND_RATE 							= 10;
	/**
	 * Name of the preference file, shared by Settings and Builder so both read and write the same
	 * store.
	 */
	public static String key 										= "global_settings";
	private static Settings INSTANCE								= null;
    private ObscuredSharedPreferences mPrefs						= null;
    /**
     * Written by the thread started in opheliaEnvCheckingStart and read by touchPointerVisibility;
     * it stays false until that thread finishes, or forever if the check is never started.
     */
    boolean bOpheliaEnv												= false;
   
    /**
     * Each Builder opens its own preferences object and editor; the chained setters only stage
     * changes, and nothing is written until save is called.
     */
    public static class Builder {
    	private final SharedPreferences.Editor mEditor;
    	
    	public Builder(Context c) {
    		SharedPreferences mPrefs 		= new ObscuredSharedPreferences(c, key);
    		mEditor 						= mPrefs.edit();
    	}
    	
    	public Builder enableTapSound(boolean v) {
    		putBool(Key.EnableTapSound, v);
    		return this;
    	}
    	
    	public Builder enableStatusBar(boolean v) {
    		putBool(Key.EnableStatusBar, v);
    		return this;
    	}
    	
    	public Builder invertScrolling(boolean v) {
    		putBool(Key.InvertScrolling, v);
    		return this;
    	}
    	
    	public Builder swapMouseButtons(boolean v) {
    		putBool(Key.SwapMouseButtons, v);
    		return this;
    	}
    	

    	public Builder enableCompactTP(boolean v) {
    		putBool(Key.EnableCompactTP, v);
    		return this;
    	}

    	public Builder setTouchPointerVisibility(boolean v) {
    		putBool(Key.TouchPointerVisibility, v);
    		return this;
    	}
    		
    	public Builder enableAutomaticKeyboard(boolean v) {
    		putBool(Key.EnableAutomaticKeyboard, v);
    		return this;
    	}

    	public Builder acceptAllCerts(boolean v) {
    		putBool(Key.AcceptAllCertificates, v);
    		return this;
    	}

    	public Builder enableWallpaper(boolean v) {
    		putBool(Key.EnableWallpaper, v);
    		return this;
    	}

    	public Builder enableWindowDragging(boolean v) {
    		putBool(Key.EnableWindowDragging, v);
    		return this;
    	}

    	public Builder enableMenuAnimations(boolean v) {
    		putBool(Key.EnableMenuAnimation, v);
    		return this;
    	}

    	public Builder enableThemes(boolean v) {
    		putBool(Key.EnableThemes, v);
    		return this;
    	}

    	public Builder enableHQFonts(boolean v) {
    		putBool(Key.EnableFontSmoothing, v);
    		return this;
    	}

    	public Builder setSoundQuality(int v) {
    		putInt(Key.SoundQuality, v);
    		return this;
    	}

    	private void putBool(final Key k, final boolean v) {
    		mEditor.putBoolean(k.name(), v);
    	}
    	
    	public void putString(final Key k, final String v) {
    		mEditor.putString(k.name(), v);
    	}
    	
    	private void putInt(final Key k, final int v) {
    		mEditor.putInt(k.name(), v);
    	}

    	/**
    	 * The commit runs on a new thread, so save returns before the values are on disk; a failed
    	 * commit is only logged and never reported to the caller.
    	 */
    	public void save() {
    		new Thread("SettingsCommitTask") {
    			public void run() {
    				if (!mEditor.commit()) {
    					LogWrapper.e("Failed to save settings!");
    				}
    			}
    		}.start();
    	}
    }
    
    private Settings(Context c) {
    	mPrefs											= new ObscuredSharedPreferences(c, key);
    }
    
    /**
     * Always replaces any existing instance, so holders of the old instance keep reading through
     * their own preferences object.
     */
    public static synchronized void initialize(Context c) {
    	if (INSTANCE != null) {
    		LogWrapper.w("Overriding exisitng settings instance.");
    	}
    	INSTANCE = new Settings(c);
    }
    
    /**
     * After this, the next getInstance call builds a fresh instance and logs that settings were
     * not initialized.
     */
    public static void shutdown() {
    	LogWrapper.d("(shutdown) settings");
    	INSTANCE = null;
    }
    
    public static synchronized Settings getInstance(Context c) {
    	if (INSTANCE == null) {
    		LogWrapper.w("Settings was not initialized!");
    		INSTANCE = new Settings(c);
    	}
    	return INSTANCE;
    }
    
	/**
	 * Checks contains first so an absent key yields def directly; a present key is read with def
	 * only as the fallback for that lookup.
	 */
	public boolean getBoolean(Key k, Boolean def) {
		if (mPrefs.contains(k.name())) {
			return mPrefs.getBoolean(k.name(), def);
		}
		return def;
	}
	
	public String getString(Key k) {
		return mPrefs.getString(k.name(), null);
	}
	
	public String getString(Key k, String def) {
		if (mPrefs.contains(k.name())) {
			return mPrefs.getString(k.name(), def);
		}
		return def;
	}

	public int getInt(Key k, int def) {
		if (mPrefs.contains(k.name())) {
			return mPrefs.getInt(k.name(), def);
		}
		return def;
	}

	/**
	 * Adds one to the stored use count and writes it back synchronously; reaching 100 resets the
	 * count to REMIND_RATE, e.g. a stored 99 becomes 10 rather than 100, so the count never
	 * reaches 100.
	 */
	public void incrementRateReminder() {
		int count = getInt(Key.RateAppCount, 0);
		if (++count == 100) {
			count = REMIND_RATE;
		}
		Editor ed = getEditor();
		ed.putInt(Key.RateAppCount.name(), count);
		ed.commit();
	}
	
	/**
	 * Only prompts when rating is possible, not turned off, and the use count is a non-zero
	 * multiple of REMIND_RATE: counts 10, 20 and 90 give true, 0 and 15 give false.
	 */
	public boolean showRateRequest() {
		boolean result = false;
		if (AppUtils.canBeRated()) {
			LogWrapper.d("Rate can be reated.");
			if (!getBoolean(Key.RateAppEnabled, true)) {
				LogWrapper.d("Rate is disabled (by user?).");
			} else {
				int count = getInt(Key.RateAppCount, 0);
				int remind = count % REMIND_RATE;
				LogWrapper.d("Rate app count: " + String.valueOf(count) + 
							 " remind: " + String.valueOf(remind));
				if (count != 0 && remind == 0) {
					result = true;
				}
			}
		}
		return result;
	}
	
	public boolean adMobValidated() {
		return getBoolean(Key.isAdMobValidated, false);
	}
	
	public boolean tapSoundEnabled() {
		boolean v 				= getBoolean(Key.EnableTapSound, true);
    	LogWrapper.d("Tap sound enabled ? " + v);
    	return v;
	}
	
	public boolean statusBarEnabled() {
		return getBoolean(Key.EnableStatusBar, false);
	}

	public boolean invertScrolling() {
		boolean v = getBoolean(Key.InvertScrolling, false);
    	LogWrapper.d("Invert scrolling? " + v);
    	return v;
	}
	
	public boolean menuAnimationEnabled() {
		boolean v 				= getBoolean(Key.EnableMenuAnimation, false);
		LogWrapper.d("Menu animation enabled? " + v);
		return v;
	}
	
	public boolean compactTPEnabled() {
		boolean v				= getBoolean(Key.EnableCompactTP, true);
		LogWrapper.d("Compact touch pointer? " + v);
		return v;
	}
	
	/**
	 * Starts a background thread and returns at once; callers can't tell when bOpheliaEnv has been
	 * set.
	 */
	public void opheliaEnvCheckingStart(final Context context) {
    	LogWrapper.v("Settings.opheliaEnvCheckingStart in");
		Thread opheliaEnvCheckingThread = new Thread("OpheliaEnvCheckingThread") {
			public void run() {
		    	LogWrapper.v("Settings.opheliaEnvCheckingStart.run in");

		    	// On API levels below 14 the property is not read and the flag is forced to false.
		    	if (Build.VERSION.SDK_INT < 14) {
		    		bOpheliaEnv = false;
		    		return;
		    	}
		    	
				String sDevType = null;
				try {
					// Any exception from the property lookup is printed and leaves sDevType null,
					// which the next step turns into false.
					sDevType = SystemPropertiesProxy.get(context, "ro.dell.wyse.device_type");
			    	LogWrapper.v("Settings.opheliaEnvCheckingStart.run sDevType=" + sDevType);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only a non-empty property value sets the flag; null or "" both give false.
				bOpheliaEnv = !TextUtils.isEmpty(sDevType);
		    	LogWrapper.v("Settings.opheliaEnvCheckingStart.run bOpheliaEnv=" + bOpheliaEnv);
			}
		};
		opheliaEnvCheckingThread.start();
	}	
		
	public boolean touchPointerVisibility() {
    	LogWrapper.v("Settings.touchPointerVisibility bInOphelia=" + bOpheliaEnv);
    	
		// With no stored choice, the pointer defaults to visible unless the background check found
		// the property, e.g. flag false gives true.
		Boolean v = getBoolean(Key.TouchPointerVisibility, !bOpheliaEnv);
		LogWrapper.d("TouchPointer visibility is " + v);
		return v;
	}
	
    public boolean autoKeyboardEnabled() {
    	boolean v = getBoolean(Key.EnableAutomaticKeyboard, false);
    	LogWrapper.d("Auto show keyboard? " + v);
    	return v;
    }
    
	public boolean swapMouseButtons() {
    	boolean v = getBoolean(Key.SwapMouseButtons, false);
    	LogWrapper.d("Swap mouse buttons? " + v);
    	return v;
	}
	
	public boolean acceptAllCertificates() {
    	boolean v = getBoolean(Key.AcceptAllCertificates, false);
    	LogWrapper.d("Accept all certificates? " + v);
    	return v;
	}	
	
	public boolean wallpaperEnabled() {
    	boolean v = getBoolean(Key.EnableWallpaper, false);
    	LogWrapper.d("Settings.wallpaperEnabled() Show wallpaper?" + v);
    	return v;
	}	
	
	public boolean windowDraggingEnabled() {
    	boolean v = getBoolean(Key.EnableWindowDragging, false);
    	LogWrapper.d("Enable window dragging?" + v);
    	return v;
	}	
	
	public boolean themesEnabled() {
    	boolean v = getBoolean(Key.EnableThemes, false);
    	LogWrapper.d("Enable windows themes?" + v);
    	return v;
	}	

	public String authToken() {
		return getString(Key.WEAuthToken, null);
	}
	
	public String licenseKey() {
		return getString(Key.WELicenseKey, null);
	}
	
	public String email() {
		return getString(Key.WELicenseEmail, null);
	}
	
	public boolean hqFontsEnabled() {
		boolean v = getBoolean(Key.EnableFontSmoothing, false);
		LogWrapper.d("Font smoothing enabled? " + v);
		return v;
	}

	public int soundQuality() {
		// With no stored value the quality is 3; SoundUtils.toString only formats it for the log
		// line.
		int v = getInt(Key.SoundQuality, 3);
		LogWrapper.d("Sound quality: " + SoundUtils.toString(v));
		return v;
	}

	/**
	 * Returns a new editor on each call; changes through it are written only when the caller
	 * commits.
	 */
	public ObscuredSharedPreferences.Editor getEditor() {
    	return mPrefs.edit();
    }
	
	/**
	 * Clears every entry, including account values and the rating counter and switch, and commits
	 * synchronously.
	 */
	public void deleteAll() {
		Editor ed = mPrefs.edit();
		ed.clear();
		ed.commit();
	}
	
	/**
	 * Removes all four enterprise license entries in one commit, so a partial clear can't be left
	 * behind by this method.
	 */
	public void clearEnterpriseAuth() {
		Editor ed = mPrefs.edit();
		ed.remove(Key.WEAuthToken.name());
		ed.remove(Key.WELicenseKey.name());
		ed.remove(Key.WELicenseEmail.name());
		ed.remove(Key.WELicenseUID.name());
		ed.commit();
	}

    public void clearCCMAuth() {
        Editor mEdit = mPrefs.edit();
        mEdit.remove(Key.CCMEmail.name());
        mEdit.remove(Key.CCMPassword.name());
        mEdit.commit();
    }

    public void clearCredentials() {
		Editor ed = mPrefs.edit();
		ed.remove(Key.GoogleEmail.name());
		ed.remove(Key.GooglePassword.name());
		ed.commit();
	}
	
	/**
	 * Turns rating back on and resets the count to 0; showRateRequest then stays false until
	 * incrementRateReminder has raised the count to 10.
	 */
	public void enableRatingRequest() {
		if (AppUtils.canBeRated()) {
			Editor ed = getEditor();
			ed.putBoolean(Settings.Key.RateAppEnabled.name(), true);
			ed.putInt(Settings.Key.RateAppCount.name(), 0);
			ed.commit();
		}
	}
}
