package com.welletro.pocketcloudfree.json;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One remote printer from a printer list reply: an object with the key PrinterName, the name
 * print requests send back (see JSONPrintFileRequest).
 */
public class JsonPrinter {
	String printerName;

	public JsonPrinter(String json) {
		try {
			JSONObject o = new JSONObject(json);
			printerName = o.getString("PrinterName");
		} catch (JSONException e) {
			LogWrapper.exception(e);
		}
	}

	public String getPrinterName() {
		return printerName;
	}
}
