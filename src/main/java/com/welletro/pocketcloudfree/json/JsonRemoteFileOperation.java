/*
 * Builds the request body for an operation on a single remote file, pairing its current name under
 * fileName with a second name under newFileName; both output forms write the same two keys.
 */
package com.welletro.pocketcloudfree.json;

import org.json.JSONObject;

public class JsonRemoteFileOperation 
{
    String SrcFileName;
    String DestFileName;
    
    public JsonRemoteFileOperation(String srcFileName, String destFileName)
    {
        this.SrcFileName = srcFileName;
        this.DestFileName = destFileName;
    }
    
	public JSONObject toJsonObject()
	{
		JSONObject o = new JSONObject();
		
		// Failures are swallowed per key, so the result is never null but may lack a key.
		try
		{
		    o.put("fileName", SrcFileName);			
		}
		catch(Exception e)
		{
		    
		}
		
		try
		{
			o.put("newFileName", DestFileName);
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
		    o.put("fileName", SrcFileName);			
		}
		catch(Exception e)
		{
		    
		}
		
		try
		{
			o.put("newFileName", DestFileName);
		}
		catch(Exception e)
		{
		    
		}
		
		
		return o.toString();
	}

	public String getSrcFileName() {
		return SrcFileName;
	}

	public void setSrcFileName(String srcFileName) {
		SrcFileName = srcFileName;
	}

	public String getDestFileName() {
		return DestFileName;
	}

	public void setDestFileName(String destFileName) {
		DestFileName = destFileName;
	}
	
	
}
