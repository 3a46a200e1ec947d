/*
 * Checks a Google account's email and password on a worker thread by posting them to the
 * ClientLogin endpoint over HTTPS and reporting the outcome through JingleLoginCallback. run
 * builds the form body and sends it with a client limited to https on port 443. If the request
 * throws, run reports through abort or onInvalidCredentials; otherwise processResponse reads the
 * whole body and picks a callback by searching it for marker substrings. Callbacks run on this
 * thread, and a body with neither an error marker nor SID or Auth produces no callback.
 */
package com.welletro.pocketcloudfree;

import android.net.Uri;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class JingleFailedLoginChecker extends Thread {
	
	private final JingleLoginCallback callback;
	private String emailAddr;
	private String passwd;
	/**
	 * Substrings searched for in the reply body; the three reason markers are only consulted once
	 * Error= has been found.
	 */
	private static final String error = "Error=";
	private final static String captchaRequired = "CaptchaRequired";
	private final static String invalidSecondFactor = "InvalidSecondFactor";
	private final static String badAuthentication = "BadAuthentication";
	
	public JingleFailedLoginChecker(final JingleLoginCallback callback, final String emailAddr, final String passwd) {
		super();
		this.callback = callback;
		this.emailAddr = emailAddr;
		this.passwd = passwd;
	}

	public void run() {
		// Each value is escaped with Uri.encode, so a password such as a&b=c is sent as a%26b%3Dc
		// and cannot split or add form fields.
		final String loginURL = "accountType=HOSTED_OR_GOOGLE&Email=" + Uri.encode(emailAddr) +
				"&Passwd=" + Uri.encode(passwd) +
				"&service=cl&source=pocketcloud";

		final X509HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		final DefaultHttpClient client = new DefaultHttpClient();
		final SchemeRegistry registry = new SchemeRegistry();
		final SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier(verifier);
		registry.register(new Scheme("https", socketFactory, 443));
		// The first client only lends its parameters; requests go through httpClient, whose
		// single-connection manager is shut down at the end of run.
		final SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
		final DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());
		// This sets the process-wide default for every HttpsURLConnection, not just this request.
		HttpsURLConnection.setDefaultHostnameVerifier(verifier);

		final String baseUrl = "https://www.google.com/accounts/ClientLogin";
		// the request body carries the credentials, so only the base address is logged
		LogWrapper.i("query URI: " + baseUrl);
		HttpResponse response = null;
		try {
			final HttpPost httpPost = new HttpPost(baseUrl);
			final StringEntity body = new StringEntity(loginURL);
			body.setContentType("application/x-www-form-urlencoded");
			httpPost.setEntity(body);
			response = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			LogWrapper.exception(e);
			abort();
		} catch (IllegalArgumentException e) {
			LogWrapper.exception(e);
			this.callback.onInvalidCredentials();
		} catch (IOException e) {
			LogWrapper.exception(e);
			abort();
		} catch (Exception e) {
			LogWrapper.exception(e);
			abort();
		}

		// response stays null whenever a catch ran, so processResponse only sees a completed
		// request.
		if (response != null) {
			processResponse(response);
		}
		mgr.shutdown();
	}

	private void abort() {
		callback.onConnectionFailed();
	}

	private void processResponse(final HttpResponse response) {
		final Header[] headers = response.getAllHeaders();
		
		for(int h = 0; h < headers.length; h++) {
			final Header header = headers[h];

			final String key = header.getName();
			final String val = header.getValue();

			LogWrapper.i("header key: " + key + " val: " + val);
		}

		final ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		try {
			// If reading fails partway, the connection failure is reported and nothing is parsed.
			response.getEntity().writeTo(outstream);
		} catch (IOException e) {
			LogWrapper.exception(e);
			abort();
			return;
		}
		final byte[] responseBody = outstream.toByteArray();
		String result = "";
		if (responseBody.length > 0) {
			result = new String(responseBody);
			// the body may hold auth tokens, so only its size is logged
			LogWrapper.i("got response of " + responseBody.length + " bytes");
		} else {
			LogWrapper.i("got no response");
			// result stays empty, so none of the checks below match and only onConnectionFailed is
			// reported.
			this.callback.onConnectionFailed();
		}
		// Error markers win over success markers, and among them the order decides: a body holding
		// both CaptchaRequired and BadAuthentication calls onCaptchaRequired, and any other error
		// passes the whole body to onUnknownError.
		if (result.contains(error)) {
			if (result.contains(captchaRequired)) {
				this.callback.onCaptchaRequired();
			} else 	if (result.contains(invalidSecondFactor)) {
				this.callback.onInvalidSecondFactor();
			} else 	if (result.contains(badAuthentication)) {
				this.callback.onInvalidCredentials();
			} else {
				this.callback.onUnknownError(result);
			}
		} else {
			if (result.contains("SID") || result.contains("Auth")) {
				this.callback.onValidCredentials();
			}
		}
	}
}
