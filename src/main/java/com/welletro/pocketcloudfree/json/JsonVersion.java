/*
 * Parses and rebuilds a reply carrying a link and a version string.
 */
package com.welletro.pocketcloudfree.json;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonVersion 
{
    private String link;
    private String version;
    
    public JsonVersion(String json)
    {
    	try
		{
			// If parsing fails or link is missing, both stay null; a missing version alone leaves
			// link set.
			JSONObject o  = new JSONObject(json);
			link = o.getString("link");			
			version = o.getString("version");			
		}
		catch (JSONException e) 
		{
			LogWrapper.w("Failed to retreive link and version.");
		}
    }
    
	public JSONObject toJsonObject()
	{
		// A failed put is logged and the object is still returned, never null.
		JSONObject o = new JSONObject();
		
		try
		{
			o.put("link", link);			
			o.put("version", version);			
		}
		catch(JSONException e)
		{
			LogWrapper.e("No link and version.");
		}
		return o;			
	}
	
	public String toJsonString()
	{
		// The string form is likewise always returned, lacking any key whose put failed.
		JSONObject o = new JSONObject();
		
		try
		{
			o.put("link", link);			
			o.put("version", version);			
		}
		catch (JSONException e) 
		{
			LogWrapper.e("Failed to set link and version.");	
		}
		
		return o.toString();
	}

	public String getVersion() 
	{
		return version;
	}
	public void setVersion(String version) 
	{
		this.version = version;
	}
	public String getLink() 
	{
		return link;
	}
	public void setLink(String link) 
	{
		this.link = link;
	}	
}
