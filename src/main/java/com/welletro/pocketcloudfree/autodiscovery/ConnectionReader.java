/*
 * Reads a remote-desktop session description from a content URI on a background task, picks the
 * protocol and turns the text into a SessionInfo. The caller builds the reader with three
 * callbacks and calls start(). `pre` runs on the UI thread first. doInBackground then tries each
 * text encoding in turn, fetching the data over HTTP or from a local file, until the decoded text
 * holds a recognised host key. parseData hands that text to the native parser and may save the
 * result. The `result` field carries the chosen callback from the worker thread to onPostExecute,
 * or to onCancelled when the task is cancelled.
 */
package com.welletro.pocketcloudfree.autodiscovery;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.helper.ConnectionFromFile;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.licensing.LicenseChecker;
import com.welletro.pocketcloudfree.licensing.LicenseUtils;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("NewApi")
public class ConnectionReader extends AsyncTask<Void, Void, Void>{
	private final static String TAG = "ConnectionReader";
	/**
	 * Decodings tried in this order. For example, if the text decoded as UTF-16 lacks a host key,
	 * UTF-8 is tried next, and so on until UTF-16LE.
	 */
	private String [] encodings = new String [] {"UTF-16", "UTF-8", "ASCII", "UTF-16LE"};
	/**
	 * The last HTTP response; it is only written by readServer.
	 */
	private HttpResponse resp = null;
	/**
	 * A new client is stored here for each HTTP attempt so that onCancelled can shut down a
	 * request that is still running.
	 */
	private HttpClient client = null;
	/**
	 * The callback that will be run at the end. It starts as onFailure and is switched to
	 * onSuccess only when a host key is found or the session is parsed.
	 */
	private Runnable result;
	/**
	 * The parsed session. It stays null until parseData succeeds and is cleared again on
	 * cancellation.
	 */
	private SessionInfo item = null;
	private final Runnable onSuccess;
	private final Runnable onFailure;
	private final Runnable pre;
	private final Context context;
	private LicenseUtils.PCWSUri content;
	/**
	 * The file extension for the resolver's MIME type, not the MIME type itself. It is sent as the
	 * HTTP Content-Type and returned as the second item of every read pair.
	 */
	final String mimeType;
	public ConnectionReader(final Context c, final LicenseUtils.PCWSUri i, final Runnable pre, final Runnable onSuccess, final Runnable onFailure) {
		this.context = c;
		content = i;
		this.pre = pre;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
		final ContentResolver cR = c.getContentResolver();
		final MimeTypeMap mime = MimeTypeMap.getSingleton();
		mimeType = mime.getExtensionFromMimeType(cR.getType(i.uri()));
		// Defaulting to onFailure means that any path which never reaches a success step reports
		// failure in onPostExecute.
		result = onFailure;
		item = null;
		
	}
	
	public AsyncTask<Void, Void, Void> start() {
		// From API 11 on, THREAD_POOL_EXECUTOR lets this read run in parallel rather than on
		// AsyncTask's default serial executor. The three null arguments are ignored by
		// doInBackground.
		return Build.VERSION.SDK_INT < 11  ? execute((Void[]) null) : executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pre.run();
	}
	
	@Override
	protected Void doInBackground(final Void... arg0) {
		final String uri = content.uri().toString();
		final Pair<String,String> p = tryEncodings(content);
		// A null pair means every encoding failed. In that case `result` keeps whatever
		// tryEncodings left, normally onFailure.
		if(p != null && p.first != null) {
			parseData(uri, p);
			result = onSuccess;
		} else {
			LogWrapper.e("Failed to read session.");
		}
		
		return null;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		LogWrapper.w("Shutting down connection reader.");
		if(client != null) {
			// Shutting down the connection manager makes a blocking execute() in readServer fail,
			// which ends the worker's HTTP read early.
			client.getConnectionManager().shutdown();
		}
		// A cancelled read always runs onFailure.
		result = onFailure;
		item = null;
		result.run();
	}
	
	@Override
	protected void onCancelled(Void result) {
		// AsyncTask's default onCancelled(Result) calls onCancelled(), so the override above also
		// runs here, and onFailure runs once through that path.
		super.onCancelled(result);
		LogWrapper.w("Shutting down connection reader.");
		if(client != null) {
			client.getConnectionManager().shutdown();
			this.result = onFailure;
		}
		item = null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// A LicenseChecker callback is given the parsed user name and host before it runs. Both
		// are null when no session was parsed.
		if(this.result instanceof LicenseChecker) {
			String uname = null;
			String haddr = null;
			if(item != null) {
				uname = item.getUsername();
				haddr = item.address();
			}
			((LicenseChecker)this.result).setUsername(uname);
			((LicenseChecker)this.result).setHostname(haddr);
		} 
		
		this.result.run();
		super.onPostExecute(result);
	}

	/**
	 * Returns the first decoding whose lowercased text contains "full address" (RDP) or
	 * "viewconnectionserver" (View); any other text is logged and skipped. It returns null once
	 * all four encodings are used up.
	 */
	private Pair<String,String> tryEncodings(final LicenseUtils.PCWSUri data) {
		for(int i = 0; i < encodings.length; i++) {
			final Pair<String,String> p = canReadData(data, encodings[i]);
			if(p == null) {
				LogWrapper.w("Couldn't read file in " + encodings[i]);
				continue;
			} else if(p.first != null) {
				final String tmp = p.first.toLowerCase();
				final boolean validHost = tmp.contains("full address") || tmp.contains("viewconnectionserver");
				if(validHost) {
					result = onSuccess;
					return p;
				} else {
					LogWrapper.w("Invalid host:" + p.first);
				}
			}
		}
		
		LogWrapper.e("Unsupported file encoding!");
		return null;
	}
	
	/**
	 * Remote URIs are fetched over HTTP and "file" URIs are read from disk. A URI whose data
	 * reports no session info is never read and always gives null.
	 */
	private Pair<String,String> canReadData(final LicenseUtils.PCWSUri data, final String Encoding) {
		Pair<String,String> p = null;
		final String uri = data.uri().toString();
		if(data.containsSessionInfo() && !uri.startsWith("file")) {
			// The request URL is the PCWSUri's own string form, not data.uri().
			p = readServer(data.toString(),Encoding);
		} else if(data.containsSessionInfo()) {
			p = readFile(data, Encoding);
		}
		if(p == null) {
			LogWrapper.e("Failed to read server address " + uri);
			p = null;
		}
		
		return p;
	}
	
	/**
	 * Returns null on any status other than 200 and on any exception. The client is shut down on
	 * both paths so that no connection stays open between encoding attempts.
	 */
	private Pair<String,String> readServer(final String url, final String encoding) {
		final HttpGet request = new HttpGet(url);
		request.setHeader("Content-Type", mimeType);
		Pair<String,String> result = null;
		try {
			client = new DefaultHttpClient();
			resp = client.execute(request);
			final int statusCode = resp.getStatusLine().getStatusCode();
			if(statusCode == 200) {
				final HttpEntity entity = resp.getEntity();
				result = readEntity(entity, encoding);
			} else {
				LogWrapper.e("Response status " + statusCode);
			}
			
			client.getConnectionManager().shutdown();
		}catch(final Exception e) {
			LogWrapper.e("Failed to get file content from " + url);
			request.abort();
			if(client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		
		return result;
	}
	
	/**
	 * Decodes the whole body with the given charset. An unsupported charset, a stream error, or a
	 * null from the line reader lands in the catch and gives null.
	 */
	private Pair<String,String> readEntity(final HttpEntity entity, final String encoding) {
		Pair<String,String> pair;
		try {
			final InputStream in = entity.getContent();
			final InputStreamReader isr = new InputStreamReader(in, encoding);
			final BufferedReader r = new BufferedReader(isr);
			final String content = readFile(r);
			
			in.close();
			isr.close();
			r.close();
			pair = new Pair<String, String>(content.toString(), mimeType);
		} catch (final Exception e) {
			LogWrapper.e("Failed to read data stream ("+ encoding+")");
			pair = null;
		}
		
		return pair;
	}
	
	/**
	 * Lowercases the first two colon-separated parts of each line and keeps the rest as is. "Full
	 * Address:S:MyHost" becomes "full address:s:MyHost". A line with no second part, including a
	 * blank line, is only lowercased.
	 */
	private String readFile(final BufferedReader r) throws IOException {
		String line;
		final StringBuilder content = new StringBuilder();
		// Lines are rejoined with the platform separator, so the result ends with one separator
		// after the last line.
		final String separator = System.getProperty("line.separator");
		while ((line = r.readLine()) != null) {
			// String.split drops trailing empty parts, so "username:s:" becomes ["username", "s"]
			// and is rebuilt as "username:s".
			final String [] sections = line.split(":");
			try {
				final StringBuilder tmp = new StringBuilder();
				tmp.append(sections[0].toLowerCase());
				
				if(sections.length > 1) {
					tmp.append(":");
					tmp.append(sections[1].toLowerCase());
					for(int i = 2; i < sections.length; i++) {
						tmp.append(":").append(sections[i]);
					}
				}
				// Trimming removes leading and trailing spaces from every line, including spaces
				// that were inside the value.
				line = tmp.toString().trim();
				content.append(line);
				content.append(separator);
			} catch (final Exception e) {
				// Any failure drops the whole text, and both callers turn that into a failed read.
				return null;
			}
		}
		
		return content.toString();
	}
	
	private void parseData(final String uri, final Pair<String,String> p) {
		// The URI suffix decides the protocol first, then the resolver's MIME type, and RDP (200)
		// is the fallback.
		final String s = uri.toLowerCase();
		// This local variable holds the full resolver MIME type in lowercase and hides the
		// extension-valued field of the same name. It stays "" when the resolver has no type, so
		// none of the MIME checks match.
		String mimeType = "";
		final String type = context.getContentResolver().getType(content.uri());
		if(type != null) {
			mimeType = type.toLowerCase();
		}
		
		LogWrapper.d("ConnectionReader.parseData Parsing: " + p.first);
		// The native parser builds the connection from the normalised text. Its protocol is always
		// overwritten below.
		final ConnectionFromFile file = parseConnection(p.first);
		// Protocol ids: 200 = RDP, 100 = VNC, 300 = VMware View
		if(s.endsWith("rdp")) {
			LogWrapper.i("ConnectionReader.parseData Parsing RDP session info.");
			file.PROTOCOL = SessionInfo.PROTO_RDP;
		} else if(s.endsWith("vnc")) {
			LogWrapper.i("ConnectionReader.parseData Parsing VNC session info.");
			file.PROTOCOL = SessionInfo.PROTO_VNC;
		} else if(s.endsWith("vmware")) {
			LogWrapper.i("ConnectionReader.parseData Parsing VMWare view session info.");
			file.PROTOCOL = SessionInfo.PROTO_VIEW;
		} else if(mimeType.contains("application/rdp") || mimeType.contains("application/x-rdp")) {
			LogWrapper.i("ConnectionReader.parseData Parsing RDP session info.");
			file.PROTOCOL = SessionInfo.PROTO_RDP;
		} else if(mimeType.contains("application/vnc") || mimeType.contains("application/x-vnc")) {
			LogWrapper.i("ConnectionReader.parseData Parsing VNC session info.");
			file.PROTOCOL = SessionInfo.PROTO_VNC;
		} else if(mimeType.contains("application/vmware") || mimeType.contains("application/x-vmware")) {
			LogWrapper.i("ConnectionReader.parseData Parsing VMWare view session info.");
			file.PROTOCOL = SessionInfo.PROTO_VIEW;
		} else {
			LogWrapper.w("ConnectionReader.parseData Unknown protocol type, defaulting to RDP!");
			file.PROTOCOL = SessionInfo.PROTO_RDP;
		}
		
		// `item` is set before any saving, so getInfo and onPostExecute see it even when it is not
		// saved.
		item = file.toSessionInfo();
		 if(AppUtils.isFree()) {
        	LogWrapper.i("ConnectionReader.parseData (Connection read) Saving disabled.");
        } else if(file.save() && ConnectionManager.getInstance() != null) {
        	if(!AppUtils.isFree()) {
				LogWrapper.d("ConnectionReader.parseData (Connection reader) Saving session info.");
				ConnectionManager.getInstance().save(item);
        	}
		}
		return;
	}
	
	/**
	 * Returns null before parsing finishes, after a failed read, and after cancellation.
	 */
	public SessionInfo getInfo() {
		return item;
	}
	
	/**
	 * Turns the normalised session text into a ConnectionFromFile.
	 */
	public static native ConnectionFromFile parseConnection(String data);
	
	/**
	 * Reads from the URI's local path. A missing file is logged and gives null, and any exception,
	 * including an unsupported charset, also gives null.
	 */
	private Pair<String,String> readFile(final LicenseUtils.PCWSUri uri, final String Encoding) {
		Pair<String,String> pair = null;
		
		try {
			final String path = uri.uri().getPath();
			final File f = new File(path);
			if(!f.exists()) {
				LogWrapper.e(path + " does not exist.");
			} else {
				final FileInputStream fis = new FileInputStream(f);
				final InputStreamReader in = new InputStreamReader(fis, Encoding);
				final BufferedReader r = new BufferedReader(in);
				final String content = readFile(r);
				
				in.close();
				r.close();
				fis.close();
				pair = new Pair<String, String>(content, mimeType);
				
			}
	    	
		} catch (final Exception e) {
			LogWrapper.e("Failed to read file " + uri.uri().getPath(), e);
		}
		
		return pair;
	}
}
