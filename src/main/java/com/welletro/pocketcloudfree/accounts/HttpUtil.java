package com.welletro.pocketcloudfree.accounts;

import android.util.Pair;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to the account web service: GET, or POST of a form or a file, with the given headers
 * (the XAuth headers). An answer with an HTTP error status throws a StatusException.
 */
public class HttpUtil {

    /**
     * An answer with an HTTP error status (400 and above); status is that code.
     */
    public static class StatusException extends IOException {
        public final int status;

        public StatusException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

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
            return send("POST", "application/x-www-form-urlencoded; charset=utf-8", encoded.toString().getBytes(UTF8));
        }
        return send("POST", "application/json; charset=utf-8", (body == null ? "" : body).getBytes(UTF8));
    }

    /**
     * POSTs the bytes of file as application/octet-stream; returns the answer's body.
     */
    public String post(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return send("POST", "application/octet-stream", read(in));
        } finally {
            in.close();
        }
    }

    private String send(String method, String contentType, byte[] body) throws IOException {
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
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new StatusException(status, "HTTP " + status + " from " + mUrl);
            }
            InputStream in = connection.getInputStream();
            String answer = new String(read(in), UTF8);
            in.close();
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
