/*
 * Stores named string values in the app database and reads or clears them for the stats upload,
 * using the context set by init.
 */
package com.welletro.pocketcloudfree.stats;

import android.content.Context;

import com.welletro.pocketcloudfree.DatabaseManager;

import java.util.Map;

public class Values
{
  public static Context context = null;

  public static void init( Context ctx )
  {
    context = ctx;
  }

  /**
   * Stored only once StatsFacade.init has run; what happens to a repeated token is up to
   * DatabaseManager.setValue.
   */
  public static void set( String token, String value )
  {
    if ( StatsFacade.initialized )
    {
      DatabaseManager dbManager = DatabaseManager.getInstance( context );
      dbManager.openDB();
      dbManager.setValue( token, value );
    }
  }

  /**
   * Returns null, not an empty map, when no context has been set.
   */
  public static Map<String, String> retrieve()
  {
    Map<String, String> result = null;
    if ( context != null )
    {
      DatabaseManager dbManager = DatabaseManager.getInstance( context );
      dbManager.openDB();
      result = dbManager.retrieveValues();
    }
    return result;
  }

  public static void reset()
  {
    if ( context != null )
    {
      DatabaseManager dbManager = DatabaseManager.getInstance( context );
      dbManager.openDB();
      dbManager.resetValues();
    }
  }
}
