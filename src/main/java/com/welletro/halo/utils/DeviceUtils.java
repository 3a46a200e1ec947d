/*
 * Gathers device and application details and offers MD5 and Base64 helpers. Loading the class runs
 * the native cache() step. cacheContext stores the Android context that the package-based lookups
 * read. APP_ID and APP_VERSION, when not empty, take precedence over those lookups. Several
 * lookups log failures and fall back to a default string or null.
 */
package com.welletro.halo.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;

/**
 * Native functionality of the DeviceUtils class
 */
public class DeviceUtils {

    // ---------------------------------

    public static String APP_ID = "";
    /**
     * Like APP_ID, an empty value means the version is read from the package instead.
     */
    public static String APP_VERSION = "";

    private static DeviceUtils _inst;
    /**
     * Set by cacheContext; it must be cached before getRemoteAppId or getRemoteAppName is called.
     */
    public static Context mContext;

    private native static int cache();

    // ---------------------------------

    static
    {
        // Runs once, when the class is first used; a negative result from native code is only
        // logged, and the class still loads.
        if (cache() < 0)
        {
            Log.e("Failed to cache device utils class!");
        }
    }

    /**
     * The assignment at the end runs in every branch, so a null context replaces a cached one, and
     * a second call replaces the first after logging a warning.
     */
    public static void cacheContext(Context context)
    {
        if (context == null)
        {
            Log.e("Invalid context!");
        }
        else if (mContext != null)
        {
            Log.w("Duplicate context being cahced!");
        }
        mContext = context;
    }

    // ---------------------------------

    public static String getUserLocale()
    {
        // The display name is rendered in the default locale, for example English (United States)
        // for an en_US default.
        return Locale.getDefault().getDisplayName();
    }

    // ---------------------------------

    /**
     * Get the device name
     *
     * @return
     */
    public static String getDeviceName()
    {
        // Falls back through MODEL, DEVICE, ID and MANUFACTURER; StringUtils.isEmpty treats null
        // and whitespace-only values as missing, so a model of " " moves on to DEVICE.
        String name = android.os.Build.MODEL;
        if (StringUtils.isEmpty(name))
        {
            name = android.os.Build.DEVICE;
            if (StringUtils.isEmpty(name))
            {
                name = android.os.Build.ID;
                if (StringUtils.isEmpty(name))
                {
                    name = android.os.Build.MANUFACTURER;
                    if (StringUtils.isEmpty(name))
                    {
                        Log.w("Unknown device name!");
                        name = "unknown";
                    }
                }
            }
        }
        return name;
    }

    // ---------------------------------

    public static String getMachineName()
    {
        // Just referencing the getDeviceName for now
        return getDeviceName();
    }

    // ---------------------------------

    public static int getDeviceType()
    {
        return 4;
    }

    // ---------------------------------

    public static String getRemoteAppId()
    {
        String tName = "";
        // Because of the comparison order, a null APP_ID is not equal to "", so it counts as set
        // and null is returned.
        if (!"".equals(APP_ID))
        {
            Log.d("App id = " + APP_ID);
            tName = APP_ID;
        }
        else
        {
            Log.v("App ID is defaulting.");
            // This branch requires cacheContext to have stored a context.
            tName = mContext.getPackageName();
        }
        return tName;
    }

    // ---------------------------------

    public static String getRemoteAppVersion()
    {
        String tVersion = "";
        if (!"".equals(APP_VERSION))
        {
            Log.d("App version = " + APP_VERSION);
            tVersion = APP_VERSION;
        }
        else
        {
            // "0" is the result whenever there is no context or the package lookup throws.
            tVersion = "0";
            PackageInfo pInfo;
            if (mContext != null)
            {
                try {
                    pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    tVersion = pInfo.versionName;
                }
                catch (NullPointerException npe)
                {
                    Log.e("Class not initialize.", npe);
                }
                catch (Exception ex)
                {
                    Log.e("Failed to get package remote app id.", ex);
                }
            }
            else
            {
                Log.w("Invalid context!");
            }
            // This is logged on every fallback path, including when the package lookup succeeded.
            Log.v("App version is defaulting");
        }
        return tVersion;
    }

    // ---------------------------------

    public static String getRemoteAppName()
    {
        String tName = "";
        // Needs a cached context; when the package name is not found, "unknown-app" is returned
        // instead of the label.
        PackageManager pm = mContext.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(mContext.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        tName = (String)(ai != null ? pm.getApplicationLabel(ai) : "unknown-app");
        return tName;
    }

    // ---------------------------------

    public static String getMacAddress()
    {
        String macAddress = null;
        if (mContext == null)
        {
            Log.e("Invalid context");
        }
        else
        {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] ni = cm.getAllNetworkInfo();
            if (ni != null && ni.length > 0)
            {
                // Returns the MAC of the current Wi-Fi connection as soon as any Wi-Fi entry
                // appears among all network infos, whether or not that network is connected.
                for (NetworkInfo lip : ni)
                {
                    if (lip.getType() == ConnectivityManager.TYPE_WIFI)
                    {
                        WifiManager wim = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wii = wim.getConnectionInfo();
                        macAddress = wii.getMacAddress();
                        // The early return skips the warning below, so the warning is logged only
                        // when there is no context or no Wi-Fi entry.
                        return macAddress;
                    }
                } // for loop
            }
        }
        Log.w("No accessible WiFi address.");
        return macAddress;
    }

    // ---------------------------------

    public static String getNowDate()
    {
        String result = "";
        Date time = new Date(System.currentTimeMillis());
        // toLocaleString formats the date in the default locale, so the exact text differs between
        // devices.
        result = time.toLocaleString();

        return result;
    }

    // ---------------------------------

    public static String MD5Hash(byte[] bytes)
    {
        String hashCode = "";
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");  
            md.update(bytes);  

            // The 16-byte digest becomes 24 Base64 characters ending in "=="; Base64.DEFAULT
            // appends a newline, which trim removes.
            hashCode = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            return hashCode.trim();
        }
        catch (NoSuchAlgorithmException ex)
        {
            Log.e("NoSuchAlgorithmException: ", ex);
        }
        catch (Throwable t)
        {
            Log.e("Throwable: ", t);
        }
        // Any failure, including a null array, is logged and yields null.
        return null;
    }

    // ---------------------------------

    public static String MD5Hash(String str)
    {
        String hashCode = "";
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");  
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // where defaults differ; a null string throws here and the method returns null.
            md.update(str.getBytes());  

            hashCode = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            return hashCode.trim();
        }
        catch (NoSuchAlgorithmException ex)
        {
            Log.e("NoSuchAlgorithmException: ", ex);
        }
        catch (Throwable t)
        {
            Log.e("Throwable: ", t);
        }
        return null;
    }

    // ---------------------------------

    public static String Base64Encode(byte[] bytesToEncode)
    {
        // Base64.DEFAULT wraps long output with newlines and ends it with one; unlike MD5Hash, the
        // result is not trimmed.
        return Base64.encodeToString(bytesToEncode, Base64.DEFAULT);  
    }

    // ---------------------------------

    public static byte[] Base64Decode(String encodedstring)
    {
        // Malformed input makes Base64.decode throw IllegalArgumentException, which is not caught
        // here.
        return Base64.decode(encodedstring, Base64.DEFAULT);
    }

    // ---------------------------------

    public static String getSystemName()
    {
        // TODO : Implement the function
        return "/tmp";
    }

    public static String getSystemVersion()
    {
        // TODO : Implement the function
        return "V1";
    }

    public static String getDeviceModel()
    {
        // TODO : Implement the function
        return "Model1";
    }

} // class
