/*
 * Builds the request body naming a file to download and the chunk size, sent under the keys
 * filename and chunksize.
 */
package com.welletro.pocketcloudfree.json;

import org.json.JSONObject;

public class JsonFileDownloadInfoRequest 
{
	int chunksize;
	String path;
	
	public JsonFileDownloadInfoRequest(String path, int chunksize)
	{
	    this.path = path;
	    this.chunksize = chunksize;
	}
	
	
	public String toJsonString()
	{
		JSONObject o = new JSONObject();
		String s = null;
		
		try
		{
		    o.put("filename", path);			
			o.put("chunksize", chunksize);
		}
		catch(Exception e)
		{
		    // Returns null instead of a partial string if either put fails.
		    return s;
		}
		s = o.toString();
		return s;
	}
	
	public JSONObject toJsonObject()
	{
		JSONObject o = new JSONObject();
		
		try
		{
		    o.put("filename", path);			
			o.put("chunksize", chunksize);	
			
		}
		catch(Exception e)
		{
		    o=null;
		}
		return o;			
	}
	
}
