package com.welletro.pocketcloudfree.accounts;

import android.content.Context;
import android.util.Pair;

import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.licensing.AuthorizedActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The signed-in user's account at the account web service: its limits and subscription. The
 * wizard registers the account with submitForAccountInfo and persists it; retrieve() gives the
 * persisted copy, or a free, unsubscribed account while none is stored.
 */
public class AccountInfo {

    /**
     * Told the result of submitForAccountInfo, on the submitting thread.
     */
    public interface SubmissionCallback {
        void onSubmitProcessed(WSErrorCodes error);
    }

    /** Computers a free account may keep: AppUtils' limit of the free build. */
    private static final int FREE_COMPUTER_COUNT = 1;
    private static final String USER_PATH = "/api/1/user/";
    private static final String PREFS = "account_info";
    private static final String PREF_ACCOUNT = "account";

    private static volatile boolean fetched = false;
    private static Context appContext;

    public String email;
    public String username;
    public String displayName;
    /** Computers the account may keep; -1 for no limit. */
    public int computerCount = FREE_COMPUTER_COUNT;
    /** Byte limits; -1 for no limit. */
    public long storageSize = -1;
    public long cloudbinUploadSize = -1;
    public long uploadSize = -1;
    public boolean subscribed = false;
    /** End of the subscription, in milliseconds since the epoch. */
    public long subscriptionEndDate = 0;

    private String provider;
    private String service;
    private XAuthHeader header;

    private AccountInfo() {
    }

    /**
     * An account to register: provider is the sign-in provider ("google"), service the web
     * service it is registered for ("Xacto").
     */
    public AccountInfo(Context context, String email, String displayName, String provider, String service,
            XAuthHeader header) {
        setContext(context);
        this.email = email;
        this.username = email;
        this.displayName = displayName;
        this.provider = provider;
        this.service = service;
        this.header = header;
    }

    /**
     * The persisted account, or the free defaults while none is stored. Never null.
     */
    public static AccountInfo retrieve() {
        AccountInfo info = new AccountInfo();
        Context context = getContext();
        if (context != null) {
            String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_ACCOUNT, null);
            if (stored != null) {
                try {
                    info.fromJSONString(stored);
                } catch (JSONException e) {
                    LogWrapper.e("Stored account info is unreadable.", e);
                }
            }
        }
        return info;
    }

    /**
     * True once the web service has answered for the account since the last setFetched(false).
     */
    public static boolean isFetched() {
        return fetched;
    }

    public static void setFetched(boolean value) {
        fetched = value;
    }

    /**
     * Registers the account at the web service on a new thread (POST of displayName and service,
     * with the XAuth headers), takes the account the service answers with, and tells callback the
     * result.
     */
    public void submitForAccountInfo(final SubmissionCallback callback) {
        new Thread("SubmitForAccountInfo") {
            public void run() {
                WSErrorCodes result = WSErrorCodes.UNKNOWN;
                try {
                    HttpUtil http = new HttpUtil(DynamicHost.baseUrl() + USER_PATH + provider + "/" + email);
                    if (header != null) {
                        http.setHeader(header.params);
                    }
                    ArrayList<Pair<String, String>> form = new ArrayList<Pair<String, String>>();
                    form.add(new Pair<String, String>("displayName", displayName));
                    form.add(new Pair<String, String>("service", service));
                    String answer = http.post(form, null);
                    fromJSONString(answer);
                    try {
                        result = WSErrorCodes.valueOf(new JSONObject(answer).optString("result"));
                    } catch (IllegalArgumentException e) {
                        LogWrapper.w("Unknown account service result: " + answer);
                    }
                    setFetched(true);
                } catch (Exception e) {
                    LogWrapper.e("Account registration failed.", e);
                }
                callback.onSubmitProcessed(result);
            }
        }.start();
    }

    /**
     * Takes the fields the JSON text holds; the others keep their values.
     */
    public void fromJSONString(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        email = o.optString("email", email);
        username = o.optString("username", username);
        displayName = o.optString("displayName", displayName);
        computerCount = o.optInt("computerCount", computerCount);
        storageSize = o.optLong("storageSize", storageSize);
        cloudbinUploadSize = o.optLong("cloudbinUploadSize", cloudbinUploadSize);
        uploadSize = o.optLong("uploadSize", uploadSize);
        subscribed = o.optBoolean("subscribed", subscribed);
        subscriptionEndDate = o.optLong("subscriptionEndDate", subscriptionEndDate);
    }

    /**
     * Stores the account, so that retrieve() returns it.
     */
    public void persist() {
        Context context = getContext();
        if (context == null) {
            LogWrapper.e("No context to persist the account info.");
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_ACCOUNT, toString()).commit();
    }

    @Override
    public String toString() {
        JSONObject o = new JSONObject();
        try {
            o.put("email", email);
            o.put("username", username);
            o.put("displayName", displayName);
            o.put("computerCount", computerCount);
            o.put("storageSize", storageSize);
            o.put("cloudbinUploadSize", cloudbinUploadSize);
            o.put("uploadSize", uploadSize);
            o.put("subscribed", subscribed);
            o.put("subscriptionEndDate", subscriptionEndDate);
        } catch (JSONException e) {
            // Not thrown for these values.
        }
        return o.toString();
    }

    private static synchronized void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    private static synchronized Context getContext() {
        return appContext != null ? appContext : AuthorizedActivity.getMainApplicationContext();
    }
}
