/*
 * Opens an item picked from a search result list. A plain file is opened on the device, or, if it
 * is remote and within the size limit, downloaded and then opened. A folder replaces the file list
 * with that folder's contents and switches to the file view. An item with no JID has no live
 * connection, so the connection list is shown instead.
 */
package com.welletro.pocketcloudfree.filebrowser.clicklisteners;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.filebrowser.fragments.FilesList;
import com.welletro.pocketcloudfree.filebrowser.utils.Constants;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JSONFile;
import com.welletro.pocketcloudfree.runnables.FileOpenerRunnable;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.io.File;

public class SearchListListener implements AdapterView.OnItemClickListener {

  private BrowserInterface mBrowserInterface;
  private ArrayAdapter<JSONFile> mAdapter;

  public SearchListListener(ArrayAdapter<JSONFile> adapter, BrowserInterface bi) {
    mAdapter = adapter;
    mBrowserInterface = bi;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // position indexes the adapter this listener was built with, so that adapter must be the one
    // backing the clicked list.
    JSONFile f = mAdapter.getItem(position);

    // File type 2 is a raw file, 3 is a directory.
    if (f.getFT() == 2) {
      if (f.fullJID() == null) {
        mBrowserInterface.showConnections();
      } else if (f.fullJID().equals("local")) {
        // Run through file launcher.
        FileOpenerRunnable opener = new FileOpenerRunnable(mBrowserInterface, f.getFullPath());
        opener.run();
      } else {
        // Check for file size limiting.
        if (mBrowserInterface.isFileSizeLimited(f.getFS())) {
          mBrowserInterface.showTooBigFileDialog();
        } else {
          LogWrapper.i("This could be a preview - search listener?");
          IOUtils.downloadAndOpen(IOUtils.getDownloadHome(), f,
              mBrowserInterface, R.string.action_viewing, true);
        }
      }
    } else if (f.getFT() == 3) {
      if (f.fullJID() == null) {
        mBrowserInterface.showConnections();
        return;
      }
      // The fragment is reset before it is filled: old rows and files are cleared, the
      // global-search flag is turned off and the host is set to the folder's own.
      FilesList filesListFragment = mBrowserInterface.getFilesListFragment();
      filesListFragment.clearView();
      filesListFragment.clearFiles();
      filesListFragment.setGlobalSearchResult(false);
      filesListFragment.setCurrentMac(f.getHostID());

      LogWrapper.v("setting last looked at folder:" + f.getFullPath());
      // Both branches mark the fragment to go back to search and push the folder name onto its
      // history before listing the folder.
      if (f.fullJID().equals("local")) {
        filesListFragment.setGoBackToSearch(true);
        filesListFragment.addToHistory("", f.getFN(), filesListFragment.getHistoryArray(), "",
            false, 0);
        mBrowserInterface.setCurrentLookedAtFolder(f.getFullPath());
        filesListFragment.showLocalFileSystem(new File(f.getFullPath()), Constants.SHOW_ALL);
      } else {
        mBrowserInterface.setCurrentLookedAtFolder(f.getFullPath());
        filesListFragment.setGoBackToSearch(true);
        filesListFragment.addToHistory("", f.getFN(), filesListFragment.getHistoryArray(), "",
            false, 0);
        // A remote folder is listed by sending an XMPP file request, with the same type code 3, to
        // the folder's host instead of reading the disk.
        XmppMessages.sendFileRequest(3, f.getFullPath(), f.fullJID());
      }
      filesListFragment.notifyDataChanged();
      mBrowserInterface.showFiles();

    }
  }
}
