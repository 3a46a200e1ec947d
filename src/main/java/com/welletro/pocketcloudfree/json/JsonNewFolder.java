/*
 * Builds the request body for creating a folder, holding the folder name under the key directory.
 */
package com.welletro.pocketcloudfree.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonNewFolder 
{
	String folder;
	JSONObject o;
	public JsonNewFolder(String folder)
	{
		try
		{
			this.folder=folder;
			o = new JSONObject();
			o.put("directory", folder);
		}
		catch (JSONException e) {}
	}
	
	public String toJsonString()
	{
		return o!=null?o.toString():null;
	}
	
}
