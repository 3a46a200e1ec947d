/*
 * Holds a folder name and search text, either given directly or read from an object's folderName
 * and searchString keys.
 */
package com.welletro.pocketcloudfree.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonSearchNi {
	String searchString;

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	String folderName;

	public JsonSearchNi(String folderName, String searchString) {
		this.searchString = searchString;
		this.folderName = folderName;
	}

	public JsonSearchNi(JSONObject o) {
		// Each key is read alone, so a missing one stays null without losing the other.
		try {
			this.searchString = o.getString("searchString");
		} catch (JSONException e) {
		}

		try {
			this.folderName = o.getString("folderName");
		} catch (JSONException e) {
		}
	}
}
