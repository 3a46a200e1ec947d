package com.welletro.pocketcloudfree.accounts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Pair;

import com.welletro.pocketcloudfree.cloud.PocketCloudSession;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JsonCommand;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The XAuth headers the account and Xacto web services want. The account web service sends
 * its token over XMPP after sign-in; AutoDiscovery broadcasts that message
 * (AutoDiscovery.XAUTH_HEADER_BROADCAST, the whole command in "XAUTH_BODY"), and the first
 * XAuthHeader built with a context listens for it. freshen() takes up the latest token received.
 */
public class XAuthHeader {

    public static final String XAUTH_TOKEN = "XAuthToken";

    /** AutoDiscovery.XAUTH_HEADER_BROADCAST and its extra. */
    private static final String XAUTH_BROADCAST = "com.welletro.pocketcloudfree.services.jingleservice.xauth";
    private static final String XAUTH_BODY = "XAUTH_BODY";

    private static BroadcastReceiver receiver;
    private static String latestToken;

    /** Header name and value pairs, for HttpUtil.setHeader. */
    public final ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

    public XAuthHeader(Context context) {
        listen(context.getApplicationContext());
        freshen();
    }

    private XAuthHeader() {
        freshen();
    }

    /**
     * The headers of the latest token received; without one, isExpired() is true.
     */
    public static XAuthHeader retrieve() {
        return new XAuthHeader();
    }

    /**
     * The value of the header named name, or null.
     */
    public String getValueFor(String name) {
        synchronized (params) {
            for (Pair<String, String> header : params) {
                if (header.first.equals(name)) {
                    return header.second;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the headers by those of the latest token received, if there is one.
     */
    public void freshen() {
        String token;
        synchronized (XAuthHeader.class) {
            token = latestToken;
        }
        if (token == null) {
            // None received yet: ask for one; it arrives through the broadcast.
            PocketCloudSession.getInstance().startSession();
            return;
        }
        ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        try {
            // Either an object of header names and values, or the bare token.
            JSONObject o = new JSONObject(token);
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                headers.add(new Pair<String, String>(key, o.optString(key)));
            }
        } catch (JSONException e) {
            headers.add(new Pair<String, String>(XAUTH_TOKEN, token));
        }
        synchronized (params) {
            params.clear();
            params.addAll(headers);
        }
    }

    /**
     * True while no token has been received.
     */
    public boolean isExpired() {
        return getValueFor(XAUTH_TOKEN) == null;
    }

    private static synchronized void listen(Context context) {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String data = new JsonCommand(intent.getStringExtra(XAUTH_BODY)).getData();
                LogWrapper.i("XAuth token received.");
                synchronized (XAuthHeader.class) {
                    latestToken = data;
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, new IntentFilter(XAUTH_BROADCAST), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(XAUTH_BROADCAST));
        }
    }
}
