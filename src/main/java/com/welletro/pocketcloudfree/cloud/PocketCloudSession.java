package com.welletro.pocketcloudfree.cloud;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.accounts.DynamicHost;
import com.welletro.pocketcloudfree.accounts.HttpUtil;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.json.JsonCommand;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannels;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's session with the Xacto file-sharing service. The XAuth token is asked for over XMPP
 * (XACTO_XAUTH_ACCESS_TOKEN) and arrives through AutoDiscovery.xmppReturn in
 * notifyAuthStateChanged; with it the session lists the shared files, stops sharing one, asks for
 * a file's link and uploads a file to the upload url a link came with. A link may also arrive
 * later over XMPP (XACTO_GET_DIRECT_LINK, "direct download ready") in notifyDownloadReady.
 * Results go to every registered SessionListener on the main thread: an HTTP error status to
 * onHTTPError(status), a lost connection to onHTTPError(-1), any other failure to onException().
 */
public class PocketCloudSession
{
	private static final String XAUTH_TOKEN = "XAuthToken";

	private static final String SHARED_FILES = "/api/1/shared";
	private static final String STOP_SHARING = "/api/1/shared/stop";
	private static final String LINK = "/api/1/link";

	private static PocketCloudSession INSTANCE;

	private final Map<String, SessionListener> callbacks = new HashMap<String, SessionListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** The XAuth headers; null while the session is not authorized. */
	private List<Pair<String, String>> xauth;

	/** True from a link request until its link is delivered or removeRequest() drops it. */
	private boolean requestPending = false;

	private PocketCloudSession() {
	}

	public static synchronized PocketCloudSession getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PocketCloudSession();
		}
		return INSTANCE;
	}

	/** Results are given to callback until unregisterCallback(tag). */
	public void registerCallback(String tag, SessionListener callback) {
		synchronized (callbacks) {
			callbacks.put(tag, callback);
		}
	}

	public void unregisterCallback(String tag) {
		synchronized (callbacks) {
			callbacks.remove(tag);
		}
	}

	public synchronized boolean isAuthorized() {
		return xauth != null;
	}

	/**
	 * Asks for an XAuth token: the XACTO_XAUTH_ACCESS_TOKEN command goes to the user's own bare
	 * JID, which the user's computers share; the token comes back through notifyAuthStateChanged.
	 */
	public void startSession() {
		String jid = JingleWrapper.getInstance().getLoginJID();
		if (StringUtils.isEmpty(jid)) {
			LogWrapper.w("Not signed in to XMPP, no XAuth token can be asked for.");
			notifyException();
			return;
		}
		if (jid.contains("/")) {
			jid = jid.substring(0, jid.indexOf('/'));
		}
		LogWrapper.i("Asking " + jid + " for an XAuth token.");
		JsonCommand request = new JsonCommand(VirtualChannels.XACTO_XAUTH_ACCESS_TOKEN, "", "0");
		JingleWrapper.getInstance().sendXmpp(jid, request.toJsonString());
	}

	/** Drops the token and any pending link request (sign-out). */
	public synchronized void clearSession() {
		xauth = null;
		requestPending = false;
	}

	/** The link of the pending request is not delivered (its progress dialog was canceled). */
	public synchronized void removeRequest() {
		requestPending = false;
	}

	/**
	 * data is the token message: a JSON object of XAuth header names and values, or the bare
	 * token. A token authorizes the session and calls onAuthenticated(); null ends the
	 * authorization.
	 */
	public void notifyAuthStateChanged(String data) {
		if (data == null) {
			synchronized (this) {
				xauth = null;
			}
			return;
		}
		List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		try {
			JSONObject o = new JSONObject(data);
			Iterator<String> keys = o.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				headers.add(new Pair<String, String>(key, o.optString(key)));
			}
		} catch (JSONException e) {
			headers.add(new Pair<String, String>(XAUTH_TOKEN, data));
		}
		synchronized (this) {
			xauth = headers;
		}
		LogWrapper.i("The cloud session is authorized.");
		for (final SessionListener l : listeners()) {
			mHandler.post(new Runnable() {
				public void run() {
					l.onAuthenticated();
				}
			});
		}
	}

	/** A link sent over XMPP: data is the same link JSON getDirectLink receives, txId its index. */
	public void notifyDownloadReady(String data, Integer txId) {
		deliverLink(data, txId);
	}

	/**
	 * The shared files from offset on, one page of the service's list. Blocks; on a failure the
	 * listeners are told and the list is empty.
	 */
	public List<SharedFile> getSharedFiles(int offset) {
		List<SharedFile> files = new ArrayList<SharedFile>();
		try {
			JSONArray list = new JSONArray(request(SHARED_FILES + "?offset=" + offset).get());
			for (int i = 0; i < list.length(); i++) {
				files.add(new SharedFile(list.getJSONObject(i).toString()));
			}
			LogWrapper.i("Received " + files.size() + " shared files from " + offset + " on.");
		} catch (Exception e) {
			notifyFailure(e);
		}
		return files;
	}

	/** Ends the sharing of file; onTransactionComplete gets its name. Blocks. */
	public void stopSharingFile(SharedFile file) {
		try {
			ArrayList<Pair<String, String>> form = new ArrayList<Pair<String, String>>();
			form.add(new Pair<String, String>("companionKey", file.getCompanionKey()));
			form.add(new Pair<String, String>("path", file.getPath()));
			request(STOP_SHARING).post(form, null);
			final String name = file.getFileName();
			for (final SessionListener l : listeners()) {
				mHandler.post(new Runnable() {
					public void run() {
						l.onTransactionComplete(name);
					}
				});
			}
		} catch (Exception e) {
			notifyFailure(e);
		}
	}

	/**
	 * Asks the service for a link to file (its companionKey, path and whether a cloud copy is
	 * wanted) and gives it to onReceiveLink, unless removeRequest() came first. The service
	 * shares the file. Blocks.
	 */
	public void getDirectLink(SharedFile file) {
		synchronized (this) {
			requestPending = true;
		}
		try {
			ArrayList<Pair<String, String>> form = new ArrayList<Pair<String, String>>();
			form.add(new Pair<String, String>("companionKey", file.getCompanionKey()));
			form.add(new Pair<String, String>("path", file.getPath()));
			form.add(new Pair<String, String>("cloud", String.valueOf(Boolean.TRUE.equals(file.isCloudCopy()))));
			if (file.getFileSize() != null) {
				form.add(new Pair<String, String>("fileSize", String.valueOf(file.getFileSize())));
			}
			deliverLink(request(LINK).post(form, null), null);
		} catch (Exception e) {
			notifyFailure(e);
		}
	}

	/**
	 * Uploads the local file fullPath to uploadUrl on a new thread; onTransactionComplete gets
	 * fileName when the service has it.
	 */
	public void uploadFile(final String fileName, final String fullPath, final String uploadUrl) {
		new Thread("CloudUpload") {
			public void run() {
				try {
					LogWrapper.i("Uploading " + fullPath + " to " + uploadUrl);
					HttpUtil http = new HttpUtil(Conf.serviceUrl(uploadUrl));
					http.setHeader(headers());
					http.post(new File(fullPath));
					for (final SessionListener l : listeners()) {
						mHandler.post(new Runnable() {
							public void run() {
								l.onTransactionComplete(fileName);
							}
						});
					}
				} catch (Exception e) {
					notifyFailure(e);
				}
			}
		}.start();
	}

	/**
	 * link: {"cloud","fileState","url","uploadUrl"}. A direct link still being prepared
	 * (not cloud, FILE_UPLOADING) keeps the request pending for the link sent over XMPP.
	 */
	private void deliverLink(String link, final Integer txId) {
		final boolean cloud;
		final int fileState;
		final String url;
		final String uploadUrl;
		try {
			JSONObject o = new JSONObject(link);
			cloud = o.optBoolean("cloud");
			fileState = o.getInt("fileState");
			url = o.optString("url", null);
			uploadUrl = o.optString("uploadUrl", null);
		} catch (JSONException e) {
			notifyFailure(e);
			return;
		}
		synchronized (this) {
			if (!requestPending) {
				LogWrapper.w("Dropped link " + url + ", its request was removed.");
				return;
			}
			requestPending = !cloud && fileState == SessionListener.FILE_UPLOADING;
		}
		for (final SessionListener l : listeners()) {
			mHandler.post(new Runnable() {
				public void run() {
					l.onReceiveLink(cloud, fileState, url, uploadUrl, txId);
				}
			});
		}
	}

	/** A call of the Xacto service at path, with the XAuth headers. */
	private HttpUtil request(String path) throws JSONException {
		HttpUtil http = new HttpUtil(new JSONObject(DynamicHost.getXacto()).optString("url") + path);
		http.setHeader(headers());
		return http;
	}

	private synchronized List<Pair<String, String>> headers() {
		return xauth == null ? new ArrayList<Pair<String, String>>() : new ArrayList<Pair<String, String>>(xauth);
	}

	private List<SessionListener> listeners() {
		synchronized (callbacks) {
			return new ArrayList<SessionListener>(callbacks.values());
		}
	}

	/**
	 * An HTTP error status goes to onHTTPError(status), a failed connection to onHTTPError(-1)
	 * and anything else, a missing local file too, to onException().
	 */
	private void notifyFailure(Exception e) {
		LogWrapper.e("Cloud service call failed.", e);
		final int code;
		if (e instanceof HttpUtil.StatusException) {
			code = ((HttpUtil.StatusException) e).status;
		} else if (e instanceof IOException && !(e instanceof FileNotFoundException)) {
			code = -1;
		} else {
			notifyException();
			return;
		}
		for (final SessionListener l : listeners()) {
			mHandler.post(new Runnable() {
				public void run() {
					l.onHTTPError(code);
				}
			});
		}
	}

	private void notifyException() {
		for (final SessionListener l : listeners()) {
			mHandler.post(new Runnable() {
				public void run() {
					l.onException();
				}
			});
		}
	}
}
