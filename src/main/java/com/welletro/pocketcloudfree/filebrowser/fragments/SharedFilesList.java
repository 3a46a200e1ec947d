/*
 * Lists the files the user has shared and lets them download a file, email or copy its link, or
 * stop sharing it. When the fragment is shown, it registers with PocketCloudSession and loads the
 * list, or starts a session if not yet authorized, in which case onAuthenticated triggers the
 * fetch. Scrolling to the end appends the next page. A long-press stores selectedFile and opens a
 * SharedDialog whose choice returns through onAction. A download first requests a direct link on a
 * background thread, then onReceiveLink starts a DownloadFileTask that writes the file while a
 * progress dialog watches the shared cancelDownload flag.
 */
package com.welletro.pocketcloudfree.filebrowser.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.SupportActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.actionbar.ActionBarCallback;
import com.welletro.pocketcloudfree.adapters.ListStateListener;
import com.welletro.pocketcloudfree.adapters.OnExtendedScrollListener;
import com.welletro.pocketcloudfree.cloud.AuthTracker;
import com.welletro.pocketcloudfree.cloud.PocketCloudSession;
import com.welletro.pocketcloudfree.cloud.SessionListener;
import com.welletro.pocketcloudfree.cloud.SharedDialog;
import com.welletro.pocketcloudfree.cloud.SharedFile;
import com.welletro.pocketcloudfree.cloud.SharedFileAdapter;
import com.welletro.pocketcloudfree.cloud.SharedFileObserver;
import com.welletro.pocketcloudfree.dialogs.FileProgressDialog;
import com.welletro.pocketcloudfree.helper.EmailHelper;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the session listener, the shared-file observer and the list-state listener, so session
 * results, dialog actions and scroll events all come back to this one fragment.
 */
public class SharedFilesList extends ParentFragment implements SessionListener,
		SharedFileObserver, ListStateListener {
	/**
	 * Created in onCreate, so it posts to the main thread; callbacks use it to touch the adapter
	 * and start tasks there.
	 */
	private Handler mHandle;
	private ListView listView;
	private SharedFileAdapter adapter;

	private View emptyListView;
	private ActionBarCallback abCallback;

	/**
	 * Set on each long-press and read later by onAction, the dialogs and the link and unshare
	 * threads, so a new selection changes which file those act on.
	 */
	private SharedFile selectedFile;
	private DownloadFileTask downloadThread;
	private File downloadedFile;
	/**
	 * Shared between onCancel, which sets it, and the download loop, which checks it after every
	 * read; the task constructor, onCancelled and onPostExecute set it back to false.
	 */
	private boolean cancelDownload = false;
	/**
	 * Replaced by a new instance for every fetch, because an AsyncTask can be executed only once.
	 */
	private GetSharedFilesTask getSharedFilesThread;

	@Override
	public void onAttach(SupportActivity activity) {
		super.onAttach(activity);

		// The host activity must implement ActionBarCallback, or this cast throws
		// ClassCastException.
		abCallback = (ActionBarCallback) activity;
		// An unexecuted placeholder, so isRunning() can be called before the first real fetch; its
		// status is PENDING and running is false, so it reports not running.
		getSharedFilesThread = new GetSharedFilesTask(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandle = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View v = inflater.inflate(R.layout.phone_filebrowser_files_list, null);
		// The shared list has no folder path, so the path bar is hidden; the drop-target area
		// below is hidden for the same view.
		v.findViewById(R.id.path_layout_id).setVisibility(View.GONE);

		listView = (ListView) v.findViewById(R.id.file_browser_fileslist_id);
		listView.setOnCreateContextMenuListener(this);
		// The scroll listener gets this fragment as its ListStateListener, which is how
		// onEndOfList is reached.
		listView.setOnScrollListener((new OnExtendedScrollListener(this)));

		emptyListView = v.findViewById(R.id.empty_list);

		listView.setAdapter(getAdapter());

		v.findViewById(R.id.drop_here_layout).setVisibility(View.GONE);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops session callbacks from reaching a destroyed fragment.
		PocketCloudSession.getInstance().unregisterCallback("sharedlist");
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		selectedFile = getAdapter().getItem(info.position);
		// Shows no menu items; a SharedDialog offers the actions, and the chosen one comes back
		// through onAction.
		showDialog(-3);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// isAttached comes from ParentFragment; without an activity, abCallback and the session
		// calls below could not be used.
		if (!isAttached) {
			LogWrapper
					.w("Ignoring onHiddenChanged() event because activity is detached.");
		} else {
			abCallback.prepareMenuItems(); // update the menu items

			if (hidden) {
				// While hidden, the fragment receives no session callbacks and its list is
				// emptied, so showing it again always starts from a fresh fetch.
				PocketCloudSession.getInstance().unregisterCallback(
						"sharedlist");
				clear();
			} else {
				// Registers before loadContent, so an onAuthenticated callback caused by
				// startSession reaches this fragment.
				PocketCloudSession.getInstance().registerCallback(
						"sharedlist", this);
				loadContent(true);
			}
		}
	}

	/**
	 * Requests the shared files, or starts a session if the user is not
	 * authorized yet.
	 */
	public synchronized void loadContent(boolean refresh) {
		if (PocketCloudSession.getInstance().isAuthorized()) {
			LogWrapper.i("The user is authenticated, requesting shared files.");
			abCallback.setProgressIndicatorEnabled(true);
			// Only one fetch may be in flight at a time. A task counts as running from execution
			// until its results have been posted.
			if (getSharedFilesThread.isRunning()) {
				LogWrapper.w("Dropped request for shared files.");
			} else {
				// With refresh true, onPreExecute clears the adapter before doInBackground reads
				// its count, so the fetch starts at offset 0. With refresh false and 40 rows, it
				// asks for files from offset 40 and appends them.
				getSharedFilesThread = new GetSharedFilesTask(refresh);
				getSharedFilesThread.run();
			}
		} else {
			// Resets the retry counter that the 403 handling in onHTTPError consults, then starts
			// a session; onAuthenticated performs the fetch.
			AuthTracker.clearAttempts();
			LogWrapper.w("The user is not authenticated yet.");
			clear();
			PocketCloudSession.getInstance().startSession();
		}
	}

	@Override
	public void onException() {
		LogWrapper.e("Got an exception callback! What was the operation?");
		showDialog(3);
	}

	@Override
	public void onAuthenticated() {
		AuthTracker.clearAttempts();

		// authenticated, go get them files man!
		LogWrapper.i("The user is authenticated, getting shared files list!");
		// Always starts a refreshing fetch, without the isRunning check that loadContent makes.
		getSharedFilesThread = new GetSharedFilesTask(true);
		getSharedFilesThread.run();
	}

	@Override
	public void onAction(int resource) {
		switch (resource) {
		case R.string.download:
			// A cloud copy that is not ready yet cannot be fetched, so dialog 11 is shown instead;
			// the same dialog appears in onReceiveLink for a cloud upload in progress.
			if (!selectedFile.isReady() && selectedFile.isCloudCopy()) {
				showDialog(11);
			} else {
				if (selectedFile.isCloudCopy())
					LogWrapper.i("Downloading file from cloudbin.");
				else
					LogWrapper.i("Downloading file directly from companion.");
				showDialog(0);
				// The link is requested off the main thread; the result arrives through
				// onReceiveLink.
				getDirectLinkTask().start();
			}
			break;

		case R.string.email_link:
			String subject = getSafeActivity().getResources().getString(
					R.string.share_email_subject);
			String body = getSafeActivity().getResources().getString(
					R.string.share_cloud_link_body);
			String fileName = selectedFile.getFileName();
			String url = selectedFile.getUrl();
			EmailHelper.launchChooser(getSafeActivity(), subject, body,
					fileName, url);
			break;

		case R.string.copy_link:
			copyToClipboard();
			Toast.makeText(getSafeActivity(), R.string.copied_link,
					Toast.LENGTH_LONG).show();
			break;

		case R.string.stop_sharing:
			LogWrapper.i("Stop sharing.");
			// The row is removed right away, before the server call made by the thread has
			// finished.
			getAdapter().remove(selectedFile);
			final Thread unshareTask = getStopSharingTask();
			unshareTask.start();
			break;
		}
	}

	/**
	 * Removes any fragment tagged "dialog" first, so only one SharedDialog is on screen; the
	 * target fragment lets the dialog call back into this fragment.
	 */
	private void showDialog(final int dialog) {
		dismissDialog();
		SharedDialog d = new SharedDialog(dialog, this);
		d.setTargetFragment(this, 0);
		d.show(getFragmentManager(), "dialog");
	}

	private void showDialog(final int dialog, final int errCode) {
		dismissDialog();
		SharedDialog d = new SharedDialog(dialog, this, errCode);
		d.setTargetFragment(this, 0);
		d.show(getFragmentManager(), "dialog");
	}

	private void dismissDialog() {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager()
				.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		// Commits even when no previous dialog was found; the transaction is then empty.
		ft.commit();
	}

	private Thread getStopSharingTask() {
		// selectedFile is read when the thread runs, not when the thread is created.
		final Thread t = new Thread("SharingTaskStopper") {

			@Override
			public void run() {
				PocketCloudSession.getInstance().stopSharingFile(selectedFile);
			}
		};
		return t;
	}

	private Thread getDirectLinkTask() {
		Thread t = new Thread("DirectLinkTaskGetter") {

			@Override
			public void run() {
				PocketCloudSession.getInstance()
						.getDirectLink(selectedFile);
			}
		};

		return t;
	}

	/**
	 * Copies the selected files URL to the system clipboard.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(11)
	private void copyToClipboard() {
		String text = selectedFile.getUrl();
		// Before API 11 only the text clipboard exists; from API 11 on, the link is stored as a
		// URI clip labelled "URI".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSafeActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSafeActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newUri(
					getSafeActivity().getContentResolver(), "URI",
					Uri.parse(text));
			clipboard.setPrimaryClip(clip);
		}
	}

	/*** SharedFile Observer methods ***/

	/**
	 * When we have a d/l link, this method proceeds to download the file.
	 */
	@Override
	public void onReceiveLink(final boolean cloud, final int fileState,
			final String url, final String uploadUrl, final Integer txId) {
		// Posted to the main-thread handler because dialogs and AsyncTask.execute must run there,
		// whatever thread delivers the link.
		mHandle.post(new Runnable() {
			@Override
			public void run() {
				try {
					switch (fileState) {
					// State 0 means ready and starts the download; state 1 shows dialog 11 for a
					// cloud copy and otherwise only logs; any other state is logged as an error.
					case 0:
						LogWrapper.i("File is ready for download at " + url);
						dismissDialog();
						downloadThread = new DownloadFileTask(url,
								selectedFile);
						downloadThread.run();
						// Runs before the task finishes, because execute returns at once;
						// onPostExecute sets the field on success, so getDownloadedFile returns
						// null while a download is pending.
						downloadedFile = null; // reset
						break;

					case 1:
						LogWrapper.i("File is uploading.");
						if (cloud) {
							showDialog(11);
						} else {
							LogWrapper
									.i("Waiting for XMPP response.");
						}
						break;

					default:
						LogWrapper.e("Bad link response with file state ("
								+ fileState + ") and url " + url);
					}
				} catch (Exception e) {
					LogWrapper.e("Activity was not attached.", e);
				}

			}
		});
	}

	/**
	 * On any HTTP error, this is called, taking the appropriate action.
	 */
	@Override
	public void onHTTPError(final int code) {
		// Runs on the caller's thread, not through mHandle; any exception, such as one from
		// showing a dialog while detached, is caught and logged.
		try {
			switch (code) {
			case -1: // the client has lost all connectivity
				showDialog(3);
				break;

			case 400:
				LogWrapper.e("Bad input parameter!");
				break;

			case 401: // log in with new credentials
				LogWrapper
						.w("Bad token, attempting to re-authorize.");
				// Starts a new session and tells the user; onAuthenticated fetches again once the
				// session succeeds.
				PocketCloudSession.getInstance().startSession();
				showDialog(4);
				break;

			case 403: // log-in failed
				// Re-authorizes while AuthTracker allows more attempts; after that, shows the same
				// dialog as the 401 case.
				if (AuthTracker.canTryAgain()) {
					AuthTracker.reauth();
				} else {
					LogWrapper
							.w("Giving up on authentication, show the user is not registered?");
					showDialog(4);
				}
				break;

			case 404:
				LogWrapper.e("File or folder not found.");
				showDialog(5);
				break;

			case 405:
				LogWrapper.e("The request method is not support.");
				break;

			case 500:
				LogWrapper.e("No google server response.");
				showDialog(6);
				break;

			case 503:
				LogWrapper.e("File size limit exceeded.");
				showDialog(7);
				break;

			case 507: // insufficient storage
				showDialog(8);
				break;

			case 570:
				LogWrapper.e("Unknown companion.");
				showDialog(9);
				break;

			default:
				LogWrapper.e("Unhandled HTTP error code: " + code);
				// For any unlisted code the number itself is passed to the dialog, for example
				// dialog 10 with 502.
				showDialog(10, code);
				break;
			}
		} catch (Exception e) {
			LogWrapper.e("Activity as not attached in http error", e);
		}

	}

	/**
	 * A cancel click event has been detected from the user, this will stop the
	 * current download thread.
	 */
	@Override
	public void onCancel() {
		LogWrapper.i("The download was canceled.");
		// The flag is set before cancel(true), so the read loop stops at its next check even when
		// the interrupt does not end a blocking read. AsyncTask then calls onCancelled instead of
		// onPostExecute.
		cancelDownload = true;
		if (downloadThread != null)
			downloadThread.cancel(true);
		Toast.makeText(getSafeActivity(), R.string.download_canceled,
				Toast.LENGTH_LONG).show();
		dismissDialog();
	}

	@Override
	public File getDownloadedFile() {
		return downloadedFile;
	}

	@Override
	public SharedFile getSelectedFile() {
		return selectedFile;
	}

	/*** END Shared File Observer Methods ***/

	@Override
	public void onTransactionComplete(String filename) {
	}

	@Override
	public ListView getListView() {
		return listView;
	}

	@Override
	public SharedFileAdapter getAdapter() {
		// Created lazily, so onCreateView and onCreateContextMenu share one instance; the first
		// call needs an attached activity.
		if (adapter == null) {
			adapter = new SharedFileAdapter(getSafeActivity(),
					R.layout.row_shared);
		}
		return adapter;
	}

	/**
	 * Clears the shared file list.
	 */
	public void clear() {
		// Posted so that clear can be called from any thread, such as a session callback, while
		// the adapter is changed only on the main thread.
		mHandle.post(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				getAdapter().clear();
			}
		});
	}

	@Override
	public void onEndOfList() {
		// Reaching the end of the list loads the next page without clearing it.
		if (getSharedFilesThread.isRunning()) {
			LogWrapper.w("(dropped event) Request shared files is still running!");
		} else {
			loadContent(false);
		}
	}

	/**
	 * A one-shot task that fetches one page of shared files, starting at the adapter's current row
	 * count, and appends it on the main thread.
	 */
	private class GetSharedFilesTask extends AsyncTask<Void, Void, Void> {
		private boolean halt = false;
		private boolean running = false;
		private boolean refresh;
		private List<SharedFile> files;

		public GetSharedFilesTask(boolean refresh) {
			this.refresh = refresh;
			files = new ArrayList<SharedFile>();
		}

		@SuppressWarnings("unchecked")
		@SuppressLint("NewApi")
		public AsyncTask<Void, Void, Void> run() {
			AsyncTask task = null;

			// From API 11 on, the serial executor is named explicitly, so fetches run one after
			// another.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				task = this.execute((Void[]) null);
			} else {
				task = this.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
						(Void[]) null);
			}

			return task;
		}

		public boolean isRunning() {
			// running covers only the time spent inside doInBackground, while status RUNNING lasts
			// from execute until onPostExecute has returned.
			boolean active = running || getStatus() == AsyncTask.Status.RUNNING;
			LogWrapper.v("Get shared files operation is running? "
					+ active);
			return active;
		}

		@Override
		public void onPreExecute() {
			// An empty list shows the spinner in the empty view. Otherwise the action-bar
			// indicator is turned on only when the row count is a multiple of 20: 40 rows turn it
			// on, 37 do not.
			if (getAdapter().isEmpty()) {
				// set the Loading icon
				emptyListView.findViewById(R.id.loading_spinner)
						.setVisibility(View.VISIBLE);
			} else {
				// update that status icon
				if (getAdapter().getCount() % 20 == 0) {
					abCallback.setProgressIndicatorEnabled(true);
				}
			}

			// The clear happens here, on the main thread before doInBackground, so the offset read
			// there is 0.
			if (refresh) {
				LogWrapper.i("Cleared shraed file list.");
				getAdapter().clear();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			running = true;
			int fileCount = getAdapter().getCount();
			files = PocketCloudSession.getInstance()
					.getSharedFiles(fileCount);
			running = false;
			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			// A cancelled task drops its results and leaves the list and the indicators as they
			// are.
			if (halt || isCancelled()) {
				LogWrapper.w("Request for shared files was canceled.");
			} else {
				abCallback.setProgressIndicatorEnabled(false);

				emptyListView.findViewById(R.id.loading_spinner).setVisibility(
						View.GONE);

				getAdapter().addAll(files);
			}
		}
	}

	/**
	 * Streams the direct link into the download folder in 1 KB reads, reports progress to a
	 * FileProgressDialog, and reports the outcome through dialogs and toasts.
	 */
	private class DownloadFileTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * The gap in milliseconds between progress updates is 357 before API 11; run lowers it to
		 * 150 from API 11 on.
		 */
		private int UPDATE_FREQUENCE = 357; // ms between updates
		private String url;
		private File file;
		private final double size;
		private FileProgressDialog dialog;
		private boolean failed = false;

		public DownloadFileTask(String url, SharedFile sharedFile) {
			super();

			this.url = url;
			cancelDownload = false;

			String downloadPath = IOUtils.getDownloadHome().getAbsolutePath();
			String sep = IOUtils.detectFileSeperatorType(downloadPath);
			downloadPath += sep;

			// Only the last name component is kept: "docs/report.pdf" becomes the download folder,
			// the separator and "report.pdf". An existing file of that name is overwritten,
			// because the output stream at 622 does not append.
			String name = new File(sharedFile.getFileName()).getName();
			file = new File(downloadPath + name);
			size = sharedFile.getFileSize();

			// The fragment is the dialog's observer, so a cancel click in the progress dialog
			// reaches onCancel.
			dialog = new FileProgressDialog.Builder(getSafeActivity()).filename(
					selectedFile.getFileName()).filesize(
					selectedFile.getFileSize()).type(
					FileProgressDialog.Operation.DOWNLOAD).observer(
					SharedFilesList.this).build();
		}

		@SuppressWarnings("unchecked")
		@SuppressLint("NewApi")
		public AsyncTask<Void, Integer, Void> run() {
			AsyncTask task;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// The parameters are ignored by doInBackground, so the three nulls have no effect.
				task = this
						.execute(new Void[] { null, null, null });
			} else {
				UPDATE_FREQUENCE = 150; // update faster
				task = this.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
						(Void[]) null);
			}
			return task;

		}

		@Override
		protected void onPreExecute() {
			dialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			LogWrapper.i("Setting download progress to " + values[0]);
			dialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected Void doInBackground(Void... params) {
			BufferedInputStream in = null;
			FileOutputStream fout = null;
			try {
				LogWrapper.i("Attempting to save file to: "
						+ file.getAbsolutePath());
				in = new BufferedInputStream(new URL(url)
						.openStream());
				fout = new FileOutputStream(file, false);

				final byte data[] = new byte[1024];
				int count;
				long written = 0;
				long lastRun = SystemClock.elapsedRealtime();
				// Stops at end of stream or once cancelDownload is set; the flag is checked only
				// after each read returns.
				while ((count = in.read(data, 0, 1024)) != -1
						&& !cancelDownload) {
					fout.write(data, 0, count);
					written += count;
					long delta = SystemClock.elapsedRealtime()
							- lastRun;
					if (delta > UPDATE_FREQUENCE) {
						// update the progress
						final double percent = ((double) written / size) * 100.0;
						publishProgress((int) percent);
						lastRun = SystemClock.elapsedRealtime();
					}
				}

				in.close();
				fout.close();
				// Sent after the loop ends, including when a cancel stopped it early.
				publishProgress(100);

			} catch (MalformedURLException e) {
				failed = true;
				LogWrapper.e("Malformed url: " + url, e);
			} catch (IOException e) {
				failed = true;
				LogWrapper.e("Failed to open connection to " + url, e);
			} catch (IndexOutOfBoundsException e) {
				failed = true;
				LogWrapper.e("Misaligned value?", e);
			} finally {
				// Closes the streams on the exception paths as well; on success they were already
				// closed above.
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(fout);
			}
			return null;
		}

		/*
		 * Resets the cancel flag once the task has been cancelled.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Resets the flag so that the next download is not stopped at once.
			cancelDownload = false;
			LogWrapper.w("Download task canceled.");
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The dialog is always dismissed. Cancellation is checked before failure, so a
			// cancelled download shows no error. On success, the file becomes available through
			// getDownloadedFile before dialog -2 is shown.
			dialog.dismiss();

			if (cancelDownload) {
				cancelDownload = false;
				LogWrapper.i("The user canceled the download.");
			} else if (failed) {
				LogWrapper.e("The file download failed.");
				showDialog(3);
			} else {
				downloadedFile = file;
				LogWrapper.i("The file download is completed.");
				Toast.makeText(getSafeActivity(), R.string.download_complete,
						Toast.LENGTH_LONG).show();
				showDialog(-2);
			}
		}
	}
}
