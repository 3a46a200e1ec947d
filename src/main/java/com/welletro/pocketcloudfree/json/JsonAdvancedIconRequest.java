/*
 * Holds an icon index and a requested size, and serializes them as a JSONObject or as a string.
 * Each call builds a fresh object.
 */
package com.welletro.pocketcloudfree.json;

import org.json.JSONObject;

public class JsonAdvancedIconRequest {
    
    
    int iconId;
    int width;
    int height;
    public JsonAdvancedIconRequest(int iconId, int width, int height) {
        this.iconId = iconId;
        this.width = width;
        this.height = height;
        
    }
    
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            // The iconId field is written under the key iconIndex.
            o.put("iconIndex", iconId);
            o.put("width", width);
            o.put("height", height);
        } catch (Exception e) {
            // On failure the caller gets null rather than a partly filled object.
            o = null;
        }
        return o;
    }
    public String toJsonString() {
        JSONObject o = new JSONObject();
        String s = null;
        try {
            o.put("iconIndex", iconId);
            o.put("width", width);
            o.put("height", height);
            s = o.toString();
        } catch (Exception e) {
            s = null;
        }
        return s;
    }
}
