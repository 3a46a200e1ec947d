package com.welletro.pocketcloudfree.asynctask;

import android.os.AsyncTask;

import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.browser.HelperUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;

/**
 * Adds one received icon off the UI thread.
 */
public class ReceiveIcon extends AsyncTask<Void, String, Void> {

    String data;
    BrowserInterface searchResults;

    public ReceiveIcon(String pearsedData, BrowserInterface iconendList) {
        data = pearsedData;
        searchResults = iconendList;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    /* This is the only method that runs in a separate thread.
     * Do not alter any UI in this method. UI updates should be done in onProgressUpdate() method.
    */
    @Override
    protected Void doInBackground(Void... params) {
        // The browser's icons lock is passed in with the data rather than taken here.
        HelperUtils.addIcon(data, searchResults.getIconsLock());
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the UI thread only after addIcon has returned.
        LogWrapper.v("Received icon.");
    }

}
