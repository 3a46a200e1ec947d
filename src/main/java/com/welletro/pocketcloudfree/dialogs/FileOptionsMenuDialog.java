/*
 * Builds the action menu for the first of the browser's currently clicked files. prepareDialog
 * refills the item list and removes the actions that do not apply to that file, based on its type
 * codes, its host, video streaming support and the partner type. onResourceClicked first applies
 * size limits when the build is not a partner build. It then hands most actions to a
 * browser-interface method. Play and open remotely start virtual-channel setup or a background
 * connection lookup instead. Every decision looks only at element 0 of getCurrentClickedFiles, so
 * that list must hold at least one file whenever the menu is prepared or clicked.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.content.Intent;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.Partner;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.accounts.AccountInfo;
import com.welletro.pocketcloudfree.asynctask.InitVirtualVideoChannel;
import com.welletro.pocketcloudfree.asynctask.InitVirtualWyseChannel;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.ConnectionUtils;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.fileoperations.FileSystem;
import com.welletro.pocketcloudfree.fileoperations.queues.QueueManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JSONFile;
import com.welletro.pocketcloudfree.pendingops.ShowVideoBoost;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelHandler;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelWrapper;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

public class FileOptionsMenuDialog extends ListDialog {

  private static final Integer[] items = new Integer[] {
    R.string.edit,
    R.string.transfer,
    R.string.share,
    R.string.play,
    R.string.open_remotely
  };

	public FileOptionsMenuDialog(BrowserInterface callback) {
    // prepareDialog runs after the superclass is built, so it can rely on the fields the
    // superclass sets, such as mBrowserIface and itemList.
    super(callback, items, R.string.file_options);
    prepareDialog();
  }

	@Override
  protected void onResourceClicked(final int resource) {
	  
	  final long fileSize = mBrowserIface.getCurrentClickedFiles().get(0).getFS();
	  
	  if (!AppUtils.isPartner()) {
	    
  	  // A limit of -1 switches off the general size check below.
  	  final long maxSizeAllowed = AccountInfo.retrieve().uploadSize;
  	  LogWrapper.i(maxSizeAllowed+" less ? "+fileSize+" : "+(maxSizeAllowed < fileSize));
  	  
  	  // Share has its own fixed cap of 26214400 bytes (25 × 1024 × 1024) in place of the account
  	  // limit. A 30 MB file is refused for sharing even when the account limit is higher.
  	  if (resource == R.string.share) {
  	    // 25 MB share limit
  	    if (fileSize > 26214400L) {
  	      mBrowserIface.showTooBigFileShareDialog();
  	      return;
  	    }
  	  } else if (maxSizeAllowed < fileSize && maxSizeAllowed != -1
  	      && resource != R.string.edit) {
  	    mBrowserIface.showTooBigFileDialog();
  	    return;
  	  }
	  }
    
    switch (resource) {
    case R.string.edit:
      mBrowserIface.showEditDialog();
      break;
    case R.string.transfer:
      mBrowserIface.showTransferDialog();
      break;
    case R.string.share:
      mBrowserIface.showShareDialog();
      break;
    case R.string.print:
      // Print acts only on files whose FT is 2. With no JID it falls back to the connection list.
      // Otherwise it stores the path and JID and asks that host over XMPP for its printers.
      if (mBrowserIface.getCurrentClickedFiles() != null &&
            mBrowserIface.getCurrentClickedFiles().size()>0) {
          final JSONFile thisFile = mBrowserIface.getCurrentClickedFiles().get(0);
          if (thisFile.getFT() == 2) {
          
          if (thisFile.fullJID() == null) {
            mBrowserIface.showConnections();
            break;
          }
          
          mBrowserIface.setFileToPrintAndFileUriLocation(thisFile.getFullPath(), thisFile.fullJID());
          XmppMessages.sendShowAllPrinters(thisFile.fullJID());
        }
        }
        break;
      case R.string.open_remotely:
        if (mBrowserIface.getCurrentClickedFiles().get(0) != null) {
          // The host id identifies the machine that owns the file. An empty one sends the user to
          // pick a connection.
          final String mac = mBrowserIface.getCurrentClickedFiles().get(0).getHostID();

          if (StringUtils.isEmpty(mac)) {
            LogWrapper.e("The mac address could not be found, showing connection list.");
            mBrowserIface.showConnections();
          } else {
            // The session lookup and the activity start run on a separate thread. When a session
            // is found, its working directory is set to the file's path before the session intent
            // is built.
            new Thread("OpenRemotelyThread") {
                @Override
                public void run() {
                    final SessionInfo con = ConnectionManager.getInstance(getContext())
                            .getByHID(mac);
              
                    if (con == null) {
                LogWrapper.w("No device found with host id " + mac);
                mBrowserIface.showConnections();
              } else if (!con.isOnline()) {
                LogWrapper.e(con.name() + " is not online!");
                mBrowserIface.showConnections();
              } else {
                final String dir = mBrowserIface.getCurrentClickedFiles().get(0).getFullPath();
                con.put(SessionFields.workingDirectory, dir);
                final Intent intent = ConnectionUtils
                    .getIntent(con, false);
                getContext().startActivity(intent);
              }
            }
          }.start();
        }
      }
        break;
      case R.string.play:
        final String videoPath = mBrowserIface.getCurrentClickedFiles().get(0).getFullPath();
        // The boost dialog is shown at once and hidden again only when the file has no JID to
        // stream from.
        mBrowserIface.showVideoBoostDialog();
        if (mBrowserIface.getCurrentClickedFiles().get(0).fullJID() == null) {
          mBrowserIface.hideVideoBoostDialog();
          mBrowserIface.showConnections();
        } else if (VirtualChannelWrapper.getInstance().getLastInitilizedVirtualURI() != null
                   && mBrowserIface.getCurrentClickedFiles().get(0).fullJID() != null
                   && VirtualChannelWrapper
                       .getInstance()
                       .getLastInitilizedVirtualURI()
                       .equals(mBrowserIface.getCurrentClickedFiles().get(0).fullJID())) {
          LogWrapper.i("Pausing all file operations.");
          QueueManager.getInstance().transferAllFilesToOfflineQueue();
          // When the video channel also points at the same host, the boost request goes over that
          // channel. Otherwise a new video channel is built for the file.
          if (VirtualChannelWrapper.getInstance().getLastInitilizedVideoVirtualURI() !=
              null && mBrowserIface.getCurrentClickedFiles().get(0).fullJID() != null &&
              VirtualChannelWrapper.getInstance().getLastInitilizedVideoVirtualURI().
              equals(mBrowserIface.getCurrentClickedFiles().get(0).fullJID())) {
            LogWrapper.i("Sending virtual channel video boost request over aether.");
            VirtualChannelHandler.vcRequestVideoBoost(videoPath, VirtualChannelHandler.OVER_AETHER);
          } else {
            LogWrapper.i("Creating initial virtual channel for video streaming.");
            new InitVirtualVideoChannel(mBrowserIface.getCurrentClickedFiles().get(0).fullJID(), 
                mBrowserIface, 
                mBrowserIface.getCurrentClickedFiles().get(0).getFullPath()).start();
          }
          
          LogWrapper.i("Sending command: " + videoPath);
        } else {
          // With no channel to this host, the ShowVideoBoost operation is stored in FileSystem as
          // pending before the Wyse channel thread starts, so it is already registered when that
          // thread runs.
          QueueManager.getInstance().transferAllFilesToOfflineQueue();
          LogWrapper.i("Initiating wyse virtual channel.");
          ShowVideoBoost op = new ShowVideoBoost(
              mBrowserIface.getCurrentClickedFiles().get(0).getFullPath(), 
                  mBrowserIface.getCurrentClickedFiles().get(0).fullJID(), 
                  mBrowserIface);
          FileSystem.getInstance().setPendingOpeartion(op);
          new InitVirtualWyseChannel(mBrowserIface.getCurrentClickedFiles().get(0).fullJID(), 
              mBrowserIface, null).start();
        }
        break;
      default:
        LogWrapper.e("Unhandled id ("+resource+") for FileOptionsMenuDialog.");
        break;
      }
  }
  
  /**
   * Requires all four at once: streaming enabled, PARTNER set to NONE, an FA of 1 on the first
   * file, and an HTTP streaming capability of exactly 1.
   */
  private boolean canStreamVideo() {
    
    return AppUtils.isVideoStreamingEnabled() &&
           Conf.PARTNER == Partner.NONE &&
           mBrowserIface.getCurrentClickedFiles().get(0).getFA() == 1 &&
           mBrowserIface.isHttpStreamingCapable() == 1;
  }
  
  @Override
  protected void prepareDialog() {
  
  // The list is cleared before it is refilled, so preparing the dialog again does not duplicate
  // entries.
  itemList.clear();
  populateItemList();
  
  if (mBrowserIface != null && mBrowserIface.getCurrentClickedFiles() != null 
        && mBrowserIface.getCurrentClickedFiles().get(0) != null) {

    // Files of type 1 cannot be edited.
    if (mBrowserIface.getCurrentClickedFiles().get(0).getType() == 1) {
      remove(R.string.edit);
    }
    
    if (!canStreamVideo()) {
      remove(R.string.play);
    }
    
    // An FT of 3 removes both transfer and share.
    if (mBrowserIface.getCurrentClickedFiles().get(0).getFT() == 3) {
      remove(R.string.transfer);
      remove(R.string.share);
    }
    
    // A file whose JID is "local" lives on this device, so there is nothing to open remotely.
    if ("local".equals(mBrowserIface.getCurrentClickedFiles().get(0).fullJID())) {
      remove(R.string.open_remotely);
    }
    
    // Outside SOFTBANK, play and open remotely are always removed, whatever the earlier checks
    // decided. SOFTBANK keeps them but drops share for files on a remote host.
    switch (AppUtils.getPartnerType()) {
    case SOFTBANK:
      if (isRemoteFile()) {
        remove(R.string.share);
      } 
      break;
    default:
      remove(R.string.play);
      remove(R.string.open_remotely);
      break;
    }
    
  } else {
    LogWrapper.e("The callback was null or clicked files was null, should never happen!");
  }
  }
  
  /**
   * A null JID counts as not remote, just as "local" does.
   */
  private boolean isRemoteFile() {
    return mBrowserIface != null && 
        mBrowserIface.getCurrentClickedFiles() != null &&
        mBrowserIface.getCurrentClickedFiles().get(0) != null &&
        mBrowserIface.getCurrentClickedFiles().get(0).fullJID() != null &&
        (!mBrowserIface.getCurrentClickedFiles().get(0).fullJID().equals("local"));
  }

}
