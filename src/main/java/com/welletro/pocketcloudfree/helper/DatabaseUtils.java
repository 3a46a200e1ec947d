/*
 * Parses optional numeric strings, returning the caller's default when the input is null or cannot
 * be parsed instead of throwing.
 */
package com.welletro.pocketcloudfree.helper;

public class DatabaseUtils
{
  public static int getInt(String input, int defaultInt)
  {
    int result = defaultInt;
    // A null input returns the default silently; a malformed one such as 12x logs a warning and
    // also returns the default.
    if(input != null){
      try
      {
        result = Integer.valueOf(input);
      }
      catch (NumberFormatException e)
      {
        LogWrapper.w("Invalid number format, using default value of " + defaultInt);
      }
      catch (Exception e)
      {
        LogWrapper.e("Unknown exception, returning default value of " + defaultInt);
      }
    }

    return result;
  }

  public static long getLong(String input, long defaultInt)
  {
    long result = defaultInt;
    if(input != null){
      try
      {
        result = Long.valueOf(input);
      }
      catch (NumberFormatException e)
      {
        LogWrapper.w("Invalid number format, using default value of " + defaultInt);
      }
      catch (Exception e)
      {
        LogWrapper.e("Unknown exception, returning default value of " + defaultInt);
      }
    }
    
    return result;
  }
}
