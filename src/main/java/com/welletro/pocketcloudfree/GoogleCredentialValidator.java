/*
 * Checks a Google account email and password on a background thread by posting them to the
 * ClientLogin endpoint, and reports the outcome as an integer code broadcast on the jingleservice
 * connection action under Conf.JINGLE_STOP_CODE. run builds an HTTP client with an HTTPS scheme on
 * port 443 and plain HTTP on port 80, sends the form body, and hands any response to
 * processResponse, which scans the body text for error markers. Caught request failures broadcast
 * their code in run, and each run sends at most one broadcast. The connection manager is shut down
 * once the response has been handled.
 */
package com.welletro.pocketcloudfree;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class GoogleCredentialValidator extends Thread {
	private String emailAddr;
	private String passwd;
	private final Context mContext;
	private static final String error = "Error=";
	private static final String badAuthentication = "BadAuthentication";
	private static final String invalidSecondFactor = "InvalidSecondFactor";
	private static final String captchaRequired = "CaptchaRequired";

	public GoogleCredentialValidator(final Context context, final String emailAddr, final String passwd) {
		super("JingleFailedLoginChecker");
		this.emailAddr = emailAddr;
		this.passwd = passwd;
		this.mContext = context;
	}

	@Override
	public void run() {


		// Both values are URL-encoded so that characters such as '&' or '=' cannot split the form
		// fields, e.g. "a&b" becomes "a%26b".
		final String urlBody = "accountType=HOSTED_OR_GOOGLE&Email="
				+ Uri.encode(emailAddr) + "&Passwd=" + Uri.encode(passwd) + "&service=cl&source=pocketcloud";

		// verify that the certificate matches the host name
		final HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		final DefaultHttpClient httpClient = new DefaultHttpClient();
		final SchemeRegistry registry = new SchemeRegistry();
		final SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		// The cast holds because BROWSER_COMPATIBLE_HOSTNAME_VERIFIER is an X509HostnameVerifier.
		socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
		registry.register(new Scheme("https", socketFactory, 443));
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// SingleClientConnManager keeps one connection, which is enough for the single POST made
		// here.
		final SingleClientConnManager mgr = new SingleClientConnManager(httpClient.getParams(), registry);
		final DefaultHttpClient customHttpClient = new DefaultHttpClient(mgr, httpClient.getParams());

		// Set verifier
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);



		final String url = "https://www.google.com/accounts/ClientLogin";
		// the credentials travel in the request body, so only the endpoint is logged
		LogWrapper.i("query URI: " + url);

		HttpResponse httpResp = null;
		try {
			final HttpPost httpPost = new HttpPost(Conf.serviceUrl(url));
			final StringEntity formEntity = new StringEntity(urlBody, "UTF-8");
			formEntity.setContentType("application/x-www-form-urlencoded");
			httpPost.setEntity(formEntity);
			httpResp = customHttpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			LogWrapper.exception(e);
			// connection check error
			sendBroadcast(-54);
		} catch (IllegalArgumentException e) {
			// HttpPost throws IllegalArgumentException for a URI it cannot parse, so this path
			// reports -52 rather than -54.
			LogWrapper.exception(e);
			// bad credential
			sendBroadcast(-52);
		} catch (IOException e) {
			LogWrapper.exception(e);
			sendBroadcast(-54);
		} catch (Exception e) {
			LogWrapper.exception(e);
			sendBroadcast(-54);
		}

		// Null only when an exception was caught above, and that branch has already broadcast.
		if (httpResp != null) {
			processResponse(httpResp);
		}
		mgr.shutdown();
	}

	/**
	 * Logs every header, reads the whole body into memory and maps it to one code: -54 for an
	 * unreadable or empty body; with the Error= marker, the first match among captcha (-50),
	 * second factor (-51) and bad authentication (-52), otherwise -55.
	 */
	private void processResponse(final HttpResponse httpResp) {

		// check headers
		{
			final Header[] headers = httpResp.getAllHeaders();
			for (int h = 0; h < headers.length; h++) {
				final Header header = headers[h];
				final String key = header.getName();
				final String val = header.getValue();
				LogWrapper.i("header key: " + key + " val: " + val);
			}
		}

		// we have a response, process it
		// example failure: Url=http://googleservices.com\nError="ServiceDisabled"
		// example success:
		// SID=DQAAAGoAAAApkDNyM7...
		// LSID=DQAAAGsAAABBZTZc3i...
		// Auth=DQAAAGgAAAAU	
		final ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		try {
			httpResp.getEntity().writeTo(outstream);
		} catch (IOException e) {
			LogWrapper.exception(e);
			sendBroadcast(-54);
			return;
		}
		final byte[] responseBody = outstream.toByteArray();
		String result = "";
		if (responseBody.length > 0) {
			// Decoded with the platform default charset.
			result = new String(responseBody);
			// the body may hold auth tokens, so only its size is logged
			LogWrapper.i("got response of " + responseBody.length + " bytes");
		} else {
			LogWrapper.i("got no response");
			sendBroadcast(-54);
			return;
		}
		// The checks are plain substring tests in a fixed order, so a body holding both
		// CaptchaRequired and BadAuthentication reports -50.
		if (result.contains(error)) {
			if (result.contains(captchaRequired)) {
				// user action needed: captcha
				sendBroadcast(-50);
			} else if (result.contains(invalidSecondFactor)) { 
				// user action needed: two factor
				sendBroadcast(-51);
			} else if (result.contains(badAuthentication)) {
				sendBroadcast(-52);
			} else {
				// other authentication error
				sendBroadcast(-55);
			}
		} else {
			// no error marker in the response: reported as bad credential
			sendBroadcast(-52);
		}
	}

	private void sendBroadcast(int state) {
		// Receivers tell outcomes apart only by the integer under Conf.JINGLE_STOP_CODE, and they
		// must register for this exact action string.
		final Intent intent = new Intent("com.welletro.pocketcloudfree.services.jingleservice.connection");
		intent.putExtra(Conf.JINGLE_STOP_CODE, state);
		mContext.sendBroadcast(intent);
	}
}
