/*
 * Pairs an integer command with a data string and converts the pair to and from JSON under the
 * keys "command" and "data". One constructor parses received text and the other takes values
 * directly. Both serializers rebuild the object from the current fields.
 */
package com.welletro.pocketcloudfree.json.license;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import org.json.JSONObject;

/**
 * Holds a license command and its data.
 *
 */
public class JsonLicenseCommand {
	
	private int Command;
	private String Data;
	
	public int getCommand() {
		return Command;
	}

	public void setCommand(int Command) {
		this.Command = Command;
	}

	public String getData() {
		return Data;
	}

	public void setData(String data) {
		this.Data = data;
	}

	/**
	 * Restore From a json string
	 * @param json
	 */
	public JsonLicenseCommand(String json) {
		// Failures are logged; a missing "data" key still keeps the command already read, and
		// unread fields stay 0 or null.
		try {
			JSONObject o = new JSONObject(json);
			this.Command = o.getInt("command");
			this.Data     = o.getString("data");
		} catch (Exception e) {
			LogWrapper.e("Error in creating Json Object in JsonLicenseCommand" + json);
		}
	}
	
	public JsonLicenseCommand(int Command, String Data) {
		this.Command = Command;
		this.Data    = Data;
	}

	public JSONObject toJsonObject() {
		JSONObject o  = null;
		try {
			o = new JSONObject();
			o.put("command", this.Command);
			o.put("data", this.Data);
		} catch (Exception e) {
			o = null;
		}
		return o;
	}
	
	public String toJsonString() {
		JSONObject o  = null;
		String     s  = null;
		try {
			o = new JSONObject();
			o.put("command", this.Command);
			o.put("data", this.Data);
			s = o.toString();
		} catch (Exception e) {
		}
		return s;
	}
}
