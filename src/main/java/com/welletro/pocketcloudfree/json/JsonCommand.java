/*
 * Carries one command message: a numeric cmdId, a data string and an index string, built from
 * fields or parsed from incoming JSON text. Parsing keeps the raw text so isFromAppEngine can
 * later test it for a different reply shape, and both output methods write the same three keys.
 */
package com.welletro.pocketcloudfree.json;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCommand
{
    public static int SEQ_NO = 0;
    private int cmdId;
    private String data;
    private String index;
    
    
    public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public int getCmdId() {
		return cmdId;
	}

	public void setCmdId(int cmdId) {
		this.cmdId = cmdId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
	
	

	public JsonCommand(String json)
	{
		// Stored before parsing so isFromAppEngine still has the text even if reading the fields
		// fails.
		this.json = json;
		try
		{
			JSONObject o = new JSONObject(json);
			// The first missing or mistyped key stops the rest, e.g. a bad cmdId leaves cmdId 0
			// and data and index null.
			cmdId = o.getInt("cmdId");			
			data = o.getString("data");
			index = o.getString("index");
		}
		catch (Exception e) 
		{
			LogWrapper.e("Error in creating Json Object in JsonCommand" + json);
		}
	}
	
	public JsonCommand(int cmdId, String data, String index)
	{
		this.cmdId = cmdId;
		this.data = data;
		this.index = index;			
	}
	
	public JSONObject toJsonObject()
	{
		JSONObject o = new JSONObject();
		
		try
		{
		    o.put("cmdId", cmdId);			
			o.put("data", data);
			o.put("index", index);			
		}
		catch(Exception e)
		{
		    o = null;
		}
		return o;			
	}
	
	public String toJsonString()
	{
		JSONObject o = new JSONObject();
		String s = null;
		try
		{
		    o.put("cmdId", cmdId);			
			o.put("data", data);
			o.put("index", index);
		}
		catch (Exception e) {
			return s;
		}
		s = o.toString();
		return s;
	}
	private String json;
	public boolean isFromAppEngine(){
		try {
			// True only when all five keys exist; their values are not checked, and unparsable
			// text gives false.
			JSONObject j=new JSONObject(json);
			if (j.has("command")&&j.has("echo")&&j.has("result")&&j.has("code")&&j.has("error"))
				return true;
			else return false;
		} catch (JSONException e) {
			return false;
		}
	}
	

	
	
}
