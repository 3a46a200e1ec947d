package com.welletro.pocketcloudfree.accounts;

import android.util.Pair;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to the account web service: GET, or POST of a form, with the given headers (the
 * XAuth headers). An answer with an HTTP error status throws an IOException.
 */
public class HttpUtil {

    private static final String UTF8 = "UTF-8";

    private final String mUrl;
    private List<Pair<String, String>> mHeaders = new ArrayList<Pair<String, String>>();

    public HttpUtil(String url) {
        mUrl = url;
    }

    public void setHeader(List<Pair<String, String>> headers) {
        mHeaders = headers;
    }

    /**
     * The body of the answer to a GET.
     */
    public String get() throws IOException {
        return send("GET", null, null);
    }

    /**
     * POSTs form url-encoded, or, when form is null, body as JSON; returns the answer's body.
     */
    public String post(ArrayList<Pair<String, String>> form, String body) throws IOException {
        if (form != null) {
            StringBuilder encoded = new StringBuilder();
            for (Pair<String, String> field : form) {
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                encoded.append(URLEncoder.encode(field.first, UTF8)).append('=')
                        .append(URLEncoder.encode(field.second == null ? "" : field.second, UTF8));
            }
            return send("POST", "application/x-www-form-urlencoded", encoded.toString());
        }
        return send("POST", "application/json", body == null ? "" : body);
    }

    private String send(String method, String contentType, String body) throws IOException {
        LogWrapper.d(method + " " + mUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setRequestMethod(method);
            if (mHeaders != null) {
                for (Pair<String, String> header : mHeaders) {
                    connection.setRequestProperty(header.first, header.second);
                }
            }
            if (body != null) {
                byte[] bytes = body.getBytes(UTF8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + mUrl);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toString(UTF8);
        } finally {
            connection.disconnect();
        }
    }
}
