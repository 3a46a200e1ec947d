package com.welletro.pocketcloudfree.json;

import org.json.JSONObject;

/**
 * The companion's answer to a video boost request; status 0 means the stream is ready.
 */
public class JsonVideoResponse {

    private int status = -1;

    /**
     * Text that is not JSON, or has no "status", leaves the status at -1.
     */
    public JsonVideoResponse(String json) {
        try {
            status = new JSONObject(json).getInt("status");
        } catch (Exception e) {
        }
    }

    public int getStatus() {
        return status;
    }
}
