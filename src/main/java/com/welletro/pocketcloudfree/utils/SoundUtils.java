/*
 * Holds the sound-mode constants, turns a mode into a name for logs, and buckets an audio level in
 * steps of 20 into a selection index 0 to 4.
 */
package com.welletro.pocketcloudfree.utils;

public class SoundUtils {

  public static final int PC_SOUND_OFF = 0;
  public static final int PC_SOUND_LOW = 1;
  public static final int PC_SOUND_HIGH = 2;
  public static final int PC_SOUND_AUTO = 3;
  public static final int PC_SOUND_ON_SERVER = 4;
  
  public static final int TAP_SOUND = 1;
  
  /**
   * Any value outside 0 to 4 falls back to "SOUND_AUTO", e.g. 7 gives SOUND_AUTO; PC_SOUND_OFF (0)
   * is named NO_SOUND.
   */
  public static String toString(int val) {
    String ret = "SOUND_AUTO";

    switch(val) {
      case 0:
        ret = "NO_SOUND";
        break;
      case 1:
        ret = "SOUND_LOW";
        break;
      case 2:
        ret = "SOUND_HIGH";
        break;
      case 3:
        ret = "SOUND_AUTO";
        break;
      case 4:
        ret = "SOUND_ON_SERVER";
        break;
    }
    return ret;
  }
  
  /**
   * Converts audio value to a selection as follows:
   * [0-20] = 0, (20-40] = 1, (40,60] = 2, (60,80] = 3, anything else = 4
   * 
   * @param audioValue
   * @return selection
   */
  public static int getAudioSelection(int audioValue) {
    // Negative values skip every range and return 4, e.g. -5 gives 4; bounds are inclusive on top,
    // so 40 gives 1 and 41 gives 2.
    if (audioValue >= 0 && audioValue <= 20) {
      return 0;
    } else if (audioValue > 20 && audioValue <= 40) {
      return 1;
    } else if (audioValue > 40 && audioValue <= 60) {
      return 2;
    } else if (audioValue > 60 && audioValue <= 80) {
      return 3;
    } else {
      return 4;
    }
  }
}
