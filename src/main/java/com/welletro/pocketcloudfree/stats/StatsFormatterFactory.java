/*
 * Supplies the default formatter, a new JsonStatsFormatter on each call.
 */
package com.welletro.pocketcloudfree.stats;

public class StatsFormatterFactory 
{
  public static StatsFormatter getDefaultFormatter()
  {
    return new JsonStatsFormatter();
  }
}
