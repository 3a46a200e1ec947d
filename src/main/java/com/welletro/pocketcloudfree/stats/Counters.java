/*
 * Records named integer counters in the app database, tagging each name with the OS SDK, brand and
 * device, and reads or clears them for the stats upload. StatsFacade.init must run first, since it
 * sets both the flag and the context that increment checks.
 */
package com.welletro.pocketcloudfree.stats;

import android.content.Context;
import android.os.Build;

import com.welletro.pocketcloudfree.DatabaseManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.util.Map;

public class Counters 
{
  public static Context context = null;

  public static void init( Context ctx )
  {
    context = ctx;
  }

  /**
   * Shorthand for adding 1.
   */
  public static void increment( String counter )
  {
    increment( counter, 1 );
  }

  public static void increment( String counter, int value )
  {
    try
    {
      // Increments are dropped silently until StatsFacade.init has run and a context is set.
      if ( StatsFacade.initialized && context != null )
      {
        // append compatibility variables (SDK and device)
        counter += "." + Build.VERSION.SDK + "." + Build.BRAND + "." + Build.DEVICE;
        // A counter "connect" becomes "connect.<sdk>.<brand>.<device>", so the same event on
        // different devices is counted under separate keys.
        DatabaseManager dbManager = DatabaseManager.getInstance( context );
        dbManager.openDB();
        dbManager.incrementCounter( counter, value );
      }
    }
    catch ( Exception ex)
    {
      // Any database failure is logged and swallowed, so counting never throws to the caller.
      LogWrapper.e( "(DB ERROR) Could not open the tdata base to increment" );
    }
  }

  /**
   * Returns null, not an empty map, when no context was set.
   */
  public static Map<String, Integer> retrieve()
  {
    Map<String, Integer> result = null;
    if ( context != null )
    {
      DatabaseManager dbManager = DatabaseManager.getInstance( context );
      dbManager.openDB();
      result = dbManager.retrieveCounters();
    }
    return result;
  }

  public static void reset()
  {
    if ( context != null )
    {
      DatabaseManager dbManager = DatabaseManager.getInstance( context );
      dbManager.openDB();
      dbManager.resetCounters();
    }
  }
}
