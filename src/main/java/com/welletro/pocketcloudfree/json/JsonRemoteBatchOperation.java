/*
 * Builds the request body for an operation on several remote files at once: the source names go in
 * a JSON array under fileNames and the target folder under destFolder.
 */
package com.welletro.pocketcloudfree.json;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonRemoteBatchOperation 
{
    List<String> srcFileNames;
    String DestFileName;
    
    public JsonRemoteBatchOperation(List<String> srcFileName, String destFileName)
    {
        this.srcFileNames = srcFileName;
        this.DestFileName = destFileName;
    }
    
	public JSONObject toJsonObject()
	{
		JSONObject o = new JSONObject();
		
		// Each key is put separately and failures are swallowed, so the body may lack a key but is
		// never null.
		try
		{
		    o.put("fileNames", new JSONArray(srcFileNames));			
		}
		catch(Exception e)
		{
		    
		}
		
		try
		{
			o.put("destFolder", DestFileName);
		}
		catch(Exception e)
		{
		    
		}
		
		return o;			
	}
	
	public String toJsonString()
	{
		JSONObject o = new JSONObject();
		
		try
		{
		    o.put("fileNames", new JSONArray(srcFileNames));			
		}
		catch(Exception e)
		{
		    
		}
		
		try
		{
			o.put("destFolder", DestFileName);
		}
		catch(Exception e)
		{
		    
		}
		
		
		return o.toString();
	}
}
