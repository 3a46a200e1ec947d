/*
 * Process-wide singleton that drives file transfers over the virtual channel. Request methods send
 * file-info, chunk, upload-init, printer and print messages through VirtualChannelHandler, and the
 * handleReturned methods react to replies. Each handler acts only on the file QueueManager has
 * selected and checks the reply's transaction or sequence id against it. It then locks that file
 * and either moves the transfer on by one chunk or finishes it, updating the registered
 * BrowserInterface and advancing the queue. initialize must run before getInstance, and the
 * UI-operation lock is taken before the file lock wherever both are held.
 */
package com.welletro.pocketcloudfree.fileoperations;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.asynctask.InitVirtualWyseChannel;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.filebrowser.phone.FileBrowserListActivity;
import com.welletro.pocketcloudfree.fileoperations.queues.QueueManager;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JsonFileInfo;
import com.welletro.pocketcloudfree.pendingops.PendingOp;
import com.welletro.pocketcloudfree.utils.DeviceUtils;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelHandler;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelWrapper;

import java.io.File;
import java.util.Hashtable;

public class FileSystem {

	/**
	 * Set by initialize to the app's private files directory, and null until then.
	 */
	public static File APP_DATA_FOLDER = null;
	/**
	 * External storage root when an SD card is present, otherwise the private files directory;
	 * only initialize sets it.
	 */
	public static File APP_ROOT_FOLDER;
	/**
	 * Not final, unlike the request sizes below; 32 * 1024 = 32768 bytes.
	 */
	public static int UPLOAD_CHUNK_SIZE = 32 * 1024; // 32kb
	public static final int LOW_DEFAULT_REQUEST_CHUNK_SIZE = 25600; // 25KB
	public static final int DEFAULT_REQUEST_CHUNK_SIZE = 50 * 1024; // 50KB
	/**
	 * The leading slash is needed because initialize appends this to the storage root by string
	 * concatenation.
	 */
	public static final String POCKETCLOUD_DOWNLOAD_FOLDER = "/.PocketCloud";

	/**
	 * Created only by initialize, so getInstance returns null before that call.
	 */
	private static FileSystem INSTANCE;
	private BrowserInterface browserInterface;
	/**
	 * Held by requestFileData so that each send and its sequence-number increment happen together
	 * for concurrent calls to that method.
	 */
	private Object reqFileInfoLock;
	private Object uiOperationLock;
	/**
	 * A single deferred operation that runPendingOp replays. It is cleared only after it runs
	 * directly.
	 */
	private PendingOp pendingOp;
	private Hashtable<String, Pair<Handler, Runnable>> postFileDownladActionMap;

	public void setPendingOpeartion(PendingOp pendings) {
		pendingOp = pendings;
	}

	/**
	 * Replays the stored pending operation if there is one. If its URI needs a Wyse virtual
	 * channel, channel setup is started instead and pendingOp is kept for a later call. With
	 * nothing pending, the queue's selected file is reset to WAITING and started again.
	 */
	public final void runPendingOp() {
		synchronized (FileSystem.getInstance().getUiOperationLock()) {
			LogWrapper.v("FileSystem.runPendingOp: in");
			if (pendingOp != null) {
				if (VirtualChannelWrapper.getInstance()
						.shouldCreateWyseVirtualChannel(pendingOp.getUri())) {
					new InitVirtualWyseChannel(pendingOp.getUri(),
							browserInterface, pendingOp.getFileShareKey());
				} else {
					pendingOp.handlePendingOp();
					pendingOp = null;
				}
			} else {
				ActiveFile f = QueueManager.getInstance().getSelectedFile();
				if (f != null) {
					LogWrapper.i("obtained active file from queuemanager with fileState "
							+ f.getFileState().name());
					// Whatever state was logged above, the file is put back to WAITING before
					// startOperation.
					f.setFileState(ActiveFile.FileState.WAITING);
					f.startOperation(browserInterface);
				}
			}
		}

	}

	/**
	 * Joins localSpace with only the last name of filePath, so remote folder structure is dropped.
	 * For example, /sdcard and C:\a\b.txt give /sdcard/b.txt, and the same name from two remote
	 * folders maps to one local file.
	 */
	public String localPathConverter(String localSpace, String filePath) {
		String filename = new File(filePath).getName();
		// Presence of \ means the file has a Windows based path. We
		// have to get the actual file name from these paths too.
		if (filename.contains("\\")) {
			// The regex matches one literal backslash. Trailing empty parts are dropped by split,
			// so C:\dir\ yields dir.
			String[] parts = filename.split("\\\\");
			filename = parts[parts.length - 1];
		}
		File fullpath = new File(localSpace, filename);
		return fullpath.getAbsolutePath();
	}

	/**
	 * Uses the same last-name extraction as localPathConverter without joining a folder. For
	 * example, share\reports\q1.pdf yields q1.pdf.
	 */
	public String getFileName(String filePath) {
		String filename = new File(filePath).getName();
		// Presence of \ means the file has a Windows based path. We
		// have to get the actual file name from these paths too.
		if (filename.contains("\\")) {
			String[] parts = filename.split("\\\\");
			filename = parts[parts.length - 1];
		}
		return filename;
	}

	/**
	 * Runs only when the selected file's upload transaction id equals transId. The checks happen
	 * before taking the file's lock, and unlike the download handlers it does not take the UI
	 * lock.
	 */
	public void handleReturnedUploadFinishedConfirmation(int transId, int error) {

        ActiveFile fileInDownload =
                QueueManager.getInstance().getSelectedFile();

        if (fileInDownload != null) {
            if (fileInDownload.getUploadTransactionId() == transId) {
                synchronized (fileInDownload.getLock()) {
                    LogWrapper.v("FileSystem.handleReturnedUploadFinishedConfirmation: in");
					// Paused, canceled and failed uploads ignore the confirmation, so a late reply
					// cannot mark them complete. Every other state is treated as success.
					switch (fileInDownload.getFileState()) {
					case PAUSED:
						LogWrapper.v("Ignoring upload finish confirmation for paused state.");
						break;
					case CANCELED:
						LogWrapper.v("Ignoring upload finish confirmation for canceled state.");
						break;
					case FAILED:
						LogWrapper.v("Ignoring upload finish confirmation for failed state.");
						break;
					default:
						fileInDownload.setFileState(ActiveFile.FileState.COMPLETED);
						if (browserInterface != null)
							browserInterface.showToast(fileInDownload.getFileName()
								+ " "
								+ browserInterface
										.getActivity()
										.getResources()
										.getString(
												R.string.completed_transfer));
						QueueManager.getInstance().handleFinish();
						// Posting to the browser handler runs the file's follow-up action on that
						// handler's thread, not inside this lock.
						if (browserInterface != null && fileInDownload.getPostRunnable() != null) {
							browserInterface.getBrowserHandler().post(
									fileInDownload.getPostRunnable());
						}

                        if (browserInterface != null) {
							browserInterface.updateStatusUI(true);
						}

						IOUtils.continueOperation(browserInterface);

					}
				}
			}
		}
	}

    /**
     * Upload acknowledgement for one chunk. It records the chunk as finished and counts it,
     * refreshes the status with false, and sends the next chunk unless the upload is canceled,
     * failed or paused. A next-chunk value of -1 means nothing is sent.
     */
    public void handleReturnedChunkConfirmation(int transId, int error,
            int chunk) {

        ActiveFile fileInDownload =
                QueueManager.getInstance().getSelectedFile();

        if (fileInDownload != null) {
            if (fileInDownload.getUploadTransactionId() == transId) {
                synchronized (fileInDownload.getLock()) {
                    // Bookkeeping comes before the state check, so acknowledgements that arrive
                    // after a pause or cancel are still recorded.
                    fileInDownload.setChunkFinished(chunk);
                    fileInDownload.incrementChunkRecieved();

                    if (browserInterface != null) {
						browserInterface.updateStatusUI(false);
					}

                    if (fileInDownload.getFileState() != ActiveFile.FileState.CANCELED
                            && fileInDownload.getFileState() != ActiveFile.FileState.FAILED
                            && fileInDownload.getFileState() != ActiveFile.FileState.PAUSED) {
                        int chk = fileInDownload.getNextChunk();

                        if (chk != -1) {
							fileInDownload.sendChunk(chk);
						}
					}
				}
			}
		}
	}

    /**
     * Reply to the upload-init request. Once the transaction matches, it sends one chunk, and each
     * chunk confirmation then sends the next, so the upload advances one chunk per confirmation.
     */
    public void handleReturnedUploadInit(int transId, int error) {

        ActiveFile fileInDownload =
                QueueManager.getInstance().getSelectedFile();

        if (fileInDownload != null) {
            if (fileInDownload.getUploadTransactionId() == transId) {
                synchronized (fileInDownload.getLock()) {
                    LogWrapper.v("FileSystem.handleReturnedUploadInit: in");
                    if (fileInDownload.getFileState() == ActiveFile.FileState.CANCELED
                            || fileInDownload.getFileState() == ActiveFile.FileState.FAILED) {
						return;
					}

                    if (browserInterface != null) {
						browserInterface.updateStatusUI(true);
					}

					// Tries getNextChunk up to 20 times and sends the first result that is not -1.
					// If all 20 return -1, nothing is sent.
					for (int i = 0; i < 20; i++) {
						int chunk = fileInDownload.getNextChunk();
						if (chunk != -1) {
							fileInDownload.sendChunk(chunk);
							break;
						}
					}
				}
			}
		}
	}

    /**
     * The shared sequence number is bumped only if the send did not throw. Any exception is logged
     * and not rethrown.
     */
    public void requestFileUploadInit(String filename, String destination,
            int transId, long size, int totalChunk, int chunkSize, String md5Hash) {
        LogWrapper.v("FileSystem.requestFileUploadInit: in");
		try {
			VirtualChannelHandler.vcSendFileUploadInit(filename, destination,
					transId, size, totalChunk, chunkSize, md5Hash, VirtualChannelHandler.OVER_AETHER);
			VirtualChannelWrapper.incrementSeqNo();
		} catch (Exception e) {
			LogWrapper.e("Parse error:" + e.getMessage());

		}
	}

	/**
	 * Requests the file's metadata as JSON for the given chunk size, under reqFileInfoLock, and
	 * bumps the sequence number after a successful send.
	 */
	public void requestFileData(String path, int chunkSize, Runnable callback) {
		synchronized (reqFileInfoLock) {
            LogWrapper.v("FileSystem.requestFileData: in");
			try {
                LogWrapper.v("Requesting file meta data for " + path);
                VirtualChannelHandler.vcRequestRawFileInfoInJson(path,
						chunkSize, VirtualChannelHandler.OVER_AETHER);
				VirtualChannelWrapper.incrementSeqNo();
			} catch (Exception e) {
				LogWrapper.e("Parse error:" + e.getMessage());
			}
		}
	}


	/**
	 * The UI target for toasts, dialogs and status updates. Each of those steps is skipped while
	 * it is null.
	 */
	public void setBrowserInterface(BrowserInterface handler) {
		this.browserInterface = handler;
	}

	public void requestPrinters(BrowserInterface handler) {
		VirtualChannelHandler.vcRequestPrinters(VirtualChannelHandler.OVER_AETHER);
	}

	public void receivePrinters(String jsonDevices) {
		if (browserInterface != null) {
		}
	}

	/**
	 * Sends the print command for the file to the named printer. No reply is handled here.
	 */
	public void printFile(String printerName, String filename) {
		VirtualChannelHandler.vcPrintFile(printerName, filename, VirtualChannelHandler.OVER_AETHER);
	}

	/*
	 * Registers this file system with the native layer.
	 */
	public native int registerFileSystem();

	/**
	 * Must run before getInstance. It records the private files folder, picks the storage root
	 * (external storage if an SD card is available), ensures the .PocketCloud folder exists there,
	 * then creates the singleton.
	 */
	public static void initialize(Context context) {
		LogWrapper.v("FileSystem.initialize: in");
		APP_DATA_FOLDER = context.getFilesDir();
		File f;
		if (DeviceUtils.isSDCardAvailable()) {
			APP_ROOT_FOLDER = Environment.getExternalStorageDirectory();
			f = new File(
					Environment.getExternalStorageDirectory().getAbsolutePath()
							+ POCKETCLOUD_DOWNLOAD_FOLDER);
		} else {
			APP_ROOT_FOLDER = context.getFilesDir();
			f = new File(APP_DATA_FOLDER.getAbsolutePath()
					+ POCKETCLOUD_DOWNLOAD_FOLDER);
		}
		// A plain file holding the folder's name is deleted so that mkdir can create the
		// directory. If the directory already exists, mkdir simply returns false.
		if (f.exists() && !f.isDirectory()) {
			f.delete();
			f.mkdir();
		} else {
			f.mkdir();
		}
		// Each call replaces the singleton with a new instance that registers with native code
		// again and starts with no pending operation and no browser interface.
		INSTANCE = new FileSystem();
	}

    /**
     * Requests one chunk, numbered counkCount, of transaction TransId. handleReturnedFileChunk
     * requests each following chunk itself.
     */
    public void requestDownloadChunk(int TransId, int counkCount) {

        VirtualChannelHandler.vcRequestRawFileChunkInJson(TransId, counkCount,
				VirtualChannelHandler.OVER_AETHER);

    }

	/**
	 * Logs a warning and still returns null when initialize has not run. It never creates the
	 * instance itself.
	 */
	public static synchronized FileSystem getInstance() {
		if (INSTANCE == null) {
			LogWrapper.w("FileSystem was not initialized.");
		}
		return INSTANCE;
	}

	/**
	 * Private, so initialize is the only place an instance is made. The constructor also registers
	 * this object with the native layer.
	 */
	private FileSystem() {
		LogWrapper.v("FileSystem.FileSystem: in");
		registerFileSystem();
		reqFileInfoLock = new Object();
		uiOperationLock = new Object();
		pendingOp = null;
		postFileDownladActionMap = new Hashtable<String, Pair<Handler, Runnable>>();
	}

    public Object getUiOperationLock() {
        return uiOperationLock;
    }

    public void setUiOperationLock(Object uiOperationLock) {
        this.uiOperationLock = uiOperationLock;
    }

    /**
     * Handles one downloaded chunk for the selected file. It checks the transaction id, the state
     * and whether the chunk was requested, then adds the bytes. It either asks for the next chunk
     * while still DOWNLOADING or runs the end-of-transfer steps.
     */
    public final void handleReturnedFileChunk(int TransId, int chunkSeq,
            int length, final byte[] data) {

        synchronized (FileSystem.getInstance().getUiOperationLock()) {

            ActiveFile fileInDownload =
                    QueueManager.getInstance().getSelectedFile();

            if (fileInDownload != null && fileInDownload.getJfi() != null) {
                synchronized (fileInDownload.getLock()) {

                    if (fileInDownload.getJfi() != null
                            && fileInDownload.getJfi().getTransId() != TransId) {
                        LogWrapper
                                .e("Mismatch in transaction id for chunk data"
                                        + fileInDownload.getFileName());
                        return;
                    }

                    if (fileInDownload.getFileState() == ActiveFile.FileState.CANCELED
                            || fileInDownload.getFileState() == ActiveFile.FileState.FAILED) {
                        LogWrapper
                                .e("Downloading file operation failed or was canceled by user. ("
                                        + fileInDownload.getFileName() + ")");
                        return;
                    }

                    if (fileInDownload.getFileState() == ActiveFile.FileState.PAUSED) {
                        return;
                    }

                    // isChunkRequested is checked here, so chunks this side never asked for are
                    // dropped before their bytes are counted.
                    if (fileInDownload.getJfi() == null
                            || fileInDownload.getJfi().getTransId() != TransId
                            || !fileInDownload.isChunkRequested(chunkSeq)) {
                        return;
                    }

                    // Progress grows by data.length. For example, a 51200-byte chunk after 102400
                    // bytes gives 153600.
                    fileInDownload
                            .setTotalTransferedData(data.length
                                    + fileInDownload.getTotalTransferedData());

                    fileInDownload.addData(data, chunkSeq);

                    // The state is read after addData and getNextChunk, so whatever state those
                    // calls leave decides between asking for more and finishing.
                    int nextChunk = fileInDownload.getNextChunk();

                    if (browserInterface != null) {
						browserInterface.updateStatusUI(false);
					}

                    if (fileInDownload.getFileState() == ActiveFile.FileState.DOWNLOADING) {
                        if (nextChunk != -1) {
                            VirtualChannelHandler
                                    .vcRequestRawFileChunkInJson(
                                            fileInDownload.getJfi().getTransId(),
                                            nextChunk,
                                            VirtualChannelHandler.OVER_AETHER);
                            // Marked as requested so that its reply passes the isChunkRequested
                            // check above.
                            fileInDownload.setChunkRequested(nextChunk);
						}
					} else {
						// Any state other than DOWNLOADING ends the transfer here. FAILED shows
						// the failure dialog, COMPLETED shows a toast and refreshes the list, and
						// then the queue advances.
						if (browserInterface != null && fileInDownload.getFileState() == ActiveFile.FileState.FAILED)
							browserInterface.showFileFailedDialog();
						else if (browserInterface != null && fileInDownload.getFileState() == ActiveFile.FileState.COMPLETED) {

							// show a toast
							browserInterface.showToast(fileInDownload
                                    .getFileName()
									+ " "
									+ browserInterface
                                            .getActivity()
                                            .getResources()
											.getString(
													R.string.completed_transfer));
							/*
							 * Refreshing the file browser view after a file has
							 * been downloaded.
							 */
                            final Handler refreshHandler =
                                    ((FileBrowserListActivity) browserInterface)
                                            .getHandler();
							// The refresh is posted to the activity's handler so it runs on that
							// handler's thread. The cast above requires browserInterface to be a
							// FileBrowserListActivity.
							refreshHandler.post(new Runnable() {
								@Override
								public void run() {
									((FileBrowserListActivity) browserInterface)
											.refresh(null,
													null);
                                }
                            });
						}

						QueueManager.getInstance().handleFinish();

						if (browserInterface != null) {
							browserInterface.hideDownloadForFileDialog();
							browserInterface.updateStatusUI(true);
						}

						// In pick-and-return mode, the saved local file is handed back as a file
						// Uri instead of calling continueOperation.
						if (browserInterface != null && browserInterface.isPickAndReturn()) {
                            Uri uri =
                                    Uri.fromFile(new File(fileInDownload
                                                    .getFixedNameForIO()));
							browserInterface.handlePickAndReturnFinished(uri);
						} else {
							IOUtils.continueOperation(browserInterface);
						}
					}
				}
			}
		}

	}

    /**
     * Handles a file-info reply. It is ignored unless seqno matches the selected file's info
     * sequence number and the file is not paused, canceled or failed.
     */
    public final void handleReturnedFileInfo(final int seqno,
            final String fileInfoJson) {

        synchronized (FileSystem.getInstance().getUiOperationLock()) {
            LogWrapper.v("FileSystem.handleReturnedFileInfo: in");
            ActiveFile file = QueueManager.getInstance().getSelectedFile();

            if (file != null) {
                synchronized (file.getLock()) {
                    if (file.getFileInfoSeqNo() != seqno) {
                        LogWrapper.e("The file info sequence number desn't match!");
                        return;
                    }
                    if (file.getFileState() == ActiveFile.FileState.PAUSED) {
						return;
					}

                    if (file.getFileState() == ActiveFile.FileState.CANCELED
                            || file.getFileState() == ActiveFile.FileState.FAILED
                            || file.getFileInfoSeqNo() != seqno)
						return;

                    // The JSON is parsed only after those checks, so a stale or unwanted reply
                    // never overwrites the file's info.
                    JsonFileInfo jfi = new JsonFileInfo(fileInfoJson);
                    file.setJfi(jfi);
                    if (browserInterface != null) {
						browserInterface.updateStatusUI(true);
					}
                    // Only a file still in REQUESTING_INFO is started, so info arriving in any
                    // other state updates the details without calling startOperation.
                    if (file.getFileState() == ActiveFile.FileState.REQUESTING_INFO) {
						file.startOperation(browserInterface);
					}
				}
			}
		}
	}
}
