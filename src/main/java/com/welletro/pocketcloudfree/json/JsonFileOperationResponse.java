/*
 * Holds the status code and error text of a file operation reply, read from a command's data, from
 * a parsed object, or given directly, and writes them back as JSON. Each key is read and written
 * on its own, so one missing key does not drop the other.
 */
package com.welletro.pocketcloudfree.json;

import org.json.JSONObject;

public class JsonFileOperationResponse
{
    String error;
    int status;
	
	public JsonFileOperationResponse(JsonCommand c)
	{
		JSONObject o=null;
		try
		{
			o = new JSONObject(c.getData());
		}
		catch (Exception e) 
		{
			// Unparsable data leaves status 0 and error null.
			return;
		}
		
		try
		{
		    // A missing error or status key is ignored and keeps its default.
		    error = o.getString("error");
		}
		catch (Exception e) {}
		
		try
		{
		    status = o.getInt("status");
		}
		catch (Exception e) {}
	}
	
	public JsonFileOperationResponse(int status, String error)
	{
		this.status = status;
		this.error = error;
	}
	
	public JsonFileOperationResponse(JSONObject o)
	{
		try
		{
		    error = o.getString("error");
		}
		catch (Exception e) {}
		
		try
		{
		    status = o.getInt("status");
		}
		catch (Exception e) {}
	}
	
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
	
	public String toJsonString()
	{
		JSONObject o = new JSONObject();
		
		try
		{
		    o.put("status", status);
		}
		catch (Exception e) {}
		
		try
		{
			o.put("error", error);
		}
		catch (Exception e) {}
		
		return o.toString();
	}
	
}
