/*
 * Builds a JSON request holding three keys: nFileType, nFileNameLen and FileName. The file name
 * can be replaced or read back later, and toJsonString serializes the current object.
 */
package com.welletro.pocketcloudfree.json;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONFileRequest {
    
    private JSONObject o;
    
    public JSONFileRequest(int nFileType, int nFileNameLen,
            String FileName) {
        try {
            o = new JSONObject();
            o.put("nFileType", nFileType);
            o.put("nFileNameLen", nFileNameLen);
            o.put("FileName", FileName);
        } catch (JSONException e) {
            LogWrapper.e("Malformed json request!", e);
        }
    }
    
    /**
     * Only FileName is overwritten; nFileNameLen keeps the value given to the constructor.
     */
    public void setFileName(String filename) {
        try {
            o.put("FileName", filename);
        } catch (JSONException e) {
            LogWrapper.e("Failed to set filename, malformed json request?", e);
        }
    }
    
    public String getFileName() {
        String string = null;
        try {
            // getString throws if the key is absent, so the error is logged and null is returned.
            string = o.getString("FileName");
        } catch (JSONException e) {
            LogWrapper.e("Failed to get filename, malformed json object?", e);
        }
        return string;
    }
    
    public String toJsonString() {
        return o.toString();
    }
    

}
