/*
 * Fetches the server time off the UI thread and hands it to the splash screen's license check.
 * doInBackground requests the time JSON and parses it into jt. onPostExecute then runs on the UI
 * thread and passes jt, together with the license and email views given to the constructor, to
 * SplashActivity.checkLicense.
 */
package com.welletro.pocketcloudfree.licensing;

import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TextView;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.SplashActivity;
import com.welletro.pocketcloudfree.helper.HttpHelper;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.license.JsonDate;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class TimeReceiver extends AsyncTask<Void, String, Void> {

	EditText license_edittext;
	EditText email_edittext;
	TextView email_text_view;
	/**
	 * Parsed server time; it stays null when the request throws.
	 */
	JsonDate jt;
	SplashActivity activity;


	public TimeReceiver(SplashActivity activity,EditText license_edittext, EditText email_edittext,
			TextView email_text_view) {
		super();
		this.license_edittext = license_edittext;
		this.email_edittext = email_edittext;
		this.email_text_view = email_text_view;
		this.activity = activity;
	}


	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);

	};

	@Override
	protected Void doInBackground(Void... params) {
		// Cleared first so that any caught exception below leaves jt null for onPostExecute.
		jt = null;
		try {
			String jsonRespond = HttpHelper.HttpResponseToString(HttpHelper.makeJsonRequest("https://license-server.example/time", null,
					Conf.IS_SSL_ON));

			LogWrapper.e("Time : " + jsonRespond);

			jt = JsonDate.fromJson(jsonRespond);

		} catch (ClientProtocolException ce) {
			LogWrapper.e(new StringBuilder()
			.append("ClientProtocolException: ").append(ce.getMessage()).toString());
		} catch (IOException io)	{
			LogWrapper.e(new StringBuilder()
			.append("ClientProtocolException: ").append(io.getMessage()).toString());
		}
		return null;
	}


	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// jt is null here if fetching failed, so checkLicense receives no time in that case.
		activity.checkLicense(jt, license_edittext, email_edittext,
				email_text_view);

	}

}
