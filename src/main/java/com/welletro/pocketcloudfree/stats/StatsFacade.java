/*
 * Gathers counters, values and logs from their database-backed stores, formats them with a
 * StatsFormatter and posts the result as one form field over HTTP on a background thread. init
 * sets a shared flag and hands the same context to the three stores. It must come first: without
 * it nothing is recorded and the retrieve calls return null. After formatting, the stores are
 * cleared before the upload is sent.
 */
package com.welletro.pocketcloudfree.stats;

import android.content.Context;

import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class StatsFacade
{
  /**
   * Read by Counters, Logs and Values to decide whether to record anything.
   */
  public static boolean initialized = false;

  public static void init( Context ctx )
  {
    initialized = true;
    Counters.init( ctx );
    Logs.init( ctx );
    Values.init( ctx );
  }

  /**
   * Throws when no counters are stored, so an empty batch is neither formatted nor sent; values
   * and logs alone are not enough.
   */
  public static String retrieveAndFormat( StatsFormatter formatter ) throws Exception
  {
    String result = "";

    Map<String, Integer> counters = Counters.retrieve();
    Map<String, String> values = Values.retrieve();
    List<String> logs = Logs.retrieve();
    
    if ( counters.size() == 0 )
    {
      throw new Exception( "no stats!" );
    }

    result = formatter.process( counters, values, logs );

    return result;
  }

  public static void retrieveAndUpload( final StatsFormatter formatter )
  {
    Thread t = new Thread( new Runnable() 
    {
      public void run()
      {
        // A new client is made for each upload; its connection manager is shut down in finally
        // whether or not the post worked.
        HttpClient httpClient = new DefaultHttpClient();
        // The endpoint path ends in "free" or "paid" depending on AppUtils.isFree().
        HttpPost httpPost = new HttpPost( "https://stats.example/upload/android" + ( AppUtils.isFree() == true ? "free" : "paid" ) );
        try
        {
          String data = retrieveAndFormat( formatter );
          // Stats are cleared as soon as they are formatted, before the post, so a failed post
          // loses that batch instead of sending it twice later.
          reset();
          
          List<NameValuePair> nameValuePairs = null;
          nameValuePairs = new ArrayList<NameValuePair>( 2 );
          nameValuePairs.add( new BasicNameValuePair( "data", data ) );
          httpPost.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );

          // The response is not read or checked; only an exception counts as failure.
          httpClient.execute( httpPost );
        }
        catch ( Exception ex )
        {
          LogWrapper.e( "Unable to retreive and upload stats." );
          LogWrapper.exception( ex );
        }
        finally
        {
          httpClient.getConnectionManager().shutdown();
        }
      }
    } );
    t.start();
  }

  /**
   * Clears all three stores; each one is skipped if its context is unset.
   */
  public static void reset()
  {
    Counters.reset();
    Values.reset();
    Logs.reset();
  }
}
