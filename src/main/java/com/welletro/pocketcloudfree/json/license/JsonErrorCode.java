/*
 * Wraps a JSON object for an error reply. The status/data constructor builds the object to send,
 * while the text constructor parses a reply and extracts "error" and "message".
 */
package com.welletro.pocketcloudfree.json.license;

import org.json.JSONObject;

public class JsonErrorCode {
	JSONObject o = null;
	int error;
	String message;
	
	public int getError() {
		return error;
	}
	public void setError(int error) {
		this.error = error;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	public JsonErrorCode(int status, String json) {
		o = new JSONObject();
		try {
			o.put("status", status);
		} catch (Exception e) {}
		try {
			o.put("data", json);
		} catch (Exception e) {}
	}
	
	public JsonErrorCode(String json) {
		try {
			o = new JSONObject(json);
		} catch (Exception e) {
			return;
		}
		try {
			error = o.getInt("error");
		} catch (Exception e) {}
		try {
			message = o.getString("message");
		} catch (Exception e) {}
	}

	
	/**
	 * Serializes o rather than the fields, so the setters have no effect here; returns null when
	 * parsing failed.
	 */
	public String toJsonString() {
		return o == null?null:o.toString();
	}
}
