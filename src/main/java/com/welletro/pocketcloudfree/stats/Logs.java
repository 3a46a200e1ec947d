/*
 * Appends log lines to the app database and reads or clears them for the stats upload, using the
 * context set by init.
 */
package com.welletro.pocketcloudfree.stats;

import android.content.Context;

import com.welletro.pocketcloudfree.DatabaseManager;

import java.util.List;

public class Logs
{
  public static Context context = null;

  public static void init( Context ctx )
  {
    context = ctx;
  }

  /**
   * Lines are stored only after StatsFacade.init has run; that call also sets the context used
   * here.
   */
  public static void append( String log )
  {
    if ( StatsFacade.initialized )
    {
      DatabaseManager dbManager = DatabaseManager.getInstance( context );
      dbManager.openDB();
      dbManager.log( log );
    }
  }

  /**
   * Returns null when no context has been set, otherwise the stored lines.
   */
  public static List<String> retrieve()
  {
    List<String> result = null;
    if ( context != null )
    {
      DatabaseManager dbManager = DatabaseManager.getInstance( context );
      dbManager.openDB();
      result = dbManager.retrieveLogs();
    }
    return result;
  }

  /**
   * Clears the stored lines; does nothing without a context.
   */
  public static void reset()
  {
    if ( context != null )
    {
      DatabaseManager dbManager = DatabaseManager.getInstance( context );
      dbManager.openDB();
      dbManager.resetLogs();
    }
  }
}
