package com.welletro.pocketcloudfree.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Environment;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.helper.LogWrapper;

/**
 * NewApi is suppressed because the NFC calls below are gated on the SDK level at runtime.
 */
@SuppressLint("NewApi")
public class DeviceUtils {

  /**
   * Returns whether or not the device is a tablet. This is statically set in
   * {@link Conf#ANDROID_DEVICE_TYPE}.
   * 
   * @return True if the device is a tablet, false otherwise.
   */
  public static boolean isTablet() {
    boolean ret = false;

    switch (Conf.ANDROID_DEVICE_TYPE) {
      case 0: // Tablet
        ret = true;
        break;
    }

    return ret;
  }

  /**
   * Returns whether or not the device is a phone. This is statically set in
   * {@link Conf#ANDROID_DEVICE_TYPE}.
   * 
   * @return True if the device is a phone, false otherwise.
   */
  public static boolean isPhone() {
    boolean ret = false;

    switch (Conf.ANDROID_DEVICE_TYPE) {
      case 1: // Phone
        ret = true;
        break;
    }

    return ret;
  }

  /**
   * Returns whether or not the device is a Cius. This is fixed at build
   * time.
   * 
   * @return True if the device is a Cius, false otherwise.
   */
  public static boolean isCius() {
    boolean ret = false;

    // With the value fixed at 0, this never returns true, so getAudioAttenuation returns 1.0.
    switch (0) { // fixed build-time value
      case 3: // Cius
        ret = true;
        break;
    }

    return ret;
  }

  /**
   * Return the audio attenuation of the device.
   * No attenuation is applied, except for Cisco Cius devices.
   * 
   * @return 0.7 for Cius devices. 1.0 otherwise.
   */
  public static float getAudioAttenuation() {
    return (isCius() ? 0.7f : 1f);
  }

  /**
   * Returns whether the sdcard is available for reading and writing.
   * 
   * @return True if available, false otherwise.
   */
  public static boolean isSDCardAvailable() {
    String state = Environment.getExternalStorageState();

    // Only MEDIA_MOUNTED counts. A read-only mount reports false.
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * @param context
   * @return True if the device has an NFC adapter
   */
  public static boolean hasNFC(Context context) {
    NfcAdapter adapter = getNfcAdapter(context);
    return adapter != null;
  }

  /**
   * Attempts to return an NfcAdapter.
   * 
   * @param ctx
   * @return An NfcAdapter, null if not found.
   */
  public static NfcAdapter getNfcAdapter(Context ctx) {
    // Stays null below SDK 9, where this code asks for no adapter at all.
    NfcAdapter adapter = null;
    try {
      // for backwards compatability
      if (Build.VERSION.SDK_INT == 9) {
        adapter = NfcAdapter.getDefaultAdapter();
      } else if (Build.VERSION.SDK_INT > 9) {
        adapter = NfcAdapter.getDefaultAdapter(ctx);
      }

    } catch (SecurityException se) {
      // Missing NFC permission
      LogWrapper.e("No nfc permission!", se);
    }

    return adapter;
  }

}
