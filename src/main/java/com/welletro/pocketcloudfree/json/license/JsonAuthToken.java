/*
 * Carries an auth token and app version and converts them to and from a two-key JSON object.
 * Instances come from the token-and-version factory or from JsonAuthTokenFromJson, and
 * toJsonString writes the same "authToken" and "appVersion" keys that fromJsonString reads.
 */
package com.welletro.pocketcloudfree.json.license;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonAuthToken {
	String authToken;
	String appVersion;
	public String getAuthToken() {
		return authToken;
	}
	public void setAuthToken(String authToke) {
		this.authToken = authToke;
	}
	
	/**
	 * Both keys are read in one try, so a missing authToken also skips appVersion; unparseable
	 * text leaves o null, so the reads throw and the fields stay unchanged.
	 */
	public void fromJsonString(String json) {
		JSONObject o = null;
		try {
			o = new JSONObject(json);
		} catch (JSONException e) { }
		
		try {
			authToken = o.getString("authToken");
			appVersion = o.getString("appVersion");
		} catch (Exception e) {}
	}
	
	public static JsonAuthToken JsonAuthTokenFromTokenAndAppVersion(String token, String appVersion) {
		JsonAuthToken jat = new JsonAuthToken();
		jat.setAuthToken(token);
		jat.setAppVersion(appVersion);
		return jat;
	}
	
	public static JsonAuthToken JsonAuthTokenFromJson(String json) {
		JsonAuthToken jat = new JsonAuthToken();
		jat.fromJsonString(json);
		return jat;
	}
	
	public String toJsonString() {
		JSONObject o = new JSONObject();
		try {
			o.put("authToken", this.authToken);
			o.put("appVersion", this.appVersion);
		} catch (Exception e) { }
		return o.toString();
	}
	
	public String getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
}
