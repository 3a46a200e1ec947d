/*
 * Builds the request for one chunk of a transfer, naming the transfer id and chunk id under the
 * keys TransId and ChunkId.
 */
package com.welletro.pocketcloudfree.json;

import org.json.JSONObject;

public class JsonFileRawFileChunkRequest 
{
	int transId;
	int chunkId;
	
	public JsonFileRawFileChunkRequest(int transId, int chunkId)
	{
	    this.transId = transId;
	    this.chunkId = chunkId;
	}
	
	
	public JSONObject toJsonObject()
	{
		JSONObject o = new JSONObject();
		
		try
		{
		    o.put("TransId", transId);			
			o.put("ChunkId", chunkId);
		}
		catch(Exception e)
		{
		    o=null;
		}
		return o;			
	}
	
	public String toJsonString()
	{
		JSONObject o = new JSONObject();
		String s = null;
		
		try
		{
		    o.put("TransId", transId);			
			o.put("ChunkId", chunkId);
		}
		catch(Exception e)
		{
		    // If a put fails, toJsonString returns null and toJsonObject returns null, never a
		    // partial body.
		    return s;
		}
		s = o.toString();
		return s;
	}	
}
