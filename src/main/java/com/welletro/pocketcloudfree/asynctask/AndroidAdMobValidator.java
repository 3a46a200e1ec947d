/*
 * Sends a one-time tracking request for store builds. The constructor decides whether the request
 * is needed, doInBackground calls doPost on a worker thread, and doPost sends an HTTP GET carrying
 * an MD5 hash of the device id and the package name. A 200 reply stores a validated flag in
 * Settings, so every later instance skips the request. Any other reply, or an exception, leaves
 * the flag unset, and the next run tries again.
 */
package com.welletro.pocketcloudfree.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Used to validate the usage of admob SDK on google play apps.
 */
public class AndroidAdMobValidator extends AsyncTask<Void, Void, Void> {

    private final Context mContext;
    /**
     * Fixed at construction: true only for a store build that is not a partner build and whose
     * Settings flag is not yet set.
     */
    private final boolean needsToRun;

    /**
     * Constructor.
     */
    public AndroidAdMobValidator(Context context) {
        mContext = context;
        if (AppUtils.isAndroidMarket() && !AppUtils.isPartner()) {
            needsToRun = Settings.getInstance(context).adMobValidated() ? false : true;
        } else {
            needsToRun = false;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Void doInBackground(Void... params) {
        if (needsToRun) {
            LogWrapper.i("Admob tracker validation is running.");
            // The network call happens here, off the UI thread, as AsyncTask runs doInBackground
            // on a worker.
            doPost();
        } else if (AppUtils.isAndroidMarket()){
            LogWrapper.v("Admob tracking is already validated.");
        }
        return null;
    }

    /**
     * Attempt to post the MD5 hash of the device's android-id to admob.
     */
    private void doPost() {
        HttpClient httpclient = new DefaultHttpClient();
        String admobUrl = Conf.serviceUrl("http://a.admob.com/f0?");
        try {
            String pkgName = mContext.getPackageName();
            String DUID = getMD5uid(mContext);
            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
            nvp.add(new BasicNameValuePair("isu", DUID));
            nvp.add(new BasicNameValuePair("md5", "1"));
            nvp.add(new BasicNameValuePair("app_id", pkgName));
            // Encodes the pairs as a query string such as isu=<32 hex
            // chars>&md5=1&app_id=<package>, which is appended directly after the base URL's
            // trailing question mark.
            String params = URLEncodedUtils.format(nvp, "UTF-8");
            admobUrl = admobUrl + params;
            HttpGet request = new HttpGet(admobUrl);
            LogWrapper.i("Posting admobUrl: " + admobUrl);
            HttpResponse response = httpclient.execute(request);
            int code = response.getStatusLine().getStatusCode();
            if (code == HttpStatus.SC_OK) {
                LogWrapper.i("Successfully posted admob tracking code.");
                // Persisting this flag is what stops the constructor from setting needsToRun on
                // later launches.
                Settings.getInstance(mContext).getEditor().putBoolean(Settings.Key.isAdMobValidated.name(), true).commit();
            } else {
                LogWrapper.w("Bad response from admob tracker: HTTP_RESPONSE (" + code + ").");
            }
        } catch (Exception e) {
            LogWrapper.e("Failed to construct admob url.", e);
        } finally {
            // Runs on success and failure alike, releasing the client's connections.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Creates an MD5 hash of the android-id of the device.
     * @param context The calling application's context.
     * @return The MD5 hash
     */
    private String getMD5uid(Context context) {
        String android_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        if (StringUtils.isEmpty(android_id)) {
            // With no usable device id, a random UUID is hashed instead, so the value differs on
            // each run.
            android_id = UUID.randomUUID().toString();
        }
        try {
            MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
            md5.update(android_id.getBytes("UTF-8"));
            // encodeHex turns the 16-byte digest into 32 lowercase hex characters.
            return new String(Hex.encodeHex(md5.digest()));
        } catch (NoSuchAlgorithmException e) {
            //No Such Algorithm Exception
            LogWrapper.e("Unable to generate md5 hash.", e);
        } catch (UnsupportedEncodingException e) {
            //Should never happen, just in case.
            LogWrapper.e("Unable to use UTF-8 encoding for md5 hash.", e);
        }
        // Reached only when hashing failed; the unhashed id is returned.
        return android_id;
    }
}
