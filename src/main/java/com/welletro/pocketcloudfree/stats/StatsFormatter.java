/*
 * Lets StatsFacade format stats without knowing the output form: process builds the whole document
 * and each of the other three methods renders one section.
 */
package com.welletro.pocketcloudfree.stats;

import java.util.List;
import java.util.Map;

public interface StatsFormatter 
{
  String process( Map<String, Integer> counters, Map<String, String> values, List<String> logs );
  String processCounters( Map<String, Integer> counters );
  String processLogs( List<String> logs );
  String processValues( Map<String, String> values );
}
