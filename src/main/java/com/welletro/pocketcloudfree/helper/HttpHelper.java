package com.welletro.pocketcloudfree.helper;

import com.welletro.pocketcloudfree.Conf;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * JSON requests to the licence and update servers.
 */
public class HttpHelper {

    /**
     * A POST of json (none when null) to url, over https when ssl is set and http otherwise. The
     * url goes through Conf.serviceUrl.
     */
    public static HttpPost makeJsonRequest(String url, String json, boolean ssl) throws UnsupportedEncodingException {
        String address = ssl ? url.replaceFirst("^http:", "https:") : url.replaceFirst("^https:", "http:");
        HttpPost post = new HttpPost(Conf.serviceUrl(address));
        post.setHeader("Content-Type", "application/json");
        if (json != null) {
            post.setEntity(new StringEntity(json, "UTF-8"));
        }
        return post;
    }

    /**
     * The whole body of the response as text (null without a body). Reading it to the end frees
     * the connection for the client's next request.
     */
    public static String HttpResponseToString(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
    }
}
