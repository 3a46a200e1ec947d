/*
 * Background thread that picks a license key and reports the outcome by posting one of three
 * runnables to a caller-supplied handler: doAuth when the key is valid but no auth token is
 * stored, onSuccess when a token exists, and onFailure in every other case. For partner URIs it
 * first needs a username set before start; without one it shows dialog 10 on the UI thread and
 * returns without posting anything. A key embedded in the URI takes precedence over the cached
 * key, and a key that validates is saved back to storage.
 */
package com.welletro.pocketcloudfree.licensing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.StringUtils;

/**
 * Start with start() so run executes off the caller's thread; the handler carries results back.
 */
public class LicenseChecker extends Thread
{
    private static final String TAG = "LicenseChecker";

    private Context context;

    private final Handler handler;
    private final Runnable onSuccess;
    private final Runnable doAuth;
    private final Runnable onFailure;
    private LicenseUtils.PCWSUri uri;
    private String username = null;
    private String hostname = null;

    /**
     * In the partner case context is cast to Activity, so it must be one there.
     */
    public LicenseChecker(Context context, LicenseUtils.PCWSUri uri, Handler handler, Runnable doAuth, Runnable onSuccess, Runnable onFailure)
    {
        this.uri = uri;
        this.context = context;
        this.handler = handler;
        this.onSuccess = onSuccess;
        this.doAuth = doAuth;
        this.onFailure = onFailure;
    }

    public void setUsername(final String username)
    {
        this.username = username;
    }

    /**
     * Must be non-null before start when the URI is a partner URI and createEmail returns an
     * email, because it is lowercased there.
     */
    public void setHostname(final String hostname)
    {
        this.hostname = hostname;
    }

    @Override
    public void run()
    {
        String licenseKey;
        LogWrapper.v("LicenseChecker.run in");
        boolean isPartner = uri.isPartner();
        LogWrapper.d("LicenseChecker.run partnerdebug isPartner:" + isPartner);
        LogWrapper.d("LicenseChecker.run partnerdebug isUsernameEmpty:" + StringUtils.isEmpty(username));
        if (isPartner)
        {
            // If empty, show dialog to get it from user
            if (StringUtils.isEmpty(username))
            {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Dialog asking the user for the username
                        ((Activity) context).showDialog(10);
                    }
                });

                // No point going forward till you have it
                return;
            }
            // The saved email is the lowercased hostname, an underscore, then what createEmail
            // returns; with hostname "Srv" and a result "x", "srv_x" is stored.
            String email = uri.createEmail(username.toLowerCase());
            if (email != null)
            {
                email = hostname.toLowerCase() + "_" + email;
                LicenseUtils.saveEmail(context, email);
            }
            else
            {
                LogWrapper.w("Couldn't coerce email from URI.");
            }
        }

        LogWrapper.i("Checking cached license.");
        // Read first so the cached key remains the fallback when the URI holds none.
        licenseKey = LicenseUtils.getLicenseKey(context);
        if (licenseKey == null)
        {
            LogWrapper.i("No cached license on device.");
        }

        try
        {
            // If containsLicense or licenseKey throws, the catch below keeps the cached key.
            if (uri.containsLicense())
            {
                licenseKey = uri.licenseKey();
                LogWrapper.i("Using uri embedded license key: " + licenseKey);
            }
            else
            {
                if (licenseKey != null)
                {
                    LogWrapper.i("Using cached license key: " + licenseKey);
                }
            }
        }
        catch (Exception e)
        {
            LogWrapper.e("Using cached license key: " + licenseKey, e);
        }

        processLicense(licenseKey, isPartner);
    }

    /**
     * Validation, then the email-feature check, then persisting and the token check; each branch
     * posts exactly one runnable.
     */
    private void processLicense(String licenseKey, boolean isPartner)
    {
        if (licenseKey != null)
        {
            int result = LicenseUtils.validateLicense(licenseKey);
            // Only KEY_VALID passes; grace-period and every other code count as failure here.
            if (result != LicenseState.KEY_VALID)
            {
                LogWrapper.w("The license is not valid!");
                handler.post(onFailure);
            }
            else
            {
                LogWrapper.i("License looks ok - checking features.");
                String email = LicenseUtils.getEmail(context);
                LogWrapper.d("Current email: " + email);
                License license = LicenseUtils.getLicense(licenseKey);
                // An email is required only when the license has the EMAIL bit; outside the
                // partner path it must have been saved by an earlier run.
                if (email == null && license.featureEmail())
                {
                    LogWrapper.w("License requires user email.");
                    handler.post(onFailure);
                }
                else
                {
                    try
                    {
                        String authToken = LicenseUtils.getAuthToken(context);
                        LogWrapper.d("License token: " + authToken);
                        LogWrapper.v("Persisting license.");
                        // Saved before the token check, so the doAuth and onSuccess paths both
                        // leave the key cached for the next run.
                        LicenseUtils.saveLicenseKey(context, licenseKey);
                        if (StringUtils.isEmpty(authToken))
                        {
                            LogWrapper.i("User must authenticate with server.");
                            handler.post(doAuth);
                        }
                        else
                        {
                            handler.post(onSuccess);
                        }
                    }
                    catch (Exception e)
                    {
                        // Clears the cached key so a key that failed processing is not reused on
                        // the next run.
                        LicenseUtils.saveLicenseKey(context, null);
                        LogWrapper.w("Error processing license.", e);
                        handler.post(onFailure);
                    }
                }
            }
        }
        else
        {
            // No key from the URI or from the cache.
            LogWrapper.w("Showing license dialog (l2)");
            handler.post(onFailure);
        }
    }
}
