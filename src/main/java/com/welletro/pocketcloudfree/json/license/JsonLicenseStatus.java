/*
 * Pairs an integer status with a data string and converts the pair to and from JSON under "status"
 * and "data". Unlike JsonStatus, both serializers rebuild the object from the current fields, so
 * setter changes are reflected.
 */
package com.welletro.pocketcloudfree.json.license;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import org.json.JSONObject;

public class JsonLicenseStatus {
	private int    Status;
	private String Data;
	
	public int getStatus() {
		return Status;
	}
	
	public void setStatus(int Status) {
		this.Status = Status;
	}
	
	public JsonLicenseStatus(String json) {
		JSONObject o = null;
		try {
			o = new JSONObject(json);
		} catch (Exception e) {
			LogWrapper.e("Error in creating Json Object in JsonLicenseStatus " + json);
		}
		
		// If parsing failed, o is null and each read below throws, is caught and logged, leaving
		// Status 0 and Data null.
		try {
			this.Status = o.getInt("status");
		} catch (Exception e) {
			LogWrapper.e("Error in creating Json Object in JsonLicenseStatus" + json);
		}
		
		try {
			this.Data   = o.getString("data");
		} catch (Exception e) {
			LogWrapper.e("No data returned" + json);
		}
		
	}
	
	public String getData() {
		return Data;
	}
	
	public void setData(String data) {
		this.Data = data;
	}
	
	public JsonLicenseStatus(int Status, String Data) {
		this.Data       = Data; 
		this.Status     = Status;
	}
	
	public JSONObject toJsonObject() {
		JSONObject o  = null;
		try {
		o = new JSONObject();
		o.put("status", this.Status);
		o.put("data", this.Data);
		} catch (Exception e) {
			o = null;
		}
		return o;
	}
	
	/**
	 * Returns null rather than throwing if building or printing the object fails.
	 */
	public String toJsonString() {
		JSONObject o  = null;
		String     s  = null;
		
		try {
			o = new JSONObject();
			o.put("status", this.Status);
			o.put("data", this.Data);
			s = o.toString();
		} catch (Exception e) {
		}
		return s;
	}
}
