package com.welletro.pocketcloudfree.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings.Secure;

import com.welletro.pocketcloudfree.settings.Settings;

import java.util.UUID;

/**
 * The id this device is known by at the licence server. Made once, from the device's ANDROID_ID
 * (or at random when there is none), and kept in the settings as WELicenseUID.
 */
public class UIDGenerator {

    public static String getUID(Context context, ContentResolver resolver) {
        Settings settings = Settings.getInstance(context);
        String uid = settings.getString(Settings.Key.WELicenseUID);
        if (uid == null || uid.length() == 0) {
            String androidId = Secure.getString(resolver, Secure.ANDROID_ID);
            uid = androidId == null || androidId.length() == 0
                    ? UUID.randomUUID().toString()
                    : UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
            settings.getEditor().putString(Settings.Key.WELicenseUID, uid).commit();
            LogWrapper.i("Created license UID " + uid);
        }
        return uid;
    }
}
