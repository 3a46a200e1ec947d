/*
 * Parses a file-transfer descriptor into transfer id, size, chunk count, status and file name, and
 * keeps the parsed object so toJsonString can return its text. The class is Serializable, so the
 * parsed object is held as a SerializableJsonObject.
 */
package com.welletro.pocketcloudfree.json;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.io.Serializable;

import org.json.JSONException;

public class JsonFileInfo implements Serializable
{
	private static final long serialVersionUID = -6895847053961324134L;
	int TransId = 0;
	int Size = 0;
	int NumberOfChunks = 0;
	int Status = 0;
	String FileName = "";
	
	SerializableJsonObject o;

	public JsonFileInfo(String json)
	{
		try
		{
			o = new SerializableJsonObject(json);
			
			// Keys use mixed casing; the first missing key stops the rest, leaving them 0 or
			// empty.
			TransId = o.getInt("TransId");
			Size = o.getInt("Size");
			NumberOfChunks = o.getInt("Chunks");
			Status = o.getInt("status");
			FileName = o.getString("fileName");
		}
		catch (JSONException e)
		{
			LogWrapper.exception(e);
		}
	}

	public int getTransId() {
		return TransId;
	}

	public void setTransId(int transId) {
		TransId = transId;
	}

	public int getSize() {
		return Size;
	}

	public void setSize(int size) {
		Size = size;
	}

	public int getNumberOfChunks() {
		return NumberOfChunks;
	}

	public void setNumberOfChunks(int numberOfChunks) {
		NumberOfChunks = numberOfChunks;
	}

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		Status = status;
	}


	public String toJsonString()
	{
		// Gives the text as parsed, not values changed later through the setters.
		return o.toString();
	}

}
