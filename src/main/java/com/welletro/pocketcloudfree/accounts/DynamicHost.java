package com.welletro.pocketcloudfree.accounts;

import com.welletro.pocketcloudfree.Conf;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the account web service and the Xacto (cloud files) service are reached. Both go through
 * Conf.serviceUrl, so one setting points them at another host.
 */
public class DynamicHost {

    private static final String BASE_URL = "https://services.product.example";
    private static final String XACTO_URL = "https://xacto.product.example";

    /**
     * Scheme, host and port of the account web service, without a trailing slash.
     */
    public static String baseUrl() {
        return Conf.serviceUrl(BASE_URL);
    }

    /**
     * The Xacto service as JSON text; its "url" is the base of the Xacto calls.
     */
    public static String getXacto() {
        JSONObject xacto = new JSONObject();
        try {
            xacto.put("url", Conf.serviceUrl(XACTO_URL));
        } catch (JSONException e) {
            // Not thrown for a string value.
        }
        return xacto.toString();
    }
}
