/*
 * Stores a printer name and a file name and serializes them under the keys PrinterName and
 * FileName.
 */
package com.welletro.pocketcloudfree.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONPrintFileRequest {
    
    
    JSONObject o;
    String printerName;
    String fileName;
    
    public JSONPrintFileRequest(String printerName, String fileName) {
        this.printerName = printerName;
        this.fileName = fileName;
        try {
            o = new JSONObject();
            o.put("PrinterName", printerName);
            o.put("FileName", fileName);
        } catch (JSONException e) { }
            
    }
    
    public String toJsonString(){
        return o != null ? o.toString() : null;
    }

}
