/*
 * Asks a version service for the newest app version and a download link, with the license auth
 * token in the URL. doInBackground stores the raw JSON reply in a field. onPostExecute parses that
 * reply and compares it with the installed versionName part by part. Only when the server's
 * version is higher does it pass the link to the UpdateCheckerService. Network errors leave the
 * field null, which ends the check with "No upgrade required".
 */
package com.welletro.pocketcloudfree.asynctask;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.helper.HttpHelper;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JsonVersion;
import com.welletro.pocketcloudfree.licensing.LicenseUtils;
import com.welletro.pocketcloudfree.services.UpdateCheckerService;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckUpdates extends AsyncTask<Void, String, Void> {

    /**
     * Written on the worker thread in doInBackground and read in onPostExecute; stays null when
     * the request fails.
     */
    private String jsonTimeRespond;
    private UpdateCheckerService service;

    /**
     * Constructor.
     */
    public CheckUpdates(UpdateCheckerService service) {
        this.service = service;
    }

    @Override
    protected Void doInBackground(Void... params) {

        HttpPost jsonGet;

        HttpClient client = new DefaultHttpClient();

        try {

            Context cntx = service.getApplicationContext();

            String myurl = "https://pocketcloudmanagment.appspot.com/version/check/1/"
                    + LicenseUtils.getAuthToken(cntx);

            jsonGet = HttpHelper.makeJsonRequest(myurl, null, Conf.IS_SSL_ON);

            HttpResponse response = client.execute(jsonGet);

            // Only reached after execute returns; any exception above skips it, leaving
            // jsonTimeRespond null.
            jsonTimeRespond = HttpHelper.HttpResponseToString(response);
            
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                // Releases connections whether or not the request succeeded.
                client.getConnectionManager().shutdown();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // parse the json string
        String link = null;
        // if the version on the server side is bigger then we need to update
        if (jsonTimeRespond != null) {

            JsonVersion version = new JsonVersion(jsonTimeRespond);

            String versionNumber; 
            try {
                // versionName of the running package; the fallback "Unknown" then fails
                // isValidVersion and is logged as invalid.
                versionNumber = service.getPackageManager().getPackageInfo(service.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                versionNumber = "Unknown";
                LogWrapper.e("Unable to get enterprise license version.",e);
            }
            
            try {
                // Both versions must split into exactly three integer parts before the indexed
                // reads below, so versionLong[2] always exists.
                if (isValidVersion(versionNumber) && version.getVersion() != null && version.getLink() != null
                        && isValidVersion(version.getVersion())) {
                    String versionLong[] = versionNumber.split("\\.");
                    int value_left_device = Integer.parseInt(versionLong[0]);
                    int value_middle_device = Integer.parseInt(versionLong[1]);
                    int value_right_device = Integer.parseInt(versionLong[2]);

                    versionLong = version.getVersion().split("\\.");
                    int value_left_web = Integer.parseInt(versionLong[0]);
                    int value_middle_web = Integer.parseInt(versionLong[1]);
                    int value_right_web = Integer.parseInt(versionLong[2]);

                    // Compares major, then minor, then patch. For example, device 1.4.2 against
                    // server 1.5.0 has equal majors and 4 < 5, so the link is taken, while a
                    // device at 2.0.0 against 1.9.9 never sets it.
                    if (value_left_device < value_left_web) {
                        link = version.getLink();
                    } else if (value_left_device == value_left_web && value_middle_device < value_middle_web) {
                        link = version.getLink();
                    } else if (value_left_device == value_left_web && value_middle_device == value_middle_web
                            && value_right_device < value_right_web) {
                        link = version.getLink();
                    }
                } else {
                    LogWrapper.e("Not a valid version number: " + versionNumber);
                }
            } catch (Exception e) {
                // Catches failures in parsing or in the JsonVersion getters, so the method still
                // reaches the result log below.
                LogWrapper.e("Update check failed.", e);
            }

            LogWrapper.e("Device version: " + versionNumber + ", device version on server: "
                    + version.getVersion());
        }
        if (StringUtils.isEmpty(link)) {
            LogWrapper.i("No upgrade required.");
        } else {
            LogWrapper.w("Upgrade required: " + link);
            // link is non-empty only when one of the three comparisons found the server version
            // higher.
            service.sendMessage(link);
        }
    }

    /**
     * Checks if a version number is valid.
     * @param versionNumber
     * @return true if the version is in the format: ##.##.##
     */
    public boolean isValidVersion(String versionNumber) {
        LogWrapper.i("Checking version: " + versionNumber);
        String versionLong[] = versionNumber.split("\\.");
        if (versionLong != null 
                && versionLong.length == 3) {
            // Integer.parseInt accepts a leading sign, so "1.-2.3" passes this check.
            if (isParsableToInt(versionLong[0]) 
                    && isParsableToInt(versionLong[1])
                    && isParsableToInt(versionLong[2])) {
                return true;
            }
            for(int i=0;i<versionLong.length;i++){
                LogWrapper.e("Version info: " + versionLong[i]);
            }
        }
        LogWrapper.w("Invalid version: " + versionNumber);
        return false;
    }

    /**
     * Parses a number
     * @param i
     * @return true if the sting is a valid integer
     */
    public boolean isParsableToInt(String i) {
        boolean retVal = false;
        try {
            // Throws NumberFormatException for empty, non-numeric or out-of-int-range text,
            // leaving retVal false.
            Integer.parseInt(i);
            retVal = true;
        } catch (NumberFormatException nfe)  {

        }
        return retVal;
    }
}
