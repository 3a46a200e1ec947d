/*
 * Builds the request for a single icon by numeric id, sent under the short key II.
 */
package com.welletro.pocketcloudfree.json;

import org.json.JSONObject;

public class JsonIconRequest
{
    int iconId;
    
    public JsonIconRequest(int iconId)
    {
        this.iconId = iconId;
    }
    
    public JSONObject toJsonObject()
	{
		JSONObject o = new JSONObject();
		
		try
		{
		    o.put("II", iconId);			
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
		    o.put("II", iconId);			
		}
		catch(Exception e)
		{
		    // If the put fails, toJsonString returns null, as toJsonObject does.
		    return s;
		}
		s = o.toString();
		return s;
	}	
}
