/*
 * Wraps a status/data JSON object: one constructor builds it from values, and the other parses
 * text and copies "status" and "data" into the fields.
 */
package com.welletro.pocketcloudfree.json.license;

import org.json.JSONObject;

public class JsonStatus {
	JSONObject o  = null;
	
	int status;
	String data;
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public String getData() {
		return data;
	}
	
	public void setData(String data) {
		this.data = data;
	}
	
	/**
	 * Only o is filled here, so getStatus and getData return 0 and null after this constructor.
	 */
	public JsonStatus(int status, String json) {
		o = new JSONObject();
		try {
			o.put("status", status);
		} catch (Exception e) {}
		try {
			o.put("data", json);
		} catch (Exception e) {}
	}
	
	public JsonStatus(String json) {
		try {
			o = new JSONObject(json);
		} catch (Exception e) {
			return;
		}
		try {
			this.status = o.getInt("status");
		} catch (Exception e) {}
		try {
			this.data   = o.getString("data");
		} catch (Exception e) {}
	}
	
	public String toJsonString() {
		return o == null?null:o.toString();
	}
}
