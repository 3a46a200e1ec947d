/*
 * Gives native code file-system operations through a singleton and static path helpers. The static
 * initializer calls the native init() and creates the instance that getInstance returns.
 * cacheContext stores the context and sets the flag that most instance operations check before
 * anything else. Instance operations are synchronized on the instance, and the status-returning
 * ones use negative FileStatus codes for failure. The static helpers derive home, documents and
 * tmp directories from the application's data directory, and build unique names by appending a
 * random UUID.
 */
package com.welletro.halo.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class FileManager
{
    // ---------------------------------

    public static Context mContext;
    /**
     * Created once by the static initializer and returned by getInstance.
     */
    private static FileManager _inst;
    /**
     * Only cacheContext sets this, and only to true when it is given a non-null context; nothing
     * in this class clears it.
     */
    private static boolean mIsBound = false;

    /**
     * File status
     */
    private static enum FileStatus
    {
        /**
         * Failures are negative so that callers of GetFileSize and GetLastModifiedDate can tell
         * them apart from real sizes and times; ERR_UNKNOWN is -42 and ERR_UNKNOWN_DATE is -44.
         */
        SUCCESS(0),
        ERR_FILE_DOES_NOT_EXIST(-1),
        ERR_NOT_READABLE(-2),
        ERR_NOT_WRITABLE(-3),
        ERR_NO_SPACE(-4),
        ERR_FILE_CORRUPT(-5),
        ERR_UNKNOWN(-42),
        ERR_UNKNOWN_DATE(-44);

        public final int code;
        FileStatus(final int code)
        {
            this.code = code;
        }
    }

    // ---------------------------------

    private native static int init();

    // ---------------------------------

    /**
     * Cache the application context
     * @param context
     */
    public synchronized static void cacheContext(Context context)
    {
        // Synchronized on the class; a null context is logged and stored, but it does not set
        // mIsBound.
        if (context == null)
        {
            Log.e("Invalid context!");
        }
        else if (mContext != null)
        {
            Log.w("Duplicate context being cahced!");
            mIsBound = true;
        }
        else
        {
            Log.i("File manager cached.");
            mIsBound = true;
        }
        // Stored in every branch, so a later call with null clears the context while mIsBound
        // stays true from an earlier call.
        mContext = context;
    }
    static {
        // Runs on first use of the class; a failed native init is only logged, and the singleton
        // is still created, so getInstance never returns null.
        if (init() < 0)
        {
            Log.e("Failed to initialize FileManager!");
        }
        _inst = new FileManager();
    }

    // ---------------------------------

    /**
     * Global method to access the FileManager class
     *
     * @return
     */
    public static final FileManager getInstance()
    {
        return _inst;
    }

    // ---------------------------------

    protected final synchronized int MakeDirectory(String filePath)
    {
        // Until a context has been cached, each guarded operation returns ERR_UNKNOWN (-42) before
        // touching the file system.
        if (!mIsBound)
        {
            Log.e("Library not initialized.!");
            return FileStatus.ERR_UNKNOWN.code;
        }

        try {
            Log.v("Request to create '" + filePath + "'");
            File directory = new File(filePath);
            // mkdirs returns false when the directory already exists, so the exists() check makes
            // an existing path count as SUCCESS.
            if (directory.mkdirs() || directory.exists())
            {
                Log.v("Created " + filePath);
                return FileStatus.SUCCESS.code;
            }
            else if (!directory.canRead())
            {
                // Reached when mkdirs failed and the path still does not exist; canRead() is false
                // for a missing path, so such failures return ERR_NOT_READABLE.
                Log.w("Not readable " + filePath);
                return FileStatus.ERR_NOT_READABLE.code;
            }
            else if (!directory.canWrite())
            {
                Log.w("Not writable " + filePath);
                return FileStatus.ERR_NOT_WRITABLE.code;
            }
            else {
                Log.e("Unknown error creating " + filePath);
            }
        }
        catch (Exception ex)
        {
            Log.e("Unknown error creating " + filePath, ex);
        }

        // Reached after the unexplained-failure branch or after any exception thrown by the file
        // calls.
        return FileStatus.ERR_UNKNOWN.code;
    }

    // ---------------------------------

    protected final synchronized int RenameFile(String oldFilePath, String newFilePath)
    {
        if (!mIsBound) {
            Log.e("Library not initialized.!");
            return FileStatus.ERR_UNKNOWN.code;
        }
        return -1;
    }

    // ---------------------------------

    protected synchronized int MoveToFolder(String srcFile, String dstFolder)
    {
        // TODO Implement moveToFolder Method
        return 0;
    }

    // -------------------------------

    protected final synchronized int CopyFile(String oldFilePath, String newFilePath)
    {
        if (!mIsBound) {
            Log.e("Library not initialized.!");
            return FileStatus.ERR_UNKNOWN.code;
        }

        File src = new File(oldFilePath);
        if (src.exists() && src.isDirectory())
        {
            // TODO : not yet implemented
            Log.w("Not yet implemented!");
        }
        return FileStatus.ERR_FILE_DOES_NOT_EXIST.code;
    }

    // ---------------------------------

    protected synchronized int MoveToFile(String srcFile, String dstFile)
    {
        // TODO Implement moveToFile
        return 0;
    }

    // ---------------------------------

    /**
     * Delete a file.
     *
     * @param path
     * @return
     */
    protected final synchronized int DeleteFile(String path)
    {
        if (!mIsBound) {
            Log.e("Library not initialized.!");
            return FileStatus.ERR_UNKNOWN.code;
        }

        // Starts as ERR_UNKNOWN, which is returned when the file exists and is writable but
        // deletion fails, for example on a non-empty directory.
        int status = FileStatus.ERR_UNKNOWN.code;
        File tmp = new File(path);
        // delete() is attempted only after exists() succeeds; the later branches then classify why
        // no deletion happened.
        if (tmp.exists() && tmp.delete())
        {
            status = FileStatus.SUCCESS.code;
        }
        else if (!tmp.exists())
        {
            status = FileStatus.ERR_FILE_DOES_NOT_EXIST.code;
        }
        else if (!tmp.canWrite())
        {
            status = FileStatus.ERR_NOT_WRITABLE.code;
        }
        return status;
    }

    /**
     * Return true if the file exists
     *
     * @param path
     * @return
     */
    protected final synchronized boolean FileExists(String path)
    {
        // Returns false both when the path is missing and when no context was cached, so callers
        // cannot tell the two cases apart.
        if (!mIsBound) {
            Log.e("Library not initialized.!");
            return false;
        }
        File tmp = new File(path);
        return tmp.exists();
    }

    // ---------------------------------

    /**
     * Get the time which was last modified.
     * @param path
     * @return
     */
    protected final synchronized long GetLastModifiedDate(String path)
    {
        // Unlike the other guarded operations, this returns ERR_UNKNOWN (-42) without logging.
        if (!mIsBound) {
            return FileStatus.ERR_UNKNOWN.code;
        }

        // ERR_UNKNOWN_DATE (-44) is returned for a missing or unreadable path; otherwise the time
        // is in milliseconds since the epoch.
        long lastModified = FileStatus.ERR_UNKNOWN_DATE.code;
        File tmp = new File(path);
        if (tmp.exists() && tmp.canRead())
        {
            lastModified = tmp.lastModified();
        }
        return lastModified;
    }

    // ---------------------------------

    /**
     * Get the file size given a path.
     * Return size, otherwise value cast as a long which would be the FileStatus value.
     *
     * @param path
     * @return
     */
    protected final synchronized long GetFileSize(String path)
    {
        if (!mIsBound) {
            Log.e("Library not initialized.!");
            return FileStatus.ERR_UNKNOWN.code;
        }

        long size = FileStatus.ERR_UNKNOWN.code;
        File tmp = new File(path);
        // The length in bytes comes from File.length(); a missing path gives
        // ERR_FILE_DOES_NOT_EXIST (-1) and an unbound manager gives ERR_UNKNOWN (-42), so any
        // negative value is an error.
        if (tmp.exists())
        {
            size = tmp.length();
        }
        else
        {
            Log.e("File " + path + " doesn't exist!");
            size = FileStatus.ERR_FILE_DOES_NOT_EXIST.code;
        }
        return size;
    }

    // ---------------------------------

    /**
     * Convenient method for getting the home directory
     *
     * @return
     */
    public static String getHomePath() {
        String path = null;

        if (mContext == null)
        {
            Log.e("Invalid context for getTempFolderPath()");
        }
        else
        {
            // Reads the package's dataDir through PackageManager; the result stays null when the
            // lookup throws, because the exception is swallowed.
            try
            {
                PackageManager m = mContext.getPackageManager();
                String s = mContext.getPackageName();
                PackageInfo p = m.getPackageInfo(s, 0);
                path = p.applicationInfo.dataDir;
            }
            catch (Exception ex) {}
        }

        return path;
    }

    // ---------------------------------

    /**
     * Convenient method for getting the document storage
     *
     * @return
     */
    public static String getDocumentPath()
    {
        String path = null;
        if (mContext == null)
        {
            Log.e("Invalid context for getDocumentPath()");
        }
        else
        {
            String basepath = FileManager.getHomePath();
            // The documents folder sits directly under the home path and is created, with any
            // missing parents, on the first request.
            String docs = basepath + File.separator + "documents";
            try
            {
                File dir = new File(docs);
                if (dir.exists())
                {
                    // An existing path is returned as it is; only when the path is absent is
                    // mkdirs tried, and a failed mkdirs leaves the result null.
                    path = dir.getAbsolutePath();
                }
                else
                {
                    boolean success = dir.mkdirs();
                    if (!success)
                    {
                        Log.e("Failed to get document dir");
                    }
                    else
                    {
                        path = dir.getAbsolutePath();
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e("Failed to get document dir", ex);
            }
        }
        return path;
    }

    // ---------------------------------

    /**
     * Convenient method for getting the temporary folder for application
     *
     * @return
     */
    public static String getTempFolderPath()
    {
        String path = null;

        if (mContext == null)
        {
            Log.e("Invalid context for getTempFolderPath()");
        }
        else
        {
            File dir;
            String basepath = FileManager.getHomePath();
            // Uses the same approach as getDocumentPath, but for a tmp subfolder of the home path.
            String tmpdir = basepath + File.separator + "tmp";
            try
            {
                dir = new File(tmpdir);
                if (dir.exists())
                {
                    path = dir.getAbsolutePath();
                }
                else
                {
                    boolean success = dir.mkdirs();
                    if (!success)
                    {
                        Log.e("Failed to get document dir");
                    }
                    else
                    {
                        path = dir.getAbsolutePath();
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e("Failed to get document dir", ex);
            }
        }
        return path;
    }

    // ---------------------------------

    /**
     * Create a temporary file from the given base path and the suggested
     * filename
     *
     * @param basePath
     * @param suggestedfilename
     * @return
     */
    public static String getTempFile(String basePath, String suggestedfilename)
    {
        String tempFilename;
        String suggestion = suggestedfilename;

        // Loops until it finds a name not already present in basePath; with a random UUID this
        // normally takes one pass, giving names such as log_<uuid>.tmp for the suggestion log.
        while (true)
        {
            tempFilename = suggestion + "_" + UUID.randomUUID().toString() + ".tmp";
            String tempFilePath = basePath + File.separator + tempFilename;
            File file = new File(tempFilePath);
            if (!file.exists())
            {
                try
                {
                    // The empty file claims the name; if it cannot be opened for writing, null is
                    // returned.
                    FileOutputStream out = new FileOutputStream(tempFilePath);
                    // Creating the empty file reserves the name, so a later call that picks the
                    // same name sees it as existing.
                    out.close();
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    return null;
                }
                catch (IOException e)
                {
                    // A close failure is only printed; the name is still returned because the file
                    // was created.
                    e.printStackTrace();
                }
                break;
            }

        }
        // Only the file name is returned, not the full path, so callers must join it with basePath
        // again.
        return tempFilename;
    }

    // --------------------------------------------

    /**
     * Pick a unique, not yet existing filename in the given base path,
     * derived from the suggested filename
     *
     * @param basePath
     * @param suggestedfilename
     * @return
     */
    public static String getLocalFileName(String basePath, String suggestedfilename)
    {
        // The lookahead splits only at the last dot that has non-dot characters after it:
        // report.tar.gz gives report.tar and gz, README stays whole, and .bashrc gives an empty
        // base and bashrc.
        String[] tokens = suggestedfilename.split("\\.(?=[^\\.]+$)");
        String tempFilename;

        while (true)
        {
            tempFilename = tokens[0] + "_" + UUID.randomUUID().toString();
            if (tokens.length > 1)
            {
                // The extension is kept after the UUID, for example report.tar_<uuid>.gz.
                tempFilename += "." + tokens[1];
            }
            String tempFilePath = basePath + File.separator + tempFilename;

            File file = new File(tempFilePath);
            // Unlike getTempFile, nothing is created here, so the name is only checked against
            // basePath at this moment.
            if (!file.exists())
            {
                break;
            }
        }

        return tempFilename;
    }

} // class
