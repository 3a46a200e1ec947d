/*
 * Runs a pending copy or move of browsed files into a chosen folder when its view is clicked.
 * updateCopyToListener must be called first to store the target path, the target's host ("local"
 * for the device) and the files; without them onClick returns early. For each file, one of four
 * routes is picked from where the files and the target live: a filesystem rename or copy on the
 * device, an upload, a download, or an XMPP move or copy command on the same remote host. The
 * activity type decides between move and copy, and each route ends by finishing the activity or by
 * returning after an error.
 */
package com.welletro.pocketcloudfree.filebrowser.clicklisteners;

import android.view.View;
import android.widget.Toast;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.filebrowser.utils.Constants;
import com.welletro.pocketcloudfree.fileoperations.ActiveFile;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JSONFile;
import com.welletro.pocketcloudfree.runnables.DeleteRemoteRunnable;
import com.welletro.pocketcloudfree.runnables.DeleteRunnable;
import com.welletro.pocketcloudfree.runnables.SerializableRunnable;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CopyMoveListener implements View.OnClickListener {
  /**
   * mBrowserInterface's activity is the one finished after each transfer. mParentBrowserInterface
   * is handed to the upload, download and delete work and is used to show the connection list.
   */
  BrowserInterface mBrowserInterface = null;
  BrowserInterface mParentBrowserInterface = null;
  String copyToLocation = null;
  String macAddress = null;
  List<JSONFile> mFiles = null;

  /**
   * Constructor
   */
  public CopyMoveListener(BrowserInterface bi, BrowserInterface mbi) {
    mBrowserInterface = bi;
    mParentBrowserInterface = mbi;
  }

  /**
   * Updates the copy listener with new 'to' location.
   */
  public void updateCopyToListener(String to, String mac, List<JSONFile> files) {
    LogWrapper.i("Updating copy listener for new locations. Copy to location is: " + to
        + " Mac address :" + mac);
    copyToLocation = to;
    macAddress = mac;

    // Now check lists.
    if (files == null) {
      LogWrapper.e("JSONFile list is null.");
    } else if (files.isEmpty()) {
      LogWrapper.e("JSONFile list is empty.");
    }

    mFiles = files;
  }
  
  private boolean isMoveToOperation() {
    return mBrowserInterface.getActivityType() == Constants.FOR_MOVE_TO;
  }
  
  private boolean isCopyToOperation() {
    return mBrowserInterface.getActivityType() == Constants.FOR_COPY_TO;
  }
  
  private boolean isRawFile(JSONFile file) {
    return file.getFT() == 2;
  }

  @Override
  public void onClick(View view) {

    // First check that the copy to location isn't null or an empty string.
    if (StringUtils.isEmpty(copyToLocation)) {
      LogWrapper.e("Copy to location is null");
      return;
    }
    
    // Verify the file list isn't null/empty.
    if (mFiles == null || mFiles.isEmpty()) {
      LogWrapper.e("File list to location is null.");
      return;
    }

    LogWrapper.i("Copying file(s) to : " + copyToLocation);

    JSONFile pasteInto;
    // pasteInto describes the target folder as a JSONFile. It is built from the device filesystem
    // when the host is "local", and otherwise from the path and the host MAC. remotepath is its
    // normalized path, used by the device and download routes.
    if (macAddress.equals("local")) {
      pasteInto = IOUtils.convertFileToJson(new File(copyToLocation), 0);
    } else {
      pasteInto = IOUtils.convertFileToJson(copyToLocation, true, 0, macAddress);
    }

    LogWrapper.v("pasteInfo data: " + pasteInto);
    String remotepath = IOUtils.fixRemotePath(pasteInto);

    for (JSONFile e : mFiles) {
      String separator = "";
      if (e.getHeader().getBf() != null) {
        separator = IOUtils.detectFileSeperatorType(e.getHeader().getBf());
      }
      if (e.getTG() != null && separator.equals(""))
        separator = IOUtils.detectFileSeperatorType(e.getTG());

      String localpath = IOUtils.fixLocalPath(e);

      LogWrapper.i("(Transfer operation) From this location: " + localpath);
      LogWrapper.i("(Transfer operation) To   this location: " + remotepath);

      // The source side is decided by the first file's JID on every pass, so a mixed list follows
      // the first file's host. A missing JID means there is no connection, so the activity closes
      // and the connection list is shown.
      if (mFiles.get(0).fullJID() == null) {
        mBrowserInterface.getActivity().finish();
        mParentBrowserInterface.showConnections();
        return;
      }

      if (mFiles.get(0).fullJID().equals("local")) {
        if (macAddress.equals("local")) {
          try {
            // The target keeps the source's name inside the target folder. For example, with a '/'
            // separator, /sdcard/a.txt going to /sdcard/dest becomes /sdcard/dest/a.txt.
            String fn = IOUtils.filename(localpath, IOUtils.detectFileSeperatorType(localpath));
            File old = new File(localpath);
            File neww = new File(remotepath
                + IOUtils.detectFileSeperatorType(remotepath) + fn);

            if (isMoveToOperation()) {
              LogWrapper.i("Moving files/directory to a new location.");
              
              // File.renameTo reports failure by returning false instead of throwing, so the
              // result is checked here; a failure stops the remaining files.
              if (!old.renameTo(neww)) {
                LogWrapper.w("Unable to move file/directory from " + old.getAbsolutePath() + " to "
                    + neww.getAbsolutePath());
                Toast.makeText(mBrowserInterface.getActivity(),
                    R.string.can_not_copy_from_folder, Toast.LENGTH_LONG).show();
                return;
              }
              
              // Only a successful move sets result code 11; copies leave the result untouched.
              mBrowserInterface.getActivity().setResult(11);
              
              LogWrapper.i("Successfully moved file/directory to new location.");
              
            } else if (isCopyToOperation()) {
              LogWrapper.i("Copying files/directory to a new location.");
              IOUtils.copyFileToDirectory(old, neww);
            } else {
              LogWrapper.e("Unrecognized action in transfer listener.");
              return;
            }

            mBrowserInterface.getActivity().finish();
          } catch (Exception ex) {
            LogWrapper.exception(ex);
            Toast.makeText(mBrowserInterface.getActivity(),
                R.string.can_not_copy_from_folder, Toast.LENGTH_LONG).show();
            return;
          }
        } else {
          SerializableRunnable serial = null;
          // For a move, a DeleteRunnable for the local source is attached to the upload. For a
          // copy it stays null, and that null also selects the copying label.
          if (isMoveToOperation()) {
            serial = new DeleteRunnable(mParentBrowserInterface, localpath,
                e.getHostID(), macAddress, copyToLocation);
            LogWrapper.i("Local file to delete after upload: " + localpath);
          }

          // Only plain files are uploaded; a folder gets the cannot-copy toast and still closes
          // the activity.
          if (isRawFile(e)) {
            LogWrapper.v("pasteInto info: " + pasteInto);
            IOUtils
                .startUpload(
                    e,
                    pasteInto,
                    mParentBrowserInterface,
                    ActiveFile.Priority.LOW,
                    serial,
                    (serial == null ? R.string.action_copying
                        : R.string.action_moving));
            mBrowserInterface.getActivity().finish();
          } else {
            Toast.makeText(mBrowserInterface.getActivity(), R.string.can_not_copy_from_folder,
                Toast.LENGTH_LONG).show();
            mBrowserInterface.getActivity().finish();
          }
        }
      } else {
        if (macAddress.equals("local")) {
          String fn = IOUtils.filename(localpath, IOUtils.detectFileSeperatorType(localpath));

          SerializableRunnable delete = null;
          // This mirrors the upload case: a move passes a DeleteRemoteRunnable for the remote
          // source, and a null runnable means a copy. The local target is the destination folder
          // plus the source's file name.
          if (isMoveToOperation()) {
            delete = new DeleteRemoteRunnable(localpath, e.fullJID());
            LogWrapper.w("Remote path to delete after upload: " + localpath);
          }
          IOUtils.startDownload(mParentBrowserInterface, remotepath
              + IOUtils.detectFileSeperatorType(remotepath) + fn, localpath, pasteInto, null,
              delete, ActiveFile.Priority.LOW, (delete == null ? R.string.action_copying
                  : R.string.action_moving), e.getHostID());
          mBrowserInterface.getActivity().finish();
        } else {
          // Transfers between two different remote hosts are refused; the target's JID must equal
          // the source's.
          if (!pasteInto.fullJID().equals(e.fullJID())) {
            Toast.makeText(mBrowserInterface.getActivity(),
                R.string.can_not_copy_between_remote, Toast.LENGTH_LONG).show();
            mBrowserInterface.getActivity().finish();
          } else if (isRawFile(e)) {
            // A plain-file source goes into the target's parent path, unless the target has type 3
            // (listed as a folder in the search listener), in which case the target path is used
            // directly.
            String sep = IOUtils.detectFileSeperatorType(pasteInto.getFullPath());
            String to = IOUtils.getFilePath(pasteInto.getFullPath(), sep);
            if (pasteInto.getFT() == 3)
              to = pasteInto.getFullPath();

            LogWrapper.i("Copied file: " + e.getFullPath());
            LogWrapper.i("Where to: " + to);
            List<String> copiedFiles = new ArrayList<String>();
            copiedFiles.add(e.getFullPath());
            if (mBrowserInterface.getActivityType() == Constants.FOR_MOVE_TO) {
              XmppMessages.sendMove(e.fullJID(), copiedFiles, to);
              LogWrapper.v("Move to command: " + to);
            } else {
              LogWrapper.v("sendCopyPaste to command: " + to);
              XmppMessages.sendCopyPaste(e.fullJID(), copiedFiles, to);
            }
            mBrowserInterface.getActivity().finish();
          } else {
            String destination = pasteInto.getFullPath();
            // For a non-file source the roles flip: the target path is used, unless the target is
            // itself a plain file, in which case its parent path is used.
            if (isRawFile(pasteInto)) {
              destination = IOUtils.getFilePath(pasteInto.getFullPath());
            }

            String source = e.getFullPath();
            LogWrapper.i("Copied file: " + source);
            LogWrapper.i("where to: " + destination);
            List<String> copiedFiles = new ArrayList<String>();
            copiedFiles.add(e.getFullPath());
            // Each file gets its own XMPP command, carrying a one-element path list.
            if (mBrowserInterface.getActivityType() == Constants.FOR_MOVE_TO) {
              XmppMessages.sendMove(e.fullJID(), copiedFiles, destination);
            } else {
              XmppMessages.sendCopyPaste(e.fullJID(), copiedFiles, destination);
            }
            mBrowserInterface.getActivity().finish();
          }
        }
      }
    }

  }
}
