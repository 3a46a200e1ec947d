/*
 * Turns the stored counters, values and logs into one JSON text shaped
 * {"compressed":false,"counters":{...},"logs":[...],"values":{...}}. Each section is serialized by
 * its own method with org.json, and process joins the three strings by concatenation.
 */
package com.welletro.pocketcloudfree.stats;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonStatsFormatter implements StatsFormatter
{
  /**
   * Every argument must be non-null, because each helper iterates over it directly. Counters
   * {a=2}, no values and one log "x" give
   * {"compressed":false,"counters":{"a":2},"logs":["x"],"values":{}}.
   */
  public String process( Map<String, Integer> counters, Map<String, String> values, List<String> logs )
  {
    String counterJson = processCounters( counters );
    String logJson = processLogs( logs );
    String valuesJson = processValues( values );

    String json = "{\"compressed\":false,\"counters\":";
    json += counterJson + ",\"logs\":";
    json += logJson + ",\"values\":";
    json += valuesJson + "}";
    return json;
  }

  public String processCounters( Map<String, Integer> counters )
  {
    JSONObject countersJson = new JSONObject();
    
    Iterator<String> countersIterator = counters.keySet().iterator();
    while ( countersIterator.hasNext() )
    {
      String key = countersIterator.next();
      try
      {
        // Any failure from put is ignored, so that entry is skipped and the remaining ones are
        // still written.
        countersJson.put( key, counters.get( key ) );
      }
      catch ( Exception ex ) {}// shouldn't be failing
    }
    return countersJson.toString();
  }

  public String processLogs( List<String> logs ) 
  {
    JSONArray logsJson = new JSONArray();
    
    Iterator<String> logsIterator = logs.iterator();
    while ( logsIterator.hasNext() )
    {
      String val = logsIterator.next();
      // Lines keep their list order and are written as JSON strings.
      logsJson.put( val );
    }
    return logsJson.toString();
  }

  public String processValues( Map<String, String> values )
  {
    JSONObject valuesJson = new JSONObject();
    
    Iterator<String> valuesIterator = values.keySet().iterator();
    while ( valuesIterator.hasNext() )
    {
      String key = valuesIterator.next();
      try
      {
        valuesJson.put( key, values.get( key ) );
      }
      catch ( Exception ex )
      {
        // Unlike counters, a failure here is logged with its exception before the loop moves to
        // the next key.
        LogWrapper.e( "Failed to parse JSON values." );
        LogWrapper.exception( ex );
      }
    }
    return valuesJson.toString();
  }
}
