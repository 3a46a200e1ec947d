/*
 * Runs one license check on its own thread. It reads the stored key, enterprise token and email,
 * asks the license server for its current date, and validates the key natively against that date.
 * When the status is 0, it posts an add-license or check-license command and keeps the parsed
 * reply in jslc. Built with a LicenseCheckerService, the posted result hands jslc to the service.
 * Built with two runnables, the failure runnable is posted unless the server reports status 1, and
 * error reasons are shown as toasts. Result posting happens after the HTTP client shuts down, even
 * when a step throws an exception.
 */
package com.welletro.pocketcloudfree.licensing;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.HttpHelper;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.UIDGenerator;
import com.welletro.pocketcloudfree.json.license.JsonAuthToken;
import com.welletro.pocketcloudfree.json.license.JsonDate;
import com.welletro.pocketcloudfree.json.license.JsonLicense;
import com.welletro.pocketcloudfree.json.license.JsonLicenseCommand;
import com.welletro.pocketcloudfree.json.license.JsonStatus;
import com.welletro.pocketcloudfree.json.license.LicenseCommands;
import com.welletro.pocketcloudfree.keyboard.OperatingSystems;
import com.welletro.pocketcloudfree.services.LicenseCheckerService;
import com.welletro.pocketcloudfree.utils.StringUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * The <code>WyseLicenseChecker</code> class handles the logic to check the
 * status of a license key against an online authentication server.
 * <p>
 * The <code>WyseLicenseChecker</code> class is designed specifically as a
 * service or can be used in other ways.
 * </p>
 * 
 */
public class WyseLicenseChecker extends Thread {

	private Context cntx; // Application context.
	private LicenseCheckerService service; // License result callback service.
	private ContentResolver cr; // Device specific identifiers.
	/**
	 * Stays null when run fails before a reply is parsed. In service mode, that null is what
	 * handleLicenseResponse receives.
	 */
	private JsonLicenseCommand jslc; // Last license result.
	private JsonDate ts; // Server timestamp for local validation.
	private Handler handler = null; // Handles UI response.
	/**
	 * In runnable mode this starts as onFailure and switches to onSuccess only when the server
	 * reports registration status 1.
	 */
	private Runnable result; // Handler callback for activities.
	private Runnable onSuccess; // Handler callback for first validation.
	private HttpClient client;
	final private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			service.handleLicenseResponse(jslc);
		}
	};

	/**
	 * Service mode: the posted result is the runnable field, and run skips all reply inspection
	 * and toasts because service is non-null.
	 */
	public WyseLicenseChecker(LicenseCheckerService service, Handler handler) {
		super("WyseLicenseChecker");
		this.service = service;
		this.cntx = service.getApplicationContext();
		this.cr = this.cntx.getContentResolver();
		this.handler = handler;
		this.result = runnable;
		this.client = new DefaultHttpClient();
	}

	public WyseLicenseChecker(Context context, Handler handler,
			Runnable onSuccess, Runnable onFailure) {
		this.cntx = context;
		this.cr = this.cntx.getContentResolver();
		this.handler = handler;
		this.result = onFailure;
		this.onSuccess = onSuccess;
		this.client = new DefaultHttpClient();
	}

	@Override
	public void interrupt() {
		if (client != null) {
			// Shutdown runs on a separate thread so interrupt does not block on it; closing the
			// connection manager aborts any request run is waiting on.
			new Thread("shutdownTask") {
				@Override
				public void run() {
					client.getConnectionManager().shutdown();
				}
			}.start();
		}
		super.interrupt();
	}

	public void run() {
		try {
			String licenseKey = LicenseUtils.getLicenseKey(cntx);
			// Outside enterprise builds this is null, so the add-license branch below is taken.
			String authToken = LicenseUtils.getAuthToken(cntx);
			String email = LicenseUtils.getEmail(cntx);
			String model = Build.MODEL;
			String brand = Build.PRODUCT;
			LogWrapper.i("Loading cached authentication information.");
			String uid = UIDGenerator.getUID(cntx, cr);
			String version = "Unknown";
			JsonLicenseCommand licenseCommand = null;
			try {
				PackageManager manager = cntx.getPackageManager();
				String appPackage = cntx.getPackageName();
				PackageInfo info = manager.getPackageInfo(appPackage, 0);
				version = info.versionName;
			} catch (Exception e) {
				LogWrapper.e("Unable to get license version.", e);
			}
			String android = Build.VERSION.SDK;
			StringBuilder urlt = new StringBuilder();
			urlt.append("https://license-server.example/").append("time");
			String timeStampUrl = urlt.toString();
			HttpPost request = HttpHelper.makeJsonRequest(timeStampUrl, null,
					Conf.IS_SSL_ON);
			// The time request is posted with no body; its reply text is parsed as a JsonDate.
			HttpResponse postResp = client.execute(request);
			String timestamp = HttpHelper.HttpResponseToString(postResp);
			LogWrapper.i("Server timestamp: " + timestamp);
			StringBuilder aurl = new StringBuilder();
			aurl.append("https://license-server.example/").append("license");
			String authUrl = aurl.toString();
			if (timestamp != null) {
				ts = JsonDate.fromJson(timestamp);
				// If the timestamp cannot be parsed, nothing is checked and the default result is
				// posted, which is the failure runnable in runnable mode.
				if (ts != null) {
					LogWrapper.i("Authenticating license.");
					int product = 3;
					int feature = -1;
					int month = ts.getMonth();
					int year = ts.getYear();
					int day = ts.getDay();
					// The date comes from the server reply rather than the device calendar, with
					// product 3 and feature -1 fixed as in LicenseUtils.
					int status = LicenseUtils.validateLicense(licenseKey, product,
							feature, day, month, year);
					LogWrapper.i("License  " + LicenseState.getState(status));
					switch (status) {
					case 0:
						// Validate authToken with auth-server.
						if (StringUtils.isEmpty(authToken)) {
							LogWrapper.i("Fetching token from auth-server using "
									+ licenseKey);
							String osStr = OperatingSystems.getName(3)
									.toLowerCase();
							JsonLicense jsonlicense = new JsonLicense(licenseKey,
									uid, email, brand, model, "3", osStr, version,
									android);
							licenseCommand = new JsonLicenseCommand(
									LicenseCommands.ADD_LICENSE,
									jsonlicense.toString());
						} else {
							LogWrapper.i("Checking cached token with auth-server");
							JsonAuthToken jat = JsonAuthToken
									.JsonAuthTokenFromTokenAndAppVersion(authToken,
											version);
							licenseCommand = new JsonLicenseCommand(
									LicenseCommands.CHECK_LICENSE,
									jat.toJsonString());
						}
						HttpPost req = HttpHelper.makeJsonRequest(authUrl,
								licenseCommand.toJsonString(), Conf.IS_SSL_ON);
						LogWrapper.d("authUrl: " + req.getURI().toString());
						String jsonLicenseRespond = HttpHelper
								.HttpResponseToString(client.execute(req));
						LogWrapper.i("License request response: "
								+ jsonLicenseRespond);
						jslc = new JsonLicenseCommand(jsonLicenseRespond);
						// Only runnable mode interprets the reply here; in service mode the
						// service receives jslc and decides.
						if (service == null) {
							JsonStatus js = new JsonStatus(jslc.getData());
							int reg_status = js.getStatus();
							if (reg_status == 1) {
								LogWrapper.i("First time auth success!");
								result = onSuccess;
							} else {
								// The license failed, try to toast the reason.
								tryToast(jslc);
							}
						}
						break;
					// Any nonzero native status skips the server call; runnable mode shows the
					// matching error text.
					default:
						LogWrapper.e("Invalid license, reason: "
								+ LicenseState.getState(status));
						if (service == null) {
							int msg = LicenseUtils.KeyCodeToErrorMessage(status);
							showToast(msg);
						}
						break;
					}
				}
			} else {
				LogWrapper.e("Bad timestamp server response. " + timeStampUrl);
			}
		} catch (Exception e) {
			LogWrapper.e("Auth-server not responding.", e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		// Posted after finally, so exactly one callback reaches the handler per run.
		handler.post(result);
	}

	/**
	 * The reply is nested: the command's data parses as a JsonStatus whose own data is JSON
	 * carrying "code". A missing code becomes -1, which maps to key_invalid.
	 */
	private void tryToast(JsonLicenseCommand jslc) {
		int msg;
		try {
			JsonStatus js = new JsonStatus(jslc.getData());
			String data2 = js.getData();
			JSONObject jsonObject2 = new JSONObject(data2);
			int code = jsonObject2.optInt("code", -1);
			msg = LicenseUtils.KeyCodeToErrorMessage(code);
		} catch (Exception e) {
			/* Couldn't parse the error - default to invalid key message. */
			msg = R.string.key_invalid;
			LogWrapper.e("Failed to parse " + jslc.toJsonString(), e);
		}
		showToast(msg);
	}

	private void showToast(final int res) {
		// Posting to the handler makes the toast on the handler's thread rather than this worker
		// thread; an unknown resource id is logged instead of thrown.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(cntx, res, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					LogWrapper.e("No resource id " + res, e);
				}
			} // End run.
		});
	}
}
