package com.welletro.pocketcloudfree.runnables;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.fileoperations.queues.QueueManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelWrapper;

import java.io.File;

/**
 * Opens a file using Android file viewer(s)
 */
public class FileOpenerRunnable extends SerializableRunnable {

    private static final long serialVersionUID = 813530007046042722L;
    private String filePath;
    private boolean resume = false;
    private boolean deleteOnResume = false; // should we delete this file upon resuming the Activity or not?
    /**
     * Builds the toast text: an empty or null type gives "Unknown file type.", otherwise for
     * example "Unsupported file type (application/x-foo)".
     */
    private String getInvalidFileMessage(final String mimeType) {
        String message;
        if (StringUtils.isEmpty(mimeType)) {
            LogWrapper.w("Unknown mimetype, was null.");
            message = "Unknown file type.";
        } else {
            LogWrapper.w("Unable to handle mime type: " + mimeType);
            message = "Unsupported file type (" + mimeType + ")";

        }
        return message;
    }

    public FileOpenerRunnable(BrowserInterface browserInterface, String fileToAttach) {
        super(browserInterface);
        filePath = fileToAttach;
    }

    public FileOpenerRunnable(BrowserInterface browserInterface, String fileToAttach, boolean deleteOnResume) {
        this(browserInterface, fileToAttach);
        this.deleteOnResume = deleteOnResume;
    }

    /**
     * Replaces the file that run will open; it must be called before run to have effect.
     */
    @Override
    public void updatePath(String path) {
        String old = filePath;
        filePath = path;
        LogWrapper.i("Modified open path: " + old + " -> " + filePath);
    }

    @Override
    public void run() {
        // Hide the download dialog
        getInterface().hideDownloadForFileDialog();

        File localfile = new File(filePath);
        // The extension is the text after the last dot, so Report.PDF gives pdf after lowercasing;
        // with no dot lastIndexOf is -1 and the whole name, such as README, is looked up as the
        // extension.
        int pos = localfile.getName().lastIndexOf(".");
        String ext = localfile.getName().substring(pos + 1, localfile.getName().length());
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(ext.toLowerCase());

        try {
            if (StringUtils.isEmpty(type)) {
                Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
                newIntent.setDataAndType(Uri.fromFile(localfile), "*/*");
                getInterface().getActivity().startActivity(newIntent);
            } else {
                // Mime type was resolved from the extension
                Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
                LogWrapper.i("Mime Type:" + type);
                newIntent.setDataAndType(Uri.fromFile(localfile), type);
                LogWrapper.i("Opening " + Uri.parse("file://" + localfile.getPath()).toString());
                getInterface().getActivity().startActivity(newIntent);
            }

            // Registered only after startActivity succeeded; if no activity was found the
            // exception skips this, so the file is kept.
            if (deleteOnResume) {
                getInterface().deleteOnResume(Uri.fromFile(localfile).toString());
            }
        } catch (ActivityNotFoundException e) {
            LogWrapper.e("Activity not found to handle mime type: " + type, e);
            Toast.makeText(getInterface().getActivity(), getInvalidFileMessage(type), Toast.LENGTH_LONG).show();

            // Could not find appropriate activity for that file type, show the open file dialog instead
            getInterface().showOpenLastDownloadedFileDialog(localfile);
        }

        // Runs whether or not the open succeeded: clears the virtual channel's URI state and
        // resumes every queued file in QueueManager.
        if (resume) {
            VirtualChannelWrapper.getInstance().clearInitilizedVirtualURI();
            QueueManager.getInstance().resumeAllFiles();
        }
    }

    /**
     * Must be called before run for the resume step to happen.
     */
    public void enableResumeAll() {
        resume = true;
    }

}
