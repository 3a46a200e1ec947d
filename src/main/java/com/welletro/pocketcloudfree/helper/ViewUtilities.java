/*
 * Reads the default display's metrics, caches them in public static fields, and derives a usable
 * screen height by subtracting status and menu bar heights according to settings, device type, API
 * level and model. It also maps remote resolutions to spinner positions and back, using a short
 * table for free unsubscribed non-partner users and a longer one otherwise. Orientation lock and
 * unlock requests go straight to the activity. detectUI classifies the device as tablet or phone
 * into Conf, copies the touch pointer setting into Conf, and records the display's bits per pixel.
 * getScreenWidth and getScreenHeight0 refresh the cached fields as a side effect.
 */
package com.welletro.pocketcloudfree.helper;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.widget.EditText;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.accounts.AccountInfo;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.DeviceUtils;

public class ViewUtilities {
	/**
	 * These screen fields are written by cacheScreenDimensions and keep their initial values until
	 * it first runs, so getScreenDensity returns 0 before then.
	 */
	public static int ORIENTATION = 0;
	public static int SCREEN_HEIGHT = 0;
	public static int SCREEN_WIDTH = 0;
	public static int STATUS_BAR_HEIGHT = 25;
	public static int MENU_BAR_HEIGHT = 48;
	public static float SCREEN_DENSITY = 0;
	
	private final static int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private final static int LOW_DPI_MENU_BAR_HEIGHT = 36;
	
	private final static int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private final static int MEDIUM_DPI_MENU_BAR_HEIGHT = 48;
	
	private final static int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	private final static int HIGH_DPI_MENU_BAR_HEIGHT = 72;
	
	public static final int MENU_BAR_LOGICAL_HEIGHT = 48;
	public static final int STATUS_BAR_LOGICAL_HEIGHT = 25;
	public static final int DEFAULT_AUTOMATIC = 0;

    public static final int DEFAULT_RESOLUTION_LDPI = 3;
    public static final int DEFAULT_RESOLUTION_LDPI_FREE = 1;
    public static final int DEFAULT_RESOLUTION_MDPI_FREE = 2;
    public static final int DEFAULT_RESOLUTION_MDPI = 4;
    public static final int DEFAULT_RESOLUTION_HDPI = 5;
    public static final int DEFAULT_RESOLUTION_HDPI_FREE = 3;

    public static final float IME_SCROLL_PERCENTAGE = (float)0.7;

    public static final int TOP_PADDING = 5;
    public static final int RIGHT_PADDING = 130;
    public static final int BOTTOM_PADDING = 130;
    
    // Spinner indexes for unmapped and custom resolutions
    public static final int UNMAP_RES_INDEX = 0;
    public static final int CUSTOM_RES_INDEX = 8;
    
    /**
     * Bits per pixel of the default display; stays 16 until detectUI reads the real pixel format.
     */
    public static int pixelBpp = 16;
    
    /**
     * Platform API level, 0 until detectUI sets it, and set back to 0 if reading it throws.
     */
    public static int sdkVersion = 0;

    /**
     * Stored only through setMaxTextureSize; 0 until that is called.
     */
    private static int maxTextureSize;
    
	/**
	 * Caches screen dimensions, orientation, density and bar heights
	 * to save recalculating them.
	 * @param activity
	 */
    public static void cacheScreenDimensions(Activity activity){
    	DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

    	// SCREEN_HEIGHT comes from getScreenHeight, so it is the height left after bar
    	// subtraction, while SCREEN_WIDTH is the raw metric width.
    	SCREEN_HEIGHT = ViewUtilities.getScreenHeight(activity);
		SCREEN_WIDTH = metrics.widthPixels;
		    	
		ORIENTATION = activity.getResources().getConfiguration().orientation;
		SCREEN_DENSITY = metrics.density;
		// Logical heights are density-independent units truncated when scaled, so at density 1.5
		// the menu bar becomes 72 px.
		MENU_BAR_HEIGHT = (int) (MENU_BAR_LOGICAL_HEIGHT * SCREEN_DENSITY);
	
		// On the NookColor model only the status bar is zeroed; the menu bar keeps its scaled
		// value.
		if(Build.MODEL.equals("NookColor"))
			STATUS_BAR_HEIGHT = 0;
		else if (Build.VERSION.SDK_INT >= 13 && Build.VERSION.SDK_INT <= 13) {
			STATUS_BAR_HEIGHT = 0;
			MENU_BAR_HEIGHT = 0;
		} else
			STATUS_BAR_HEIGHT = (int)(STATUS_BAR_LOGICAL_HEIGHT * SCREEN_DENSITY);	
		
		// Doubling runs after the branches above, so at density 1.5 the status bar goes from 37 to
		// 74 px, while a zero from the NookColor case stays 0.
		if(Build.VERSION.SDK_INT > 13)
			STATUS_BAR_HEIGHT *= 2;
    }
    
    public static int getScreenWidth(Activity activity) {
    	// Refreshing the cache here is a side effect; the width is then read again from fresh
    	// metrics.
    	cacheScreenDimensions(activity);
    	
    	DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	return metrics.widthPixels;
    }
    
	/***
	 * Based on the density and Settings.statusBarEnabled() this will return the approximate height
	 * for the current device.
	 */
	public static int getScreenHeight(Activity activity) 
	{    	    	    	
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int heightRaw = metrics.heightPixels;
		
		// The status bar is subtracted only when the setting enables it and the device is not a
		// tablet.
		if(Settings.getInstance(activity).statusBarEnabled() && !DeviceUtils.isTablet())
		{
			// The status bar is not subtracted on API levels 12 and 13
			if(Build.VERSION.SDK_INT > 13 || Build.VERSION.SDK_INT < 12)
	        {
	            LogWrapper.i("height before "+heightRaw);
	        	// getStatusBarHeight rounds up and is not doubled, so at density 2 a 1920 px
	        	// height becomes 1870, unlike the cached STATUS_BAR_HEIGHT.
	        	heightRaw -= getStatusBarHeight(activity);
	            LogWrapper.i("height after "+heightRaw);
	        }		
		}
		// The menu bar is subtracted on NookColor and on tablets at API level 12 only.
		if(Build.MODEL.equals("NookColor") ||
				(Build.VERSION.SDK_INT == 12 && DeviceUtils.isTablet()) )
		{
        	heightRaw -= getMenuBarHeight(activity);
		}
		
		return heightRaw;
	}
	
	@Deprecated
	public static int getScreenHeight0(Activity activity) 
	{    	    	    	
		// The cache is refreshed first because this version subtracts the cached STATUS_BAR_HEIGHT
		// and MENU_BAR_HEIGHT, which may be doubled or zeroed by the API level rules.
		cacheScreenDimensions(activity);
		
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int heightRaw = metrics.heightPixels;
		
		boolean statusBar = Settings.getInstance(activity).statusBarEnabled();		
		LogWrapper.i("ViewUtilities.getScreenHeight: statusbar enabled? "+statusBar+" raw height = "+heightRaw);
		if(statusBar && !DeviceUtils.isTablet())
		{
			heightRaw = heightRaw - STATUS_BAR_HEIGHT;
		}
		
		if(DeviceUtils.isTablet())
		{
			// Tablets below API 13 lose the menu bar height; tablets at 13 or above return at
			// once, skipping the NookColor check below.
			if(Build.VERSION.SDK_INT < 13)
				heightRaw = heightRaw - MENU_BAR_HEIGHT;
			else if (Build.VERSION.SDK_INT > 12)
			{
				return heightRaw;
			}
		}
		
		if(Build.MODEL.equals("NookColor"))
			heightRaw = heightRaw - MENU_BAR_HEIGHT;		
		
		return heightRaw;
	}
	
	public static float getScreenDensity()
	{
		return SCREEN_DENSITY;
	}
	
    /***
     * Gets the height of the status bar.
     * @return The height in pixels
     */
    public static int getStatusBarHeight(Activity activity){    
    	int heightDIP = STATUS_BAR_LOGICAL_HEIGHT;
	    DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        LogWrapper.i("ViewUtils: metrics.densityDpi = "+metrics.densityDpi+" metrics.density = "+metrics.density);
	    // Rounding up gives 19 px at density 0.75 and 38 px at density 1.5.
	    heightDIP = (int) Math.ceil(heightDIP * metrics.density);
	    LogWrapper.i("ViewUtils: status bar height = "+heightDIP);
    	return heightDIP;
    }
    
    public static int getMenuBarHeight(Activity activity){
    	int heightDIP = MENU_BAR_LOGICAL_HEIGHT;
	    DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        LogWrapper.i("ViewUtilities: metrics.densityDpi = "+metrics.densityDpi+" metrics.density = "+metrics.density);
	    // Rounding up gives 36 px at density 0.75 and 72 px at density 1.5.
	    heightDIP = (int) Math.ceil(heightDIP * metrics.density);
	    LogWrapper.i("ViewUtilities: menu bar height = "+heightDIP);
    	return heightDIP;
    }

    /**
     * Finds the spinner position for a width and height pair; getResolution holds the reverse
     * mapping and both must keep the same table order.
     */
    public static int getSpinnerIndexForResolution(int width, int height)
    {
        int pos = UNMAP_RES_INDEX;
        final AccountInfo accountInfo = AccountInfo.retrieve();
        final String res = width+"x"+height;

        // Same condition as in getResolution: free builds without a subscription or partner link
        // get only four choices.
        if (AppUtils.isFree() && !accountInfo.subscribed && !AppUtils.isPocketCloudPartnerUri()) {
            // An unlisted pair here keeps index 0, the same position as 640x480.
            if (width == 640 && height == 480)
                pos = 0;
            else if (width == 800 && height == 600)
                pos = 1;
            else if (width == 1024 && height == 768)
                pos = 2;
            else if(width == 1280 && height == 1024)
                pos = 3;
            else
                LogWrapper.w("Default to "+pos+"! Unmapped resolution "+res);
        }
        else {
            // A 0x0 pair stands for automatic resolution and takes the first position in the
            // longer table.
            if (width == 0 && height == 0) {
                LogWrapper.d("Automatic resolution selected.");
                pos = 0;
            }
            else if (width == 640 && height == 480)
                pos = 1;
            else if (width == 720 && height == 480)
                pos = 2;
            else if (width == 800 && height == 600)
                pos = 3;
            else if (width == 1024 && height == 768)
                pos = 4;
            else if(width == 1280 && height == 1024)
                pos = 5;
            else if(width == 1344 && height == 840)
                pos = 6;
            else if(width == 1440 && height == 900)
                pos = 7;
            else {
                LogWrapper.d("Custom resolution selected "+res);
                // Any unlisted pair in the longer table lands on the custom position, matching
                // CUSTOM_RES_INDEX.
                pos = 8;
            }
        }

        return pos;
    }

    public final static int[] getResolution(int pos)
    {
        final AccountInfo accountInfo = AccountInfo.retrieve();
        // The array starts as zeros, so an unlisted position yields 0x0; for example position 4
        // gives 0x0 in the free table but 1024x768 in the other.
        int[] res = new int[2];

        if (AppUtils.isFree() && !accountInfo.subscribed && !AppUtils.isPocketCloudPartnerUri()) {
            LogWrapper.d("free code:"+pos);
            switch(pos) {
                case 0:
                    res[0] = 640;
                    res[1] = 480;
                    break;
                case 1:
                    res[0] = 800;
                    res[1] = 600;
                    break;
                case 2:
                    res[0] = 1024;
                    res[1] = 768;
                    break;
                case 3:
                    res[0] = 1280;
                    res[1] = 1024;
                    break;
            }
        }
        else {
            LogWrapper.d("pro code:"+pos);
            switch(pos) {
                case 0:
                    res[0] = 0;
                    res[1] = 0;
                    break;
                case 1:
                    res[0] = 640;
                    res[1] = 480;
                    break;
                case 2:
                    res[0] = 720;
                    res[1] = 480;
                    break;
                case 3:
                    res[0] = 800;
                    res[1] = 600;
                    break;
                case 4:
                    res[0] = 1024;
                    res[1] = 768;
                    break;
                case 5:
                    res[0] = 1280;
                    res[1] = 1024;
                    break;
                case 6:
                    res[0] = 1344;
                    res[1] = 840;
                    break;
                case 7:
                    res[0] = 1440;
                    res[1] = 900;
                    break;
            }
        }
        return res;
    }

    /**
     * Turns an insertion into an overwrite: the first character that differs from lastText
     * replaces the old character at that place instead of pushing the rest right.
     */
    public static void compareLastKey(EditText textControl, String lastText)
    {
    	LogWrapper.e("Last text: " + lastText);
    	LogWrapper.e("Current text: " + textControl.getText().toString());
    	String currentText = textControl.getText().toString();
    	char newchar;
    	// Only growing or same-length text is handled; deletions leave the control untouched.
    	if(currentText.length() > lastText.length() || currentText.length() == lastText.length())
    	{
    		int index = 0;
    		// The scan stops at the old length, so a character appended at the end finds no
    		// difference and nothing changes.
    		while(lastText.length() > index)
    		{
    			if(currentText.charAt(index) != lastText.charAt(index))
    			{
    				String newString;
    				String firstPart;
    	    		String secondPart;
    	    		
    	    		newchar = currentText.charAt(index);
    	    		firstPart = currentText.substring(0, index);    	 
    	    		LogWrapper.e("firstPart: " + firstPart);	    
    	    		// When the text grew, one extra character is skipped; for "ABCDE" becoming
    	    		// "ABXCDE", index 2 differs and the result is "AB" + 'X' + "DE" = "ABXDE".
    	    		secondPart = currentText.substring(currentText.length() > lastText.length() ? index + 2 : index + 1, currentText.length());
    	    		LogWrapper.e("secondPart: " + secondPart);
    	    			    							    		
    	    		newString = firstPart + newchar + secondPart;
    	    		LogWrapper.e("new string: " + newString);
    	    		textControl.setText(newString);
    	    		// Setting the text moves the cursor, so it is put back just after the new
    	    		// character.
    	    		textControl.setSelection(index+1);
    	    		
    	    		// skip the separator that follows each group
                    if ((index + 1 == 5 || index + 1 == 11 || index + 1 == 17 || index + 1 == 23)) {
                        if (textControl.getText().toString().length() > index + 2) {
                            textControl.setSelection(index + 2);
                        }
                    }
                    return;
    			}
    			index++;
    		}   		
    	}
    }
    
    /**
     * Desc: Locks the screen orientation to the current view and then make the screen stay like that.
     * @param activity The activity we are calling this from
     */
    public static void lockScreenOrientation(Activity activity)
    {   	
    	// Tablets and phones map the same orientation and rotation to opposite lock directions.
    	if(DeviceUtils.isTablet()){    		
    		lockTabletScreenOrientation(activity);
    	}else{
			lockPhoneScreenOrientation(activity);
    	}
    }
    
    private static void lockPhoneScreenOrientation(Activity activity) {
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        // Display.getOrientation returns the rotation as a Surface.ROTATION constant.
        int rotation = activity.getWindowManager().
            getDefaultDisplay().getOrientation();

        switch(currentOrientation)
        {
        // Portrait with rotation 0 or 90 locks to portrait, any other rotation to reverse
        // portrait.
        case Configuration.ORIENTATION_PORTRAIT:
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
            break;
        // There is no break, so square orientation falls through to the landscape handling.
        case Configuration.ORIENTATION_SQUARE:
            LogWrapper.w("Square orientation detected, using landscape orientation lock.");
        case Configuration.ORIENTATION_LANDSCAPE:
            // Landscape with rotation 0 or 270 locks to reverse landscape, otherwise to landscape.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
            else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            break;
        // An unknown orientation is only logged and no lock is requested.
        default:
            LogWrapper.e("Unhandled orientation : " + currentOrientation);
        }
    }

	private static void lockTabletScreenOrientation(Activity activity) {
		int currentOrientation = activity.getResources().getConfiguration().orientation;
        int rotation = activity.getWindowManager().
            getDefaultDisplay().getOrientation();

        LogWrapper.v("The orientation is: " + currentOrientation + ", rotation: " + rotation);

    	switch(currentOrientation)
    	{
    	// Portrait with rotation 0 or 90 locks to reverse portrait here, the reverse of the phone
    	// mapping.
    	case Configuration.ORIENTATION_PORTRAIT:
    		if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
            else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
    		break;
    	case Configuration.ORIENTATION_SQUARE:
    	    LogWrapper.w("Square orientation detected, using landscape orientation lock.");
    	case Configuration.ORIENTATION_LANDSCAPE:
    	    // Landscape with rotation 0 or 270 locks to plain landscape, again the reverse of the
    	    // phone mapping.
    	    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
    		break;	
    	default:
            LogWrapper.e("Unhandled orientation : " + currentOrientation);
    	}
	}
	
    /**
     * Undoes lockScreenOrientation by handing control back to the sensor.
     */
    public static void unlockScreenOrientation(Activity activity)
    {
    	// let the screen rotate based on sensor events.
    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Must run before code reads Conf.ANDROID_DEVICE_TYPE, Conf.SHOW_TOUCH_POINTER, sdkVersion or
     * pixelBpp, since those keep their defaults until set here.
     */
    public static void detectUI(final Activity mActivity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        try
        {
           sdkVersion = android.os.Build.VERSION.SDK_INT;
           LogWrapper.i("SDK LEVEL : " + sdkVersion);
        }
        catch (Exception e)
        {
            sdkVersion = 0;
            LogWrapper.i("SDK LEVEL : " + sdkVersion);
        }
        
        // Tablet means API level above 10 and a diagonal over 8 inches; type 0 is tablet and 1 is
        // phone.
        if (sdkVersion > 10 && isScreenLarge(mActivity))
        {
            // tablet
            Conf.ANDROID_DEVICE_TYPE = 0;
            LogWrapper.v("Setting device type to tablet and using fragment interface.");
        }
        else{
            // phone
            Conf.ANDROID_DEVICE_TYPE = 1;
            LogWrapper.v("Setting device type as phone.");
        }

        if (Settings.getInstance(mActivity).touchPointerVisibility()) {
            Conf.SHOW_TOUCH_POINTER = true;
        }
        else {
            Conf.SHOW_TOUCH_POINTER = false;
        }

        PixelFormat info = new PixelFormat();
        // The pixel format constant is expanded into a PixelFormat holder to read its bits per
        // pixel.
        PixelFormat.getPixelFormatInfo(display.getPixelFormat(), info);
        LogWrapper.i("Display PixelFormat: " + display.getPixelFormat()
                     + " depth " + info.bitsPerPixel);
        pixelBpp = info.bitsPerPixel;
    }

    private static boolean isScreenLarge(Activity mActivity)
    {
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();

        // Inches come from pixels divided by density dpi; 1280x800 at 160 dpi gives 8.0 by 5.0
        // inches, a diagonal of about 9.43, so it counts as large, while 800x480 at 240 dpi gives
        // about 3.89.
        double widthInches = metrics.widthPixels / (double) metrics.densityDpi;
        double heightInches = metrics.heightPixels / (double) metrics.densityDpi;
        LogWrapper.i("widthInches=" +widthInches+" inches; heightInches=" + heightInches);
        double screenSizeInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        LogWrapper.i("screenSizeInches=" +screenSizeInches+" inches; densityDpi=" + metrics.densityDpi);
        LogWrapper.i("metrics.height = "+ metrics.heightPixels+"; metrics.width="+metrics.widthPixels);
        return screenSizeInches > 8.0;
    }
    
    public static void setMaxTextureSize(int size){
        maxTextureSize = size;
    }
    
    public static int getMaxTextureSize(){
        return maxTextureSize;
    }
}
