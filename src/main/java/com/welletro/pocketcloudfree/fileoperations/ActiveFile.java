package com.welletro.pocketcloudfree.fileoperations;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.asynctask.InitVirtualWyseChannel;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.fileoperations.queues.QueueManager;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JsonFileInfo;
import com.welletro.pocketcloudfree.runnables.SerializableRunnable;
import com.welletro.pocketcloudfree.utils.DeviceUtils;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelHandler;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/**
 * The Class ActiveFile is a basic unit of file download and upload. It keeps
 * attributes of locally shown files and only actively downloaded files. It can
 * store all information about uploading file and only index of actively
 * downloaded file to send to the UI.
 */
public class ActiveFile implements Serializable, Comparable<ActiveFile> {
    /**
     * The Constant CUNCURRENT_REQUEST_COUNT is the number of requests in
     * parallel that can be made.
     */
    public static final int CUNCURRENT_REQUEST_COUNT = 20;

    /**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = 568034988008188194L;

    /** The downloadedbytes so far for calculating UI percentages. */
    private long downloadedbytesUI = 0;

    /**
     * The full path to save to IO, this path has any strange characters
     * stripped out, as well as a check for valid folder with the appended name.
     */
    private String fixedNameForIO = null;

    /** The upload transaction id. */
    private int uploadTransactionId;

    /** The uploaded bytes for ui update */
    private long uploadedbytesForUI = 0;

    /**
     * The sequence number of the last file info or upload init request.
     */
    public int fileInfoSeqNo;

    /** The path. */
    private String path;

    /** The mac address of this files. */
    public String hostID;

    /** The remote file path including path and file name. */
    private String remotefilepath;

    /** The handler used to post the pre and post runnables. */
    transient Handler handler;

    /** The pre runnable. */
    private SerializableRunnable pre;

    /** The post runnable. */
    private SerializableRunnable post;

    /** The state of file. */
    private FileState fileState;

    /** The partial data received from server. */
    private JsonFileInfo jfi;

    /** The chunk size. */
    private int chunkSize;

    /** The file name. */
    private String fileName;

    /** The priority of this active file. */
    private Priority mPriority;

    /** The upload md5 string. */
    private String upLoadMD5;

    /** The upload chunk size. */
    private int uploadChunkSize;

    /** The upload chunk count. */
    private int uploadChunkCount;

    /** The uuid that uniquely identifies this file. */
    private UUID id;

    /**
     * @return the reference to the object on which to lock while asking for
     *         chunks.
     */
    public Object getLock() {
        // Transient, so this is null after deserialization until fixNullPointersAfterSerialization
        // supplies a new object; clearSelf synchronizes on it.
        return cunCurDownloadLock;
    }

    /**
     * The Enum ChunkStatus.
     */
    public enum ChunkStatus {

        /** Not requested yet */
        NOT_REQUESTED,
        /** Requested already */
        REQUESTED,
        /** Received */
        RECIEVED,
        /** The sending, only for uploading */
        SENDING,
        /** The sent, only used in uploading file */
        SENT;
    }

    /** The array to keep the status of download chunks. */
    private ChunkStatus[] chunks;

    /**
     * Lock object guarding the chunk array while it is being cleared.
     */
    transient Object cunCurDownloadLock;

    /**
     * The state of the transferred file.
     */
    public enum FileState {
        /** Can not connect to server. */
        OFFLINE,
        /** Connecting to the view portal for virtual channel */
        CONNECTING,
        /** Requesting information */
        REQUESTING_INFO,
        /** The downloading. */
        DOWNLOADING,
        /** Uploading */
        UPLOADING,
        /** The completed. */
        COMPLETED,
        /** The paused. */
        PAUSED,
        /** The canceled. */
        CANCELED,
        /** The error. */
        FAILED,
        /** The queued *. */
        WAITING,
        /** For uploads, this is right before uploading to disk */
        CHUNKING;
    }

    /** The last error message of a failed write. */
    private String error;

    /** The icon index. used for UI. */
    private int iconIndex;

    /** The file modification date. used for UI */
    private Date date;

    /** The date that this file was queued */
    private Date queueDate;

    /** The file operation. */
    private Operation operation;

    /**
     * The Enum Operation.
     */
    public enum Operation {
        /** The download. */
        DOWNLOAD,
        /** The upload. */
        UPLOAD;
    }

    /** The time when the download started. */
    private Date startTime;

    /** The total transfered data in KB i.e. for UI. */
    private float totalTransferedData;

    /** The upload file size. */
    private long uploadfilesize;

    /** The upload onto device storage location. */
    private String uploadLocation;

    /** The action name for the operation to be performed after the download. */
    private int action_name;

    /** The key for the shareready link. */
    private String shareKey = null;

    /**
     * The Enum Priority.
     */
    public enum Priority {
        /** High priority. */
        HIGH,
        /** Low priority. */
        LOW;
    }

    /**
     * The parameterized constructor.
     * @param _fileName the file name
     * @param index the index
     * @param d the date
     * @param _path the path
     * @param filepath the filepath
     * @param handler post or pre handler
     * @param pr the pre runnable
     * @param po the post runnable
     * @param op the operation
     * @param uploadLocation the path of upload location
     * @param priority the priority
     * @param actionName the action name
     * @param macToUse the mac address to use
     */
    public ActiveFile(String _fileName, int index, Date d, String _path,
            String filepath, Handler handler, SerializableRunnable pr,
            SerializableRunnable po, Operation op, String uploadLocation,
            Priority priority, int actionName, String macToUse) {
        // compareTo orders by the queue date, so it is fixed at construction rather than when the
        // transfer starts.
        this.queueDate = new Date();
        this.mPriority = priority;
        this.hostID = macToUse;
        this.iconIndex = index;
        this.date = d;
        // Only the file-name part is URL-decoded and stripped; the folder part of _path is kept as
        // given. If decoding or stripping throws, the raw _path is used unchanged.
        String name_only = IOUtils.getFilePath(_path);
        String fileSep = IOUtils.detectFileSeperatorType(_path);
        String tempName = IOUtils.filename(_path);
        try {
            tempName = IOUtils.stripInvalidChars(URLDecoder.decode(tempName));
            fixedNameForIO = name_only + fileSep + tempName;
        } catch (Exception e) {
            fixedNameForIO = _path;
        }
        // A download never overwrites an existing local file: when one exists at the computed
        // path, IOUtils.createNewName supplies another path. Uploads keep the path, since it names
        // the file to read.
        if ((op == Operation.DOWNLOAD) && (new File(fixedNameForIO).exists())) {
            fixedNameForIO = IOUtils.createNewName(fixedNameForIO);
        }
        LogWrapper.v("The fixed name for IO is: " + fixedNameForIO);
        // The post runnable gets the path only after any renaming above, so it refers to the file
        // that is actually written.
        if (po != null) {
            po.updatePath(fixedNameForIO);
        }
        this.remotefilepath = filepath;
        this.handler = handler;
        this.pre = pr;
        this.post = po;
        // Default download chunk size. addData uses this same 51200 for write offsets, so chunk n
        // lands at 51200 * n.
        chunkSize = 51200;
        this.fileName = _fileName;
        this.uploadLocation = uploadLocation;
        this.fileState = FileState.WAITING;
        // These locks are transient and created here; a deserialized instance gets them back only
        // through fixNullPointersAfterSerialization.
        requestLock = new Object();
        receivedChunkCount = 0;
        sentChunkCount = 0;
        this.action_name = actionName;
        this.id = UUID.randomUUID();
        this.cunCurDownloadLock = new Object();
        this.operation = op;
        totalTransferedData = 0;
        createDownloadFolders();

        // The pre runnable is posted last, once every field is set, and only when both a handler
        // and a pre runnable exist.
        final SerializableRunnable preRunnable = getPre();
        final Handler pocketCloudHandler = getHandler();

        if ((pocketCloudHandler != null) && (preRunnable != null)) {
            getHandler().post(preRunnable);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // Identity is the random UUID alone, so two entries for the same remote path are never
        // equal. compareTo orders by queue date instead, so two files queued in the same
        // millisecond compare as 0 without being equal.
        return id.equals(((ActiveFile)o).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Each chunk status is appended as its ordinal plus a dot; NOT_REQUESTED, RECIEVED,
        // REQUESTED gives "0.2.1.".
        String chunkStatuses = "";
        if (chunks != null) {
            for (int i = 0; i < chunks.length; i++) {
                chunkStatuses = chunkStatuses + chunks[i].ordinal() + ".";
            }
        }
        return "Mac: " + hostID + " FileName: " + fileName + " Path: " + path + " Date: " +
                date + " Icon Index :" + iconIndex + " RemoteFilePath:" + remotefilepath +
                " key: " + shareKey + " fileState: " + fileState.name() + chunkStatuses;
    }

    /**
     * Gets the file name.
     * @return the file name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the file name.
     * @param fileName the new file name
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Sets the upload parameters for upload.
     */
    public void setUploadParams() {
        int chunkSize = FileSystem.UPLOAD_CHUNK_SIZE;
        File f = new File(fixedNameForIO);
        // Ceiling division: with a chunk size of 1000 and a 2500-byte file, num is 2 and the
        // remainder raises it to 3. An empty file gives 0 chunks, which getUploadPercentage
        // reports as 100.
        long num = f.length() / chunkSize;
        if ((f.length() % chunkSize) != 0) {
            num++;
        }
        uploadfilesize = f.length();
        // Each call takes the next number from a static counter starting at 1000, so calling this
        // again gives the file a new transaction id.
        uploadTransactionId = FILE_UPLOAD_REQUEST_COUNT++;
        uploadChunkCount = (int)num;
        uploadChunkSize = chunkSize;
        // A checksum failure is only logged, and upLoadMD5 keeps its previous value, which is null
        // on a fresh instance.
        try {
            upLoadMD5 = IOUtils.getMD5Checksum(fixedNameForIO).toString();
        } catch (Exception e) {
            LogWrapper.exception(e);
        }
    }

    /** To keep track of how many chunks are received. */
    private int receivedChunkCount, sentChunkCount;

    /** File specific lock for synchronization */
    transient Object requestLock;

    /** The last used number for sequencing the upload of files */
    public static int FILE_UPLOAD_REQUEST_COUNT = 1000;

    /**
     * Increment chunk recieved.
     */
    public void incrementChunkRecieved() {
        // Advances sentChunkCount, the numerator of getUploadPercentage; receivedChunkCount is not
        // touched.
        sentChunkCount++;
    }

    /**
     * Gets the size of the file to upload.
     * @return the up load file size
     */
    public long getUpLoadFileSize() {
        return uploadfilesize;
    }

    /**
     * Gets the progress.
     * @return the progress
     */
    public double getDownloadPercentage() {
        // No file info yet reads as 0%. A zero-byte remote file reads as 100% without dividing.
        // Otherwise 5 received of 20 chunks gives 25.0.
        if (jfi == null) {
            return 0.0;
        } else if (jfi.getSize() == 0) {
            return 100.0;
        }
        return (100.0 * (double)receivedChunkCount / (double)jfi
                .getNumberOfChunks());
    }

    /**
     * Gets the size depending on operation.
     * @return the so far transfered bytes
     */
    public long getSoFarUpload() {
        return uploadedbytesForUI;
    }

    /**
     * Gets the size depending on operation.
     * @return the so far transfered bytes
     */
    public long getSoFarDownload() {
        return downloadedbytesUI;
    }

    /**
     * Gets the upload percentage complete.
     * @return the progress
     */
    public double getUploadPercentage() {
        // Zero chunks counts as complete; this covers an empty file or setUploadParams not yet
        // called. Otherwise 3 sent of 12 gives 25.0.
        if (uploadChunkCount == 0) {
            return 100.0;
        }
        return (100.0 * (double)sentChunkCount / (double)uploadChunkCount);
    }

    /**
     * Gets the xml seq no number.
     * @return the xml no number
     */
    public int getFileInfoSeqNo() {
        return fileInfoSeqNo;
    }

    /**
     * Sets the xml seq no number.
     * @param xmlNo the new xml no
     */
    public void setFileInfoSeqNo(int xmlNo) {
        this.fileInfoSeqNo = xmlNo;
    }

    /**
     * The UI needs this.
     * @return the host id
     */
    public String getHostID() {
        return hostID;
    }

    /**
     * Gets the uri of this target.
     * @return the uri
     */
    public String getUri() {
        // Resolved from hostID through ConnectionManager on every call, not stored.
        return ConnectionManager.getInstance().findJID(hostID);
    }

    /**
     * This gets the file path to write to on the server file system.
     * @return the remotefilepath
     */
    public String getRemotefilepath() {
        return remotefilepath;
    }

    /**
     * This sets the remote file path that is used to write to the server file
     * system.
     * @param remotefilepath the remotefilepath to set
     */
    public void setRemotefilepath(String remotefilepath) {
        this.remotefilepath = remotefilepath;
    }

    /**
     * Gets the pre.
     * @return the pre
     */
    public SerializableRunnable getPre() {
        return pre;
    }

    /**
     * Sets the pre.
     * @param pre the new pre
     */
    public void setPre(SerializableRunnable pre) {
        this.pre = pre;
    }

    /**
     * Gets the post.
     * @return the post
     */
    public Runnable getPost() {
        return post;
    }

    /**
     * Sets the post.
     * @param post the new post
     */
    public void setPost(SerializableRunnable post) {
        this.post = post;
    }

    /**
     * Gets the file state.
     * @return the file state
     */
    public FileState getFileState() {
        return fileState;
    }

    /**
     * Sets the file state.
     * @param fileState the new file state
     */
    public void setFileState(FileState fileState) {
        this.fileState = fileState;
    }

    /**
     * Gets the id.
     * @return the id
     */
    public UUID getId() {
        return id;
    }

    /**
     * Sets the id.
     * @param id the new id
     */
    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * Gets the state of the active file for the UI nodes that care.
     * @return the state of the active file
     */
    public int getFileStateAsString() {
        int answer;

        // Returns a string resource id. CHUNKING has no case and maps to state_unknown.
        switch (fileState) {
            case CONNECTING:
                answer = R.string.connecting_for_download;
                break;
            case REQUESTING_INFO:
                answer = R.string.requesting_info;
                break;
            case DOWNLOADING:
                answer = R.string.downloading;
                break;
            case COMPLETED:
                answer = R.string.completed;
                break;
            case PAUSED:
                answer = R.string.paused;
                break;
            case CANCELED:
                answer = R.string.canceled;
                break;
            case FAILED:
                answer = R.string.failed;
                break;
            case WAITING:
                answer = R.string.waiting;
                break;
            case UPLOADING:
                answer = R.string.uploading;
                break;
            case OFFLINE:
                answer = R.string.offline;
                break;
            default:
                answer = R.string.state_unknown;
                break;
        } // Switch statement.

        return answer;
    }

    /**
     * Gets the partial data received from server.
     * @return the jfi
     */
    public JsonFileInfo getJfi() {
        return jfi;
    }

    /**
     * Private helper method to create the chunks array that has status about
     * which chunks are received.
     * @param numberOfChunks the number of chunks
     */
    public void createChunkArray(int numberOfChunks) {
        // Every entry starts as NOT_REQUESTED. A count of 0 gives an empty array, which
        // allFilesCompleted treats as complete.
        chunks = new ChunkStatus[numberOfChunks];
        for (int i = 0; i < numberOfChunks; i++) {
            chunks[i] = ChunkStatus.NOT_REQUESTED;
        }
    }

    /**
     * Sets the partial data received from server.
     * @param jfi the jfi to set
     */
    public void setJfi(JsonFileInfo jfi) {
        // Replaces the chunk array, so any RECIEVED statuses are discarded. jfi must be non-null.
        this.jfi = jfi;
        createChunkArray(this.jfi.getNumberOfChunks());
    }

    /**
     * @return the receivedChunkCount
     */
    public int getReceivedChunkCount() {
        return receivedChunkCount;
    }

    /**
     * @param receivedChunkCount the receivedChunkCount to set
     */
    public void setReceivedChunkCount(int receivedChunkCount) {
        this.receivedChunkCount = receivedChunkCount;
    }

    /**
     * @return the requestLock
     */
    public Object getRequestLock() {
        return requestLock;
    }

    /**
     * @param requestLock the requestLock to set
     */
    public void setRequestLock(Object requestLock) {
        this.requestLock = requestLock;
    }

    /**
     * Gets the raw file info.
     * @return the raw file info
     */
    public JsonFileInfo getRawFileInfo() {
        return jfi;
    }

    /**
     * Gets the chunk size.
     * @return the chunkSize
     */
    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * Sets the chunk size.
     * @param chunkSize the chunkSize to set
     */
    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    /**
     * Gets the handler.
     * @return the handler
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Sets the handler.
     * @param handler the handler to set
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Gets the pre runnable.
     * @return the pre runnable
     */
    public SerializableRunnable getPreRunnable() {
        return pre;
    }

    /**
     * Sets the pre runnable.
     * @param pre the new pre runnable
     */
    public void setPreRunnable(SerializableRunnable pre) {
        this.pre = pre;
    }

    /**
     * Gets the post runnable.
     * @return the post runnable
     */
    public Runnable getPostRunnable() {
        return post;
    }

    /**
     * Sets the post runnable.
     * @param post the new post runnable
     */
    public void setPostRunnable(SerializableRunnable post) {
        this.post = post;
    }

    /**
     * Deletes all files or folders on disk.
     * @param sFilePath The file/folder name/path
     * @return True if all files and folders successfully deleted
     */
    public static boolean deleteFile(String sFilePath) {
        // Children are deleted first because File.delete fails on a non-empty directory. Only the
        // result for sFilePath itself is returned; failures inside are not reported.
        File oFile = new File(sFilePath);
        if (oFile.isDirectory()) {
            // Delete all files inside the directory
            File[] aFiles = oFile.listFiles();
            for (File oFileCur : aFiles) {
                deleteFile(oFileCur.getAbsolutePath());
            }
        }

        return oFile.delete();
    }

    /**
     * Creates the download folder if it does not exist yet.
     */
    public void createDownloadFolders() {
        File downloadFile = null;
        // External storage is used when present, otherwise the app data folder. mkdir creates only
        // the last level, and its result is not checked.
        if (DeviceUtils.isSDCardAvailable()) {
            downloadFile = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/.PocketCloud");
        } else {
            downloadFile = new File(FileSystem.APP_DATA_FOLDER.getAbsolutePath() +
                    "/.PocketCloud");
        }

        if (!downloadFile.exists()) {
            downloadFile.mkdir();
        }
    }

    /**
     * Helper method for us to fill in the 3 fields that are instantiated after
     * the object is deserialized.
     * @param lock the lock field
     * @param lockRequest the request lock field
     * @param pocketCloudHandler the ui handler
     */
    public void fixNullPointersAfterSerialization(Object lock, Object lockRequest,
            Handler pocketCloudHandler) {
        // Restores the three transient fields, which are null after deserialization. Call this
        // before getLock, clearSelf, startOperation or a FileDownloadThread uses the locks or the
        // handler.
        this.cunCurDownloadLock = lock;
        this.handler = pocketCloudHandler;
        this.requestLock = lockRequest;
    }

    /**
     * Compare byte array.
     * @param buffer the buffer
     * @param f the f
     * @return true, if successful
     */
    public boolean compareByteArray(byte[] buffer, File f) {
        InputStream is = null;
        try {
            is = new FileInputStream(f);
            // The whole file is read into one array sized by its length cast to int.
            byte[] bytes1 = new byte[(int)f.length()];
            is.read(bytes1);
            return Arrays.equals(buffer, bytes1);
        } catch (FileNotFoundException e) {
            LogWrapper.e("File not found " + f.getName(), e);
        } catch (IOException e) {
            LogWrapper.exception(e);
        } finally {
            IOUtils.closeQuietly(is);
        }

        return false;
    }

    /**
     * Clear all except finished chunks.
     */
    public void clearSelf() {
        // Received chunks are kept; REQUESTED, SENDING and SENT go back to NOT_REQUESTED. Dropping
        // jfi makes the next startDownload request the file info again.
        synchronized (cunCurDownloadLock) {
            if (chunks != null) {
                for (int i = 0; i < chunks.length; i++) {
                    if (chunks[i] != ChunkStatus.RECIEVED) {
                        chunks[i] = ChunkStatus.NOT_REQUESTED;
                    }
                }
            }
            jfi = null;
        }
    }

    /**
     * Now that we know that the local version is not complete version, we need
     * to send chunk. This method is used whenever the recipient desides to
     * start sending the chunkId.
     * @param chunkId this is the chunk that we need to send
     */
    public void sendChunk(int chunkId) {
        // Out-of-range ids are logged and dropped. This includes every id when no chunk array
        // exists.
        if (!isValidChunkId(chunkId)) {
            LogWrapper.w("Chunk id out of range: " + chunkId);
            return;
        }
        RandomAccessFile raf = null;
        try {
            File f = new File(fixedNameForIO);
            raf = new RandomAccessFile(f, "r");
            raf.seek(0);
            byte[] buffer;
            long size;
            /*
             * The last chunk may be shorter than the upload chunk size
             */
            if ((((chunkId + 1L) * FileSystem.UPLOAD_CHUNK_SIZE)) > f.length()) {
                long currentOffset = ((chunkId + 1L) * FileSystem.UPLOAD_CHUNK_SIZE);
                long difference = (currentOffset - f.length());
                size = FileSystem.UPLOAD_CHUNK_SIZE - difference;
            } else {
                size = FileSystem.UPLOAD_CHUNK_SIZE;
            }
            // The UI byte count grows by the real chunk length, while totalTransferedData below
            // always adds the full chunk size.
            uploadedbytesForUI += size;
            if (f.exists()) {
                buffer = new byte[(int)size];
                raf.seek((long)chunkId * FileSystem.UPLOAD_CHUNK_SIZE);
                totalTransferedData += FileSystem.UPLOAD_CHUNK_SIZE;
                raf.read(buffer);
                raf.close();
                // The sequence number is advanced before sending, and the new current value goes
                // out with the chunk.
                VirtualChannelWrapper.getInstance()
                        .setLastSequenceAndIncrementCurrent();
                VirtualChannelWrapper.getInstance().sendFileChunk(
                        VirtualChannelWrapper.getCurrentSequenceNumber(),
                        chunkId, uploadTransactionId, buffer,
                        VirtualChannelHandler.OVER_AETHER);
                // A sent upload chunk is marked REQUESTED. The next start's fixChunks therefore
                // resets it to NOT_REQUESTED unless it was marked RECIEVED in the meantime.
                chunks[chunkId] = ChunkStatus.REQUESTED;
            }
        } catch (FileNotFoundException ex) {
            LogWrapper.exception(ex);
        } catch (IOException e) {
            LogWrapper.exception(e);
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }

    /**
     * This method can be used to calculate the transferSpeed. It will return
     * the transfer speed for upload and download operations;
     * @return the transfer speed.
     */
    public float calculateTrasferSpeed() {
        float transferSpeed = 0;
        if (startTime != null) {
            Date currentDate = new Date();
            // Elapsed time is truncated to whole seconds. For example, 1048576 in
            // totalTransferedData after 60 s gives 60 * 1048576 / 60 / 1024 = 1024.
            long timeinmillisOfDownload = (long)(currentDate.getTime() - startTime.getTime());
            long timeinSecsOfDownload = timeinmillisOfDownload / 1000;
            if ((totalTransferedData != 0) && (timeinSecsOfDownload > 0)) {
                transferSpeed = ((60 * totalTransferedData) / timeinSecsOfDownload) / 1024;
            }
        }
        return transferSpeed;
    }

    /**
     * Starts the upload for this file for the operation.
     * @param bInterface a reference to the ui interface
     */
    private void startUpload(BrowserInterface bInterface) {
        LogWrapper.i("Starting upload.");

        // Paused, canceled and failed uploads return without any change.
        if (getFileState() == FileState.PAUSED) {
            LogWrapper.i("but we're paused...");
        } else if ((getFileState() == FileState.CANCELED)
                || getFileState() == FileState.FAILED) {
            LogWrapper.i("but we're cancelled or failed...");
        } else {
            // With no usable channel to this host, the state becomes CONNECTING and
            // InitVirtualWyseChannel is started. No chunk is sent in this call.
            if (VirtualChannelWrapper.getInstance()
                    .shouldCreateWyseVirtualChannel(getUri())) {
                // init Virtual Channel first
                fileState = FileState.CONNECTING;
                new InitVirtualWyseChannel(getUri(), bInterface,
                        getFileShareKey()).start();
            } else {
                // if vc is already opened with the remote client
                fileState = FileState.UPLOADING;
                // Chunks left REQUESTED by an earlier attempt go back to NOT_REQUESTED so they are
                // sent again.
                fixChunks();
                startTime = new Date();
                // A null array means no upload init has been sent yet. In that case build the
                // array, send the init, and keep its sequence number so the reply can be matched.
                // Otherwise resume by sending a single chunk.
                if (chunks == null) {
                    sentChunkCount = 0;
                    createChunkArray(uploadChunkCount);
                    FileSystem.getInstance().requestFileUploadInit(fileName,
                            remotefilepath, uploadTransactionId, uploadfilesize,
                            uploadChunkCount, uploadChunkSize, upLoadMD5);
                    fileInfoSeqNo = VirtualChannelWrapper
                            .getLastSentSequenceNumber();
                } else {
                    fileState = FileState.UPLOADING;
                    sentChunkCount = getFinishedChunkCount();
                    int next = getNextChunk();
                    if (next != -1) {
                        sendChunk(next);
                    }
                }
            }
        }
    }

    /**
     * Starts the process for a download or upload, it will check the operation
     * and then downloads the correct file.
     * @param bInterface a reference to the ui interface
     */
    public void startOperation(BrowserInterface bInterface) {
        if (operation == Operation.DOWNLOAD) {
            startDownload(bInterface);
        } else if (operation == Operation.UPLOAD) {
            startUpload(bInterface);
        }

    }

    /**
     * Lets the queue finish the current file and starts the next queued file,
     * if there is one.
     */
    public void handleFinish(BrowserInterface bInterface) {
        // The next file is set to WAITING first, because both start methods skip files left
        // CANCELED or FAILED, and startUpload also skips PAUSED ones.
        ActiveFile nextFile = QueueManager.getInstance().handleFinish();
        if (nextFile != null) {
            nextFile.setFileState(ActiveFile.FileState.WAITING);
            nextFile.startOperation(bInterface);
        }
    }

    /** Starts the download by requesting chunks. */
    private void startDownload(BrowserInterface binterface) {
        LogWrapper.v("ActiveFile.startDownload: in");
        // Only canceled and failed downloads are skipped here; paused ones proceed.
        if (getFileState() != FileState.CANCELED && getFileState() != FileState.FAILED) {
            // Chunks requested before a disconnect become requestable again.
            fixChunks();
            // if file info is null first get the file info
            if (getJfi() == null) {
                // Without file info no chunk can be requested. The info request goes out now, or
                // after the channel has been created.
                setFileState(FileState.WAITING);
                if (VirtualChannelWrapper.getInstance().shouldCreateWyseVirtualChannel(
                        getUri())) {
                    // init Virtual Channel first
                    new InitVirtualWyseChannel(getUri(), binterface, getFileShareKey()).start();
                } else {
                    startTime = new Date();
                    receivedChunkCount = 0;

                    // if vc is already opened with the remote client
                    requestFileInfo();
                }
            } else {
                // if file info is loaded already then request for chunks
                startTime = new Date();

                // A negative status from the remote side is shown as a failure dialog carrying
                // that status.
                if (getJfi().getStatus() < 0) {
                    binterface.showFileFailedFromRemoteDialog(getJfi().getStatus());
                } else if (getJfi().getSize() == 0) {
                    // create empty file and change waiting op
                    createEmptyFile();
                    QueueManager.getInstance().handleFinish();
                    binterface.hideDownloadForFileDialog();
                    setFileState(FileState.COMPLETED);
                    // we need to send update...
                    if (binterface != null) {
                        binterface.updateStatusUI(true);
                    }
                    if (binterface.isPickAndReturn()) {
                        Uri uri = Uri.fromFile(new File(fixedNameForIO));
                        binterface.handlePickAndReturnFinished(uri);
                    } else {
                        IOUtils.continueOperation(binterface);
                    }
                } else {

                    // if vc is already opened with the remote client
                    String lastVcUri = VirtualChannelWrapper.getInstance()
                            .getLastInitilizedVirtualURI();

                    // Chunks are requested only when the most recently initialized channel is for
                    // this file's host; otherwise the channel is initialized first.
                    if ((lastVcUri != null) && ((lastVcUri == null) || lastVcUri.equals(getUri()))) {
                        // Chunks already RECIEVED in an earlier attempt count toward progress.
                        receivedChunkCount = getFinishedChunkCount();
                        // file info has been loaded already. so continue
                        // requesting for chunks.
                        int next = getNextChunk();
                        int count = 0;
                        setFileState(FileState.DOWNLOADING);
                        // At most CUNCURRENT_REQUEST_COUNT chunks are requested per call; with 50
                        // chunks outstanding, only the first 20 are requested.
                        while ((next != -1) && (count < CUNCURRENT_REQUEST_COUNT)) {
                            FileSystem.getInstance()
                                    .requestDownloadChunk(
                                            getJfi()
                                                    .getTransId(), next);
                            count++;
                            // Marking the chunk REQUESTED at once lets getNextChunk move on to the
                            // next index.
                            chunks[next] = ChunkStatus.REQUESTED;
                            next = getNextChunk();
                        }
                    } else {
                        // init the virtual WYSE channel first
                        new InitVirtualWyseChannel(getUri(), binterface, getFileShareKey()).start();
                    }
                }
            }
        }
    }

    /**
     * Gets the file information from the server so that we can start
     * downloading the file depending on the chunk size.
     */
    public void requestFileInfo() {
        // A canceled file sends no info request.
        if (fileState != FileState.CANCELED) {
            fileState = FileState.REQUESTING_INFO;
            FileSystem.getInstance().requestFileData(remotefilepath, chunkSize,
                    this.post);
            // The sequence number of the request just sent is stored so the reply can be matched
            // to this file.
            fileInfoSeqNo = VirtualChannelWrapper.getLastSentSequenceNumber();
        }
    }

    /**
     * Checks whether all the chunks have been received.
     * @return true, if all files are completed
     */
    public synchronized boolean allFilesCompleted() {
        // Synchronized on this instance, not on the chunk lock. chunks must be non-null.
        for (int i = 0; i < chunks.length; i++) {
            if (chunks[i] != ChunkStatus.RECIEVED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if the chunk status at a position is requested.
     * @param pos the pos
     * @return true, if checks if is chunk requested
     */
    public boolean isChunkRequested(int pos) {
        return (chunks[pos] == ChunkStatus.REQUESTED);
    }

    /**
     * Checks if is chunk finished.
     * @param pos the pos
     * @return true, if is chunk finished
     */
    public boolean isChunkFinished(int pos) {
        return (chunks[pos] == ChunkStatus.RECIEVED);
    }

    /**
     * Sets the chunk finished.
     * @param pos the new chunk finished
     */
    public void setChunkFinished(int pos) {
        chunks[pos] = ChunkStatus.RECIEVED;
    }

    /**
     * Sets the chunk requested.
     * @param pos the new chunk requested
     */
    public void setChunkRequested(int pos) {
        chunks[pos] = ChunkStatus.REQUESTED;
    }

    /**
     * Gets the finished chunk count.
     * @return the finished chunk count
     */
    public int getFinishedChunkCount() {
        int count = 0;
        // Counts RECIEVED only; REQUESTED, SENDING and SENT are not finished. chunks must be
        // non-null.
        for (int i = 0; i < chunks.length; i++) {
            if (chunks[i] == ChunkStatus.RECIEVED) {
                count++;
            }
        }
        return count;
    }

    /**
     * This gets the next chunk id to download.
     * @return the next chunk
     */
    public int getNextChunk() {
        // Returns the lowest index still NOT_REQUESTED, or -1 when none remain or no array exists.
        if (chunks != null) {
            for (int i = 0; i < chunks.length; i++) {
                if (chunks[i] == ChunkStatus.NOT_REQUESTED) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * If disconnected, we should clean up the chunks that has been requested,
     * to mark them to be not requested.
     */
    public void fixChunks() {
        if (chunks != null) {
            for (int i = 0; i < chunks.length; i++) {
                if (chunks[i] == ChunkStatus.REQUESTED) {
                    chunks[i] = ChunkStatus.NOT_REQUESTED;
                }
            }
        }
    }

    /**
     * Creates the empty file on the disk, used when the file size is zero.
     */
    public synchronized void createEmptyFile() {
        File f = new File(fixedNameForIO);
        try {
            if ((f.exists())) {
                LogWrapper.w("Empty file already exiss.");
            } else {
                f.createNewFile();
            }

        } catch (IOException ioe) {
            LogWrapper.e("Error while creating a new empty file", ioe);
        }
    }

    /**
     * This method only writes to the file on the client system for a given
     * amount of data.
     * @param data the data to write to the file on the disk
     * @param chunkId the chunk id that is being added to the file
     * @return true, if file write succeeded
     */
    public synchronized boolean addData(byte[] data, int chunkId) {
        // Returns false without writing when there is no chunk array or the id is out of range.
        if (chunks == null) {
            return false;
        }
        if (!isValidChunkId(chunkId)) {
            LogWrapper.w("Chunk id out of range: " + chunkId);
            return false;
        }
        RandomAccessFile raf = null;
        try {
            downloadedbytesUI += data.length;
            File f = new File(fixedNameForIO);
            raf = new RandomAccessFile(f, "rw");
            // Chunk n is written at byte 51200 * n, so chunk 3 starts at 153600. The long literal
            // keeps the offset from overflowing int past chunk 41943. A repeated chunk id is
            // rewritten in place and counted again in receivedChunkCount.
            raf.seek(51200L * chunkId);
            raf.write(data);
            raf.close();
            receivedChunkCount++;
            chunks[chunkId] = ChunkStatus.RECIEVED;
            // When the last chunk arrives, the state becomes COMPLETED and the post runnable is
            // posted, provided a handler exists.
            if (allFilesCompleted()) {
                fileState = FileState.COMPLETED;
                final Runnable postRunnable = getPostRunnable();
                final Handler pocketCloudHandler = getHandler();

                if ((pocketCloudHandler != null) && (postRunnable != null)) {
                    getHandler().post(postRunnable);
                }
            }
        } catch (IOException e) {
            // A write failure marks the file FAILED and keeps the message for getError.
            error = e.getLocalizedMessage();
            LogWrapper.e("Localized error: " + e.getLocalizedMessage());
            LogWrapper.e("FileWrite error: " + e.getMessage());
            fileState = FileState.FAILED;
            return false;
        } finally {
            IOUtils.closeQuietly(raf);
        }
        return true;
    }

    /**
     * Checks that a chunk id lies within the chunk array.
     * @param chunkId the chunk id
     * @return true, if the chunk id indexes an existing chunk
     */
    private boolean isValidChunkId(int chunkId) {
        // Valid ids run from 0 to chunks.length - 1.
        return (chunks != null) && (chunkId >= 0) && (chunkId < chunks.length);
    }

    /**
     * Gets the icon index.
     * @return the icon index
     */
    public int getIconIndex() {
        return iconIndex;
    }

    /**
     * Sets the icon index.
     * @param iconIndex the new icon index
     */
    public void setIconIndex(int iconIndex) {
        this.iconIndex = iconIndex;
    }

    /**
     * Gets the date.
     * @return the date
     */
    public Date getDate() {
        return date;
    }

    /**
     * Sets the date.
     * @param date the new date
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Gets the operation.
     * @return the operation
     */
    public Operation getOperation() {
        return operation;
    }

    /**
     * Sets the operation.
     * @param operation the new operation
     */
    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    /**
     * Gets the upload location.
     * @return the uploadLocation
     */
    public String getUploadLocation() {
        return uploadLocation;
    }

    /**
     * Sets the upload location.
     * @param uploadLocation the uploadLocation to set
     */
    public void setUploadLocation(String uploadLocation) {
        this.uploadLocation = uploadLocation;
    }

    /**
     * Gets the upload transaction id.
     * @return the uploadTransactionId
     */
    public int getUploadTransactionId() {
        return uploadTransactionId;
    }

    /**
     * Sets the upload transaction id.
     * @param uploadTransactionId the uploadTransactionId to set
     */
    public void setUploadTransactionId(int uploadTransactionId) {
        this.uploadTransactionId = uploadTransactionId;
    }

    /**
     * Gets the priority.
     * @return the priority
     */
    public Priority getPriority() {
        return mPriority;
    }

    /**
     * Sets the priority.
     * @param priority the new priority
     */
    public void setPriority(Priority priority) {
        this.mPriority = priority;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(ActiveFile arg0) {
        // Orders by queue date only; files queued earlier sort first.
        return getQueueDate().compareTo(arg0.getQueueDate());
    }

    /**
     * Gets the date that this active file was queued.
     * @return the queueDate
     */
    public Date getQueueDate() {
        return queueDate;
    }

    /**
     * Sets the date that this active file was queued.
     * @param queueDate the queueDate to set
     */
    public void setQueueDate(Date queueDate) {
        this.queueDate = queueDate;
    }

    /**
     * Gets the action name.
     * @return the action_name
     */
    public int getAction_name() {
        return action_name;
    }

    /**
     * Sets the action name.
     * @param action_name the action_name to set
     */
    public void setAction_name(int action_name) {
        this.action_name = action_name;
    }

    /**
     * @return the totalTransferedData
     */
    public float getTotalTransferedData() {
        return totalTransferedData;
    }

    /**
     * Sets the total transfered data.
     * @param totalTransferedData the totalTransferedData to set
     */
    public void setTotalTransferedData(float totalTransferedData) {
        this.totalTransferedData = totalTransferedData;
    }

    /**
     * Gets the error.
     * @return the error
     */
    public String getError() {
        return error;
    }

    /**
     * Sets the error.
     * @param error the new error
     */
    public void setError(String error) {
        this.error = error;
    }

    /**
     * Gets the fixed name for the IO.
     * @return the fixedNameForIO
     */
    public String getFixedNameForIO() {
        return fixedNameForIO;
    }

    /**
     * Set the fixed name for the IO.
     * @param fixedNameForIO the fixedNameForIO to set
     */
    public void setFixedNameForIO(String fixedNameForIO) {
        this.fixedNameForIO = fixedNameForIO;
    }

    /**
     * Gets the share key.
     * @return the shareKey
     */
    public String getFileShareKey() {
        return shareKey;
    }

    /**
     * Sets the share key.
     * @param shareKey the shareKey to set
     */
    public void setFileShareKey(String shareKey) {
        this.shareKey = shareKey;
    }
}
