/*
 * Parses a JSON array of printer entries, logging each element's text and building one JsonPrinter
 * from it into a list that callers read or replace.
 */
package com.welletro.pocketcloudfree.json;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonPrinterList {
	String printerName;

	public List<JsonPrinter> getJsonPrinter() {
		return jsonPrinter;
	}

	public void setJsonPrinter(List<JsonPrinter> jsonPrinter) {
		this.jsonPrinter = jsonPrinter;
	}

	List<JsonPrinter> jsonPrinter = new ArrayList<JsonPrinter>();

	public JsonPrinterList(String json) {
		try {
			JSONArray o = new JSONArray(json);
			// A parse error stops the loop and keeps the printers added before it; input that is
			// not an array leaves the list empty.
			for (int i = 0; o.length() > i; i++)
			{
				String jsonString=o.getString(i);
				LogWrapper.e("Json printer: "+jsonString);
				jsonPrinter.add(new JsonPrinter(jsonString));
			}
		} catch (JSONException e) {
			LogWrapper.exception(e);
		}

	}
}
