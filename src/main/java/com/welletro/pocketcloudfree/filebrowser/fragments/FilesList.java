/*
 * Shows one folder listing at a time in a ListView, for local storage or for a remote machine
 * reached through XMPP file requests, with a breadcrumb path bar built from a stack of History
 * entries. Tapping a folder pushes a History entry. A local folder is then listed directly, while
 * a remote one is requested with a loading spinner that stays until notifyDataChanged runs. The
 * back button pops the stack and reloads the popped entry's path. The activity type reported by
 * BrowserInterface (regular, copy-to, move-to, upload) changes what taps do and where the
 * drop-here button copies or moves to. While visible, the fragment is the "filelist" session
 * listener and turns link and HTTP error callbacks into an email chooser or error dialogs;
 * onAttach must run before onCreateView, which uses the browser interface.
 */
package com.welletro.pocketcloudfree.filebrowser.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.SupportActivity;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.actionbar.ActionBarCallback;
import com.welletro.pocketcloudfree.adapters.FileArrayAdapter;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.cloud.AuthTracker;
import com.welletro.pocketcloudfree.cloud.PocketCloudSession;
import com.welletro.pocketcloudfree.cloud.SessionListener;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.filebrowser.clicklisteners.CopyMoveListener;
import com.welletro.pocketcloudfree.filebrowser.phone.FileBrowserListActivity;
import com.welletro.pocketcloudfree.filebrowser.utils.Constants;
import com.welletro.pocketcloudfree.filebrowser.utils.History;
import com.welletro.pocketcloudfree.filebrowser.utils.RequestMoreListener;
import com.welletro.pocketcloudfree.fileoperations.FileSystem;
import com.welletro.pocketcloudfree.fileoperations.Pair;
import com.welletro.pocketcloudfree.helper.EmailHelper;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JSONFile;
import com.welletro.pocketcloudfree.runnables.FileOpenerRunnable;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import org.apache.http.HttpStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FilesList extends ParentFragment implements SessionListener
{
   private View dropHereView;
   private com.welletro.pocketcloudfree.adapters.FileArrayAdapter adapter;
   private ListView listView;
   private CopyMoveListener copyToListener;
   /**
    * Navigation stack. The last entry supplies the path bar that is drawn, and
    * handleBackButtonPressed pops entries while more than one remains, otherwise it leaves the
    * browser.
    */
   private List<com.welletro.pocketcloudfree.filebrowser.utils.History> historyArray = new ArrayList<com.welletro.pocketcloudfree.filebrowser.utils.History>();
   private Button dropHereButton;
   private Button cancel;
   private JSONFile copiedFile = null;
   private LinearLayout pathlayout;
   private BrowserInterface mBrowserInterface;
   /**
    * Path last shown by updateBrowserPath, stored without its trailing separator; returned by
    * getLastVisited and cleared by clearView.
    */
   private String justVisitedPath = null;
   
   private String lastClicked = null;
   /**
    * Path of the History entry most recently popped by the back button.
    */
   private String lastDeleted = "";
   
   /**
    * Label that addToHistory appends as the newest path bar tab; when null, the new History entry
    * reuses the previous bar unchanged.
    */
   private String lastClickedName = null;
   /**
    * Parent path stored in the next History entry for remote folder taps and breadcrumb clicks.
    * updateBrowserPath sets it to the path just shown, and the request methods null it, so a tap
    * made before the next updateBrowserPath records no entry because addToHistory ignores a null
    * parent.
    */
   private String pathToSaveToHistory = null;
   
   /**
    * Host id of the machine whose files are shown, or "local" for the device's own storage.
    */
   private String currentlyClookedAtMachineMac = null;
   
   /**
    * When true and at most one History entry remains, back returns to the search results instead
    * of the connection list.
    */
   private boolean goBackToSearch = false;
   
   private ActionBarCallback callback;
   
   private boolean isGlobalSearchResult = false;
   
   /**
    * Only read by the log messages in the session callbacks.
    */
   private boolean isHidden = false;
   
   private int currentIndex;
   
   private View emptyListView;
   
   /**
    * Share email strings are loaded in onAttach because onReceiveLink may run when no resources
    * lookup is convenient; cloud links use bodyCloud and direct links bodyDirect.
    */
   private String bodyCloud;
   private String bodyDirect;
   private String subject;
   
   /**
    * Last item tapped or long-pressed. Its fullJID decides whether refresh and back use the local
    * file system, a remote request, or the connection list.
    */
   private JSONFile lastClickedJsonFile;
   
   /**
    * Scroller around the path bar; after each update it is scrolled fully right so the deepest
    * folder stays visible.
    */
   private HorizontalScrollView sideScroll;
   
   /**
    * Closes the whole hosting activity, the cancel action of the drop-here bar.
    */
   private View.OnClickListener cancelListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
         mBrowserInterface.getActivity().finish();
      }
   };
   
   /**
    * Casts the host to both BrowserInterface and ActionBarCallback, so a host implementing either
    * one alone fails here with a ClassCastException.
    */
   @Override
   public void onAttach(SupportActivity activity)
   {
      super.onAttach(activity);
      mBrowserInterface = (BrowserInterface) activity;
      callback = (ActionBarCallback) activity;
      subject = activity.asActivity().getResources().getString(R.string.share_email_subject);
      bodyCloud = activity.asActivity().getResources().getString(R.string.share_cloud_link_body);
      bodyDirect = activity.asActivity().getResources().getString(R.string.share_direct_link_body);
      
   }
   
   /**
    * Inflates with a null parent. The single CopyMoveListener created here is later retargeted
    * through updateCopyToListener rather than replaced, and the adapter is built from
    * mBrowserInterface, so onAttach must already have run.
    */
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.phone_filebrowser_files_list, null);
      pathlayout = (LinearLayout) view.findViewById(R.id.path_layout_id);
      emptyListView = view.findViewById(R.id.empty_list);
      listView = (ListView) view.findViewById(R.id.file_browser_fileslist_id);
      // Long presses are routed to this fragment's onCreateContextMenu.
      listView.setOnCreateContextMenuListener(this);
      listView.setOnItemClickListener(listener);
      
      dropHereView = view.findViewById(R.id.drop_here_layout);
      dropHereButton = (Button) view.findViewById(R.id.drop_here_button);
      copyToListener = new CopyMoveListener(mBrowserInterface, Constants.ParentFileBrowserActivity);
      dropHereButton.setOnClickListener(copyToListener);
      
      cancel = (Button) view.findViewById(R.id.drop_here_cancel);
      cancel.setOnClickListener(cancelListener);
      
      sideScroll = (HorizontalScrollView) view.findViewById(R.id.path_scroller);
      
      adapter = new com.welletro.pocketcloudfree.adapters.FileArrayAdapter(mBrowserInterface.getBrowserApplicationContext(),
         R.layout.row_search, mBrowserInterface);
      
      listView.setAdapter(adapter);
      
      return view;
   }
   
   public FileArrayAdapter getAdapter()
   {
      return adapter;
   }
   
   /**
    * Tap handling, in order: the new-folder placeholder opens a dialog. A raw file outside
    * pick-and-return and upload modes is opened. An upload-mode raw file is returned to the
    * caller. Any folder is navigated into.
    */
   private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
   {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
         
         // The placeholder row opens the activity's managed dialog with this id instead of
         // navigating.
         if (getAdapter().getItem(position).isNewFolderItem())
         {
            getSafeActivity().showDialog(1050);
         } else
         {
            lastClickedJsonFile = getAdapter().getItem(position);
            
            // Only a raw file, outside pick-and-return mode and outside upload mode, takes this
            // branch; every other tap falls to the else block.
            if (mBrowserInterface.isPickAndReturn() == false && lastClickedJsonFile.isRawFile() && !isUploadOperation())
            {
               
               // A null fullJID sends the user back to the connection list instead of opening
               // anything.
               if (lastClickedJsonFile.fullJID() == null)
               {
                  mBrowserInterface.showConnections();
               } 
               else if (lastClickedJsonFile.fullJID().equals("local"))
               {
                  FileOpenerRunnable launcher = new FileOpenerRunnable(mBrowserInterface, lastClickedJsonFile.getFullPath());
                  launcher.run();
               } 
               else if (!mBrowserInterface.isFileSizeLimited(lastClickedJsonFile.getFS()))
               {
                  LogWrapper.i("This could be a preview - file list?");
                  // Remote files under the size limit are downloaded into the download home and
                  // then opened.
                  IOUtils.downloadAndOpen(IOUtils.getDownloadHome(), lastClickedJsonFile, mBrowserInterface,
                     R.string.action_viewing, true);
               } 
               else
               {
                  // Over the size limit, unsubscribed users get the too-big dialog; subscribed
                  // users see nothing happen.
                  if (AppUtils.isSubscribed() == false)
                  {
                     mBrowserInterface.showTooBigFileDialog();
                  } 
               }
               
            } else
            {
               // In upload mode a raw file is the chosen upload source.
               if (mBrowserInterface.isPickAndReturn() == false && lastClickedJsonFile.isRawFile() && isUploadOperation())
               {
                  if (!mBrowserInterface.isFileSizeLimited(lastClickedJsonFile.getFS()))
                  {
                     String uploading = getResources().getString(R.string.uploading);
                     String formatted = String.format(uploading, lastClickedJsonFile.getFN());
                     Toast.makeText(getSafeActivity(), formatted, Toast.LENGTH_LONG).show();
                     // Returns an ACTION_PICK intent carrying a file Uri built from the item's
                     // full path. The return skips the folder handling below once the activity is
                     // finishing.
                     getSafeActivity().setResult(Activity.RESULT_OK,
                        new Intent(Intent.ACTION_PICK, Uri.fromFile(new File(lastClickedJsonFile.getFullPath()))));
                     getSafeActivity().finish();
                     return;
                  } else
                  {
                     if (AppUtils.isSubscribed() == false)
                     {
                        mBrowserInterface.showTooBigFileDialog();
                     }
                  }
               }
               
               if (lastClickedJsonFile.isFolder())
               {
                  // The old rows are cleared first so they are not shown while the new folder
                  // loads.
                  clearFiles();
                  // tempParent is the listing's parent path from the item's header. Local children
                  // are joined with "/" (for example "/sdcard" + "/" + "Music"), while remote
                  // children are joined by plain concatenation with the tag.
                  String tempParent = lastClickedJsonFile.getHeader().getBf();
                  if (historyArray.size() > 0 && historyArray.get(0).equals("") && tempParent.equals("")
                     && lastClicked == null)
                  {
                     lastClicked = lastDeleted;
                  }
                  // lastClicked keeps the tag of the folder being opened.
                  lastClicked = lastClickedJsonFile.getTG();
                  lastClickedName = lastClickedJsonFile.getFN();
                  
                  if (lastClickedJsonFile.fullJID() == null)
                  {
                     LogWrapper.e("Something went offline and wasn't updated properly.");
                     mBrowserInterface.showConnections();
                  } 
                  else if (lastClickedJsonFile.fullJID().equals("local"))
                  {
                     // Replaces the paging scroll listener with an inert one so scrolling the new
                     // folder cannot ask for more entries of the previous one.
                     clearMoreScroller();
                     setUpDropButtonLocation(tempParent + "/" + lastClickedJsonFile.getTG(),
                        "local");
                     File f = new File(tempParent + "/" + lastClickedJsonFile.getTG());
                     mBrowserInterface.setCurrentLookedAtFolder(f.getAbsolutePath());
                     // The local entry records tempParent as its parent, so back returns to the
                     // folder this one was opened from.
                     addToHistory(tempParent, lastClickedName, historyArray, tempParent + "/"
                        + lastClickedJsonFile.getTG(), false, 0);
                     // The bar is hidden here; showLocalFileSystem redraws it through
                     // updateBrowserPath and fillPathLayout, which makes it visible again when the
                     // history has tabs.
                     pathlayout.setVisibility(View.GONE);
                     
                     // A copy-to destination must be a folder, so only folders are listed in that
                     // mode.
                     if (isCopyToOperation())
                     {
                        showLocalFileSystem(f, Constants.SHOW_FOLDERS_ONLY);
                        if (isNormalOperation()) callback.prepareMenuItems();
                     } 
                     else
                     {
                        showLocalFileSystem(f, Constants.SHOW_ALL);
                        callback.prepareMenuItems();
                     }
                     
                  } 
                  else
                  {
                     clearMoreScroller();
                     // The remote entry takes its parent from pathToSaveToHistory; if a request
                     // method has nulled it, addToHistory records nothing.
                     addToHistory(pathToSaveToHistory, lastClickedName, historyArray, tempParent
                        + lastClickedJsonFile.getTG(), false, 0);
                     pathlayout.setVisibility(View.GONE);
                     // The spinner and action bar progress stay on until the reply fills the
                     // adapter and notifyChange hides the spinner.
                     setLoading();
                     callback.setProgressIndicatorEnabled(true);
                     String reqterm = tempParent + lastClickedJsonFile.getTG();
                     String seperator = "";
                     
                     // Only items whose FT is 3 get a separator detected from the joined path and
                     // appended; other types are requested with the bare joined path.
                     if (lastClickedJsonFile.getFT() == 3)
                     {
                        seperator = IOUtils.detectFileSeperatorType(reqterm);
                     }
                     
                     // The current folder and the requested path are built the same way, so later
                     // refreshes ask for exactly this path.
                     mBrowserInterface.setCurrentLookedAtFolder(tempParent + lastClickedJsonFile.getTG() + seperator);
                     XmppMessages.sendFileRequest(lastClickedJsonFile.getFT(),
                        tempParent + lastClickedJsonFile.getTG() + seperator, lastClickedJsonFile.fullJID());
                  }
               }
            }
         }
         
      }
      
   };
   
   public FilesList()
   {
      super();
   }
   
   /**
    * Click handler for one breadcrumb tab, holding the tab's path, its position in the bar and its
    * label.
    */
   private class PathHandlerListener implements View.OnClickListener
   {
      private String mPathToGoTo;
      private int index = 0;
      private String lastclicked;
      
      public PathHandlerListener(String pathToGoTo, FileArrayAdapter files, int index, String lastclicked)
      {
         mPathToGoTo = pathToGoTo;
         this.index = index;
         this.lastclicked = lastclicked;
      }
      
      public void onClick(View v)
      {
         // The tab's label becomes lastClickedName, so addToHistory re-appends this tab after
         // trimming. For example, a bar [A, B, C] clicked on B at index 1 drops indices 2 and 1,
         // leaving [A], then appends B to give [A, B].
         setLastClicked(this.lastclicked);
         // The machine name is looked up only for the log line.
         String computerName = ConnectionManager.getInstance().getByHID(getCurrentMac()).name();
         LogWrapper.i("Sending refresh info for computer " + computerName + ", path=" + mPathToGoTo);

         // A new History entry is pushed only when the target differs from the current folder, so
         // clicking the current tab adds no duplicate.
         if (mBrowserInterface.getCurrentLookedAtFolder() != null
            && mBrowserInterface.getCurrentLookedAtFolder().equals(mPathToGoTo) == false)
         {
            addToHistory(pathToSaveToHistory, lastClickedName, historyArray, mPathToGoTo, true, index);
         }
         
         // The current folder is stored with a trailing separator of the detected kind, and an
         // empty path is stored as is. The refresh itself is sent with the path unchanged, and the
         // host must be a FileBrowserListActivity.
         String seperator = IOUtils.detectFileSeperatorType(mPathToGoTo);
         if (!StringUtils.isEmpty(mPathToGoTo))
         {
            if (mPathToGoTo.endsWith(seperator))
            {
               mBrowserInterface.setCurrentLookedAtFolder(mPathToGoTo);
            } else
            {
               mBrowserInterface.setCurrentLookedAtFolder(mPathToGoTo + seperator);
            }
         } else
         {
            mBrowserInterface.setCurrentLookedAtFolder(mPathToGoTo);
         }
         ((FileBrowserListActivity) getSafeActivity()).refresh(getCurrentMac(), mPathToGoTo);
      }
      
   }
   
   /**
    * Returns "local" for the device itself. For a remote host it scans the discovered connections
    * and returns the address of the one whose host id matches. It returns null when no machine is
    * set or no connection matches.
    */
   public String getCurrentFullJID()
   {
      String s = null;
      if (currentlyClookedAtMachineMac != null)
      {
         if (!currentlyClookedAtMachineMac.equals("local"))
         {
            List<SessionInfo> cons = ConnectionManager.getInstance().getDiscoveredConnections(true);
            for (SessionInfo con : cons)
            {
               if (con.hostId().equals(currentlyClookedAtMachineMac)) return con.address();
            }
         } else
         {
            s = "local";
         }
      }
      return s;
   }
   
   public void setCurrentMac(String mac)
   {
      this.currentlyClookedAtMachineMac = mac;
   }
   
   public String getCurrentMac()
   {
      return currentlyClookedAtMachineMac;
   }
   
   /**
    * The method that fills the actual layout with paths. the layout is just a place holder for this to fill.
    * 
    * @param layout - the layout will fill with the path info.
    * @param con - the context
    * @param historyArray - the history whose last entry provides the path items.
    * @param mac - the mac of the current machine
    */
   public void fillPathLayout(LinearLayout layout, Context con, List<com.welletro.pocketcloudfree.filebrowser.utils.History> historyArray,
      String mac)
   {
      // Layout is picked by index in the full list: one tab uses the single layout, otherwise the
      // first uses the start layout, the last the end layout and the rest the middle layout. For
      // example, three tabs give start, middle, end. Null pairs or labels are skipped without
      // shifting the other tabs' layouts.
      List<Pair<String, String>> items = null;
      
      if (!historyArray.isEmpty())
      {
         items = historyArray.get(historyArray.size() - 1).getTopPathBar();
      }
      
      // With no history, or an empty bar in the last entry, the whole bar is hidden.
      if (items == null || items.size() == 0)
      {
         layout.setVisibility(View.GONE);
         return;
      } 
      else
      {
         layout.setVisibility(View.VISIBLE);
      }
      
      if (IOUtils.detectFileSeperatorType(items.get(items.size() - 1).getFirst()).equals("\\"))
      {
         
      }
      
      // Old tabs are removed before re-adding so repeated calls do not stack duplicates.
      layout.removeAllViews();
      LayoutInflater inflater = (LayoutInflater) mBrowserInterface.getActivity().getApplicationContext()
         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      
      for (int i = 0; i < items.size(); i++)
      {
         if (items.get(i) == null || items.get(i).getSecond() == null) continue;
         
         if (items.size() == 1)
         {
            View view = inflater.inflate(R.layout.path_start_single, null);
            view.findViewById(R.id.path_click_id).setOnClickListener(
               new PathHandlerListener(items.get(i).getFirst(), getAdapter(), i, items.get(i).getSecond()));
            ((TextView) view.findViewById(R.id.foldername)).setText(items.get(i).getSecond());
            layout.addView(view);
         } 
         else if (i == 0)
         {
            View view = inflater.inflate(R.layout.path_start, null);
            view.findViewById(R.id.path_click_id).setOnClickListener(
               new PathHandlerListener(items.get(i).getFirst(), getAdapter(), i, items.get(i).getSecond()));
            ((TextView) view.findViewById(R.id.foldername)).setText(items.get(i).getSecond());
            layout.addView(view);
         } 
         else if (i == (items.size() - 1))
         {
            View view = inflater.inflate(R.layout.path_end, null);
            view.findViewById(R.id.path_click_id).setOnClickListener(
               new PathHandlerListener(items.get(i).getFirst(), getAdapter(), i, items.get(i).getSecond()));
            ((TextView) view.findViewById(R.id.foldername)).setText(items.get(i).getSecond());
            layout.addView(view);
         } 
         else
         {
            View view = inflater.inflate(R.layout.path_middle, null);
            view.findViewById(R.id.path_click_id).setOnClickListener(
               new PathHandlerListener(items.get(i).getFirst(), getAdapter(), i, items.get(i).getSecond()));
            ((TextView) view.findViewById(R.id.foldername)).setText(items.get(i).getSecond());
            layout.addView(view);
         }
      }
   }
   
   /**
    * void method to update the location of where copy/move should place the new files.
    * 
    * @param path - the path where files will be moved/copied to
    * @param mac - the mac of the path
    */
   public void setUpDropButtonLocation(String path, String mac)
   {
      // Only copy-to and move-to modes retarget the drop button, passing the files currently
      // selected for the transfer.
      if (isTransferToOperation() && copyToListener != null)
      {
         copyToListener.updateCopyToListener(path, mac, mBrowserInterface.getCurrentClickedFiles());
      }
   }
   
   public void updateMenuVisibility(String path, String mac)
   {
      // In any mode but regular, the drop button is disabled while the path is empty and enabled
      // otherwise.
      if (!this.isNormalOperation())
      {
         if (StringUtils.isEmpty(path)) this.setDropButtonEnabled(false);
         else
         this.setDropButtonEnabled(true);
      }
   }
   
   public void clearLastClicked()
   {
      // Clears only the label, so the next history entry adds no new tab until a folder or
      // breadcrumb sets it again.
      lastClickedName = null;
   }
   
   public void setJustVisitedPath(String path)
   {
      this.justVisitedPath = path;
   }
   
   public void setPathToSaveToHistory(String path)
   {
      this.pathToSaveToHistory = path;
   }
   
   /**
    * Adds a new entry to the history, building its path bar from the previous entry.
    * 
    * @param prevDirectory - the first part of the path where the last 'level' is being put under
    * @param newTabToAdd - the last part of that path: /Div/SDK/Security - 'Security' will be pSecond 'under' /Div/SDK from
    *           pFirst
    */
   public void addToHistory(String prevDirectory, String newTabToAdd, List<History> historys, String currentpath, boolean isPathClickEvent, int index)
   {
      LogWrapper.v("Adding '" + newTabToAdd + "' to the file path.");

      // Each non-empty path gets the separator detected for it appended (the current path only
      // when it lacks one), so bar paths and stored parents carry a trailing separator of their own kind.
      if (!com.welletro.pocketcloudfree.utils.StringUtils.isEmpty(currentpath))
      {
         LogWrapper.i("The current path (pre path seperator work): " + currentpath);
         String sep = IOUtils.detectFileSeperatorType(currentpath);
         if (sep == null || !currentpath.endsWith(sep))
         {
            currentpath = currentpath + sep;
         }
      } 
      else
      {
         LogWrapper.w("Is this a valid case for current path?");
      }
      
      if (!com.welletro.pocketcloudfree.utils.StringUtils.isEmpty(prevDirectory))
      {
         LogWrapper.i("The previously accessed directory: " + prevDirectory);
         String sep = IOUtils.detectFileSeperatorType(prevDirectory);
         prevDirectory = prevDirectory + sep;
      } 
      else
      {
         LogWrapper.w("Is this a valid case?");
      }
      
      LogWrapper.v("Adding to history currentpath: " + currentpath);
      LogWrapper.v("Adding to history previous directory: " + prevDirectory);
      // A null parent records nothing at all, leaving the history unchanged.
      if (prevDirectory != null)
      {
         List<Pair<String, String>> tempUiList;
         
         if (historys.size() > 0)
         {
            // The previous bar is copied so earlier entries keep their own bars. A breadcrumb
            // click then removes every tab from the clicked index to the end.
            tempUiList = new ArrayList<Pair<String, String>>(historys.get(historys.size() - 1).getTopPathBar());
            if (isPathClickEvent)
            {
               for (int i = tempUiList.size() - 1; i >= index; i--)
               {
                  tempUiList.remove(i);
               }
            }
         } 
         else
         {
            tempUiList = new ArrayList<Pair<String, String>>();
         }
         
         // Without a label the entry reuses the copied bar as it is.
         if (newTabToAdd != null)
         {
            tempUiList.add(new Pair<String, String>(currentpath, newTabToAdd));
         }
         historys.add(new History(prevDirectory, tempUiList));
      }
      
   }
   
   public void updateBrowserPath(String path, String mac, int issearch)
   {
      // One trailing separator is stripped, so "/sdcard/Music/" becomes "/sdcard/Music". This
      // stripped form is what is stored and handed to the copy/move listener.
      String sep = IOUtils.detectFileSeperatorType(path);
     
      if (sep != null && !sep.equals("") && path.endsWith(sep))
      {
         path = path.substring(0, path.length() - 1);
      }
      
      setCurrentMac(mac);
      justVisitedPath = path;
      pathToSaveToHistory = path;
          
      List<String> macsforsearch = new ArrayList<String>();
      macsforsearch.add(mac);
      fillPathLayout(pathlayout, mBrowserInterface.getActivity(), historyArray, mac);
     
      if (isTransferToOperation() && copyToListener != null)
      {
         copyToListener.updateCopyToListener(path, mac, mBrowserInterface.getCurrentClickedFiles());
      }
      // this scroll to is for the path, when it's too long.
      sideScroll.post(new Runnable()
      {
         @Override
         public void run()
         {
            if (getSafeActivity().isFinishing() == false) sideScroll.fullScroll(View.FOCUS_RIGHT);
         }
      });
      
   }
   
   public void setLastClicked(String clicked)
   {
      this.lastClickedName = clicked;
   }
   
   public void hidePath()
   {
      pathlayout.setVisibility(View.GONE);
   }
   
   public void setDropButtonEnabled(boolean val)
   {
      dropHereButton.setEnabled(val);
      if (val)
      {
          dropHereButton.setOnClickListener(copyToListener);
      }
      
   }
   
   public void setDropHereVisibility(int v)
   {
      dropHereView.setVisibility(v);
   }
   
   /**
    * Shows the files and folders directly under the folder passed in.
    * 
    * @param f The folder to show
    * @param attributes The type of filter to be applied.
    */
   public void showLocalFileSystem(File f, int attributes)
   {
      // A path that is not a directory is ignored entirely, leaving the list as the caller left
      // it.
      mBrowserInterface.setCurrentFileDisplayType(0);
      
      if (f.isDirectory())
      {
         mBrowserInterface.setCurrentLookedAtFolder(f.getAbsolutePath());
         updateBrowserPath(f.getAbsolutePath(), "local", 0);
         setCurrentMac("local");
         fillPathLayout(pathlayout, mBrowserInterface.getActivity(), historyArray, "local");
         // listFiles may return null for an unreadable folder, and then the adapter keeps its old
         // contents.
         convertFilesToJsonFile(f.listFiles(), attributes, 0, mBrowserInterface,
            getAdapter());
         notifyDataChanged();
         callback.setProgressIndicatorEnabled(false);
      }
   }
   
   private void setLoading()
   {
      // The spinner lives inside the list's empty view, so it shows only while the adapter is
      // empty.
      emptyListView.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
   }
   
   public void notifyDataChanged()
   {
      // The refresh is posted to the browser's handler, so callers on other threads do not touch
      // the adapter directly.
      mBrowserInterface.getBrowserHandler().post(new Runnable()
      {
         @Override
         public void run()
         {
            notifyChange();
         }
      });
   }
   
   public void notifyChange()
   {
      // Notifying the adapter also hides the loading spinner, which ends the loading state set by
      // setLoading.
      adapter.notifyDataSetChanged();
      emptyListView.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
   }
   
   public void setScrollListener(RequestMoreListener listener)
   {
      listView.setOnScrollListener(listener);
   }
   
   /**
    * Converts all files passed in to JSONFile, and add them to result list depending
    * on the attribute set.
    * 
    * @param files The files user wants to convert
    * @param att The attribute for retriving files such as All or Folder_only
    * @param type The file system type
    * @param binterface The interface
    * @param adapterList The files list to be displayed
    * @return the filled adapter
    */
   private FileArrayAdapter convertFilesToJsonFile(File[] files, int att, int type, BrowserInterface binterface,
                                                   FileArrayAdapter adapterList)
   {
      // The adapter is cleared only when a file array is given. Files that fail conversion are
      // skipped. SHOW_ALL keeps everything and SHOW_FOLDERS_ONLY keeps folders, and any other
      // filter value adds nothing.
      if (files != null)
      {
         adapterList.clear();
         JSONFile jsonFile;
         for (int i = 0; i < files.length; i++)
         {
            jsonFile = IOUtils.convertFileToJson(files[i], type);
            if (jsonFile != null)
            {
               if (Constants.SHOW_ALL == att)
               {
                  adapterList.add(jsonFile);
               } else if (Constants.SHOW_FOLDERS_ONLY == att && jsonFile.isFolder())
               {
                  adapterList.add(jsonFile);
               }
            }
         }
      }
      return adapterList;
   }
   
   public void requestMoreFile(String bf, String tg, String fullJID)
   {
      // Sends request type 1 for bf + tg with a detected trailing separator, passing the folder
      // name with that separator as the extra argument. Clearing pathToSaveToHistory makes taps
      // before the next updateBrowserPath record no history.
      setPathToSaveToHistory(null);
      setLoading();
      callback.setProgressIndicatorEnabled(true);
      // determine what type of seperator to use
      // request a folder 1
      String seperator = IOUtils.detectFileSeperatorType(bf + tg);
      XmppMessages.sendFileRequest(1, bf + tg + seperator, fullJID, tg + seperator);
      
      pathlayout.setVisibility(View.GONE);
      
   }
   
   /**
    * Sends a type 3 request for the given path and hides the bar until the reply redraws it.
    */
   public void requestFileExplorer(String path, String fullJID)
   {
      setPathToSaveToHistory(null);
      setLoading();
      callback.setProgressIndicatorEnabled(true);
      XmppMessages.sendFileRequest(3, path, fullJID);
      pathlayout.setVisibility(View.GONE);
   }
   
   public void clearMoreScroller()
   {
      // An inert listener with null arguments and zero count replaces any paging listener.
      listView.setOnScrollListener(new RequestMoreListener(null, null, null, null, null, null, 0, false));
   }
   
   /**
    * Reloads the view of lastClickedJsonFile. For a local item it relists the folder itself, or
    * the parent of a file. For a remote item it requests the current folder, or the item's own
    * full path when refreshFullPath is true. With no item it requests the empty path from the
    * current machine's address.
    */
   public void refreshLastView(boolean refreshFullPath)
   {
      setPathToSaveToHistory(null);
      if (lastClickedJsonFile != null)
      {
         if (lastClickedJsonFile.fullJID() == null)
         {
            mBrowserInterface.showConnections();
         } 
         else if (lastClickedJsonFile.fullJID().equals("local"))
         {
            clearFiles();
            String path = "";
            if (lastClickedJsonFile.isFolder()) path = lastClickedJsonFile.getFullPath();
            else if (lastClickedJsonFile.isRawFile()) path = IOUtils.getFilePath(lastClickedJsonFile.getFullPath());
            
            File f = new File(path);
            showLocalFileSystem(f, 0);
            callback.prepareMenuItems();
         } 
         else
         {
            clearFiles();
            setLoading();
            callback.setProgressIndicatorEnabled(true);
            
            if (!refreshFullPath)
            {
               LogWrapper.v("Refreshing currently viewed directory " + mBrowserInterface.getCurrentLookedAtFolder());
               XmppMessages.sendFileRequest(3, mBrowserInterface.getCurrentLookedAtFolder(),
                  lastClickedJsonFile.fullJID());
            } else
            {
               LogWrapper.v("Full refresh of " + lastClickedJsonFile.getFullPath());
               XmppMessages.sendFileRequest(3, lastClickedJsonFile.getFullPath(),
                  lastClickedJsonFile.fullJID());
            }
         }
      }
      else
      {
         XmppMessages.sendFileRequest(3, "", getCurrentFullJID(), null);
      }
      
   }
   
   public void showFileBrowser(SessionInfo connection)
   {
      // Starts a remote session's browsing at its root by requesting the empty path with type 3.
      clearFiles();
      String fullJID = connection.fullJID();
      setLoading();
      callback.setProgressIndicatorEnabled(true);
      XmppMessages.sendFileRequest(3, "", fullJID);
   }
   
   public String getLastVisited()
   {
      return justVisitedPath;
   }
   
   /**
    * Resets all navigation state. Drawing with the emptied history hides the bar, and the files
    * paging listener is replaced by an inert one.
    */
   public void clearView()
   {
      setGoBackToSearch(false);
      justVisitedPath = null;
      lastClickedName = null;
      setPathToSaveToHistory(null);
      historyArray.clear();
      fillPathLayout(pathlayout, mBrowserInterface.getActivity(), historyArray, null);
      pathlayout.setVisibility(View.GONE);
      mBrowserInterface.setFilesMoreListener(new RequestMoreListener(null, null, null, null, null, null, 0, false));
   }
   
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      // After a rotation the bar is re-laid out, so it is scrolled back to its right end.
      sideScroll.post(new Runnable()
      {
         @Override
         public void run()
         {
            if (getSafeActivity().isFinishing() == false)
            {
               sideScroll.fullScroll(View.FOCUS_RIGHT);
            }
         }
      });
   }
   
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
   {
      
      // Long presses act only in regular mode outside pick-and-return. Rather than filling the
      // context menu, the item is checked and passed alone to the browser's file menu. Root
      // folders are excluded.
      if (mBrowserInterface.isPickAndReturn() == false && isNormalOperation())
      {
         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
         JSONFile clicked = getAdapter().getItem(info.position);
         
         if (clicked.isNewFolderItem())
         {
            getSafeActivity().showDialog(1050);
         } 
         else
         {
            lastClickedJsonFile = clicked;
            if (clicked.isRawFile() || (clicked.isFolder() && !clicked.isRootFolder()))
            {
               List<JSONFile> copiedFile = new LinkedList<JSONFile>();
               clicked.setChecked(true);
               copiedFile.add(clicked);
               view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
               mBrowserInterface.showFileMenu(copiedFile);
            }
         }
      }
   }
   
   public FileArrayAdapter getFiles()
   {
      return getAdapter();
   }
   
   public void clearFiles()
   {
      adapter.clear();
   }
   
   public int getPathCount()
   {
      // Zero when the history list has been set to null.
      return historyArray != null ? historyArray.size() : 0;
   }
   
   public void handleBackButtonPressed()
   {
      
      // Both are cleared so going back pushes no stale tab or parent into the history.
      pathToSaveToHistory = null;
      lastClickedName = null;
      // With more than one entry the newest is popped and its path reloaded. For example, [E0, E1]
      // pops E1 and shows E1's path, and the next back, with one entry left, leaves the browser.
      // If lastClickedJsonFile is null, only the pop happens and nothing is reloaded.
      if (historyArray.size() > 1)
      {
         String last = historyArray.get(historyArray.size() - 1).getPath();
         historyArray.remove(historyArray.size() - 1);
         lastDeleted = last;
         if (lastClickedJsonFile != null)
         {
            pathlayout.setVisibility(View.GONE);
            // A null fullJID empties the whole history before showing the connection list.
            if (lastClickedJsonFile.fullJID() == null)
            {
               historyArray.clear();
               mBrowserInterface.showConnections();
            } else
            {
               // A local path that is empty or no longer exists falls through to the app root
               // folder instead.
               if (lastClickedJsonFile.fullJID().equals("local") && !StringUtils.isEmpty(last)
                  && new File(last).exists())
               {
                  setUpDropButtonLocation(last, "local");
                  mBrowserInterface.setCurrentLookedAtFolder(last);
                  if (isCopyToOperation())
                  {
                     showLocalFileSystem(new File(last), Constants.SHOW_FOLDERS_ONLY);
                  } 
                  else
                  {
                     showLocalFileSystem(new File(last), Constants.SHOW_ALL);
                  }
                  if (isNormalOperation()) callback.prepareMenuItems();
               } 
               else if (lastClickedJsonFile.fullJID().equals("local"))
               {
                  mBrowserInterface.setFilesMoreListener(new RequestMoreListener(null, null, null, null, null, null, 0,
                     false));
                  setUpDropButtonLocation(FileSystem.APP_ROOT_FOLDER.getAbsolutePath(), "local");
                  if (isCopyToOperation())
                  {
                     showLocalFileSystem(FileSystem.APP_ROOT_FOLDER, Constants.SHOW_FOLDERS_ONLY);
                  } 
                  else
                  {
                     showLocalFileSystem(FileSystem.APP_ROOT_FOLDER, Constants.SHOW_ALL);
                  }
                  if (isNormalOperation()) callback.prepareMenuItems();
                  
               } 
               else if (!lastClickedJsonFile.fullJID().equals("local"))
               {
                  // Remote back resets paging, clears the rows and requests the popped path with
                  // type 3.
                  mBrowserInterface.setFilesMoreListener(new RequestMoreListener(null, null, null, null, null, null, 0,
                     false));
                  clearFiles();
                  mBrowserInterface.setCurrentLookedAtFolder(last);
                  setLoading();
                  callback.setProgressIndicatorEnabled(true);
                  XmppMessages.sendFileRequest(3, last, lastClickedJsonFile.fullJID());
               }
               adapter.notifyDataSetChanged();
               lastClicked = null;
            }
         }
      } 
      else
      {
         // At the bottom of the stack, upload mode closes the activity, regular browsing shows the
         // connection list, and a browser opened from search returns to the results.
         if (goBackToSearch == false)
         {
            if (isUploadOperation())
            {
               mBrowserInterface.getActivity().finish();
            } 
            else
            {
               mBrowserInterface.showConnections();
            }
         } 
         else
         {
            mBrowserInterface.setCameBackFromBrowser(true);
            mBrowserInterface.showSearchResults(null); // return to the orig searched one, so we'll just pass null.
         }
      }
      
   }
   
   public void setCopiedFile(JSONFile cpf)
   {
      this.copiedFile = cpf;
   }
   
   public JSONFile getCopiedFile()
   {
      return copiedFile;
   }
   
   public void showPath()
   {
      pathlayout.setVisibility(View.VISIBLE);
   }
   
   public boolean isGlobalSearchResult()
   {
      return isGlobalSearchResult;
   }
   
   public void setGlobalSearchResult(boolean isGlobalSearchResult)
   {
      this.isGlobalSearchResult = isGlobalSearchResult;
   }
   
   private boolean isCopyToOperation()
   {
      // The four mode checks compare the host's activity type with the Constants values; transfer
      // means copy-to or move-to.
      return mBrowserInterface.getActivityType() == Constants.FOR_COPY_TO;
   }
   
   private boolean isMoveToOperation()
   {
      return mBrowserInterface.getActivityType() == Constants.FOR_MOVE_TO;
   }
   
   private boolean isTransferToOperation()
   {
      return isCopyToOperation() || isMoveToOperation();
   }
   
   private boolean isUploadOperation()
   {
      return mBrowserInterface.getActivityType() == Constants.FOR_UPLOAD;
   }
   
   private boolean isNormalOperation()
   {
      return mBrowserInterface.getActivityType() == Constants.FOR_REGULAR;
   }
   
   public List<History> getHistoryArray()
   {
      // Recreated lazily because setHistoryArray may have stored null.
      if (historyArray == null) historyArray = new ArrayList<History>();
      return historyArray;
   }
   
   public void setHistoryArray(List<History> historyArray)
   {
      this.historyArray = historyArray;
   }
   
   public void setLastClickedJsonFile(JSONFile f)
   {
      this.lastClickedJsonFile = f;
   }
   
   public void setGoBackToSearch(boolean val)
   {
      goBackToSearch = val;
   }
   
   public void setCurrentlyLookedListIndex(int index)
   {
      currentIndex = index;
   }
   
   public int getCurrentlyLookedListIndex()
   {
      return currentIndex;
   }
   
   public void storeCurrentIndex()
   {
      // Saves the first visible row so the list position can be restored later.
      currentIndex = listView.getFirstVisiblePosition();
   }
   
   @Override
   public void onHiddenChanged(boolean hidden)
   {
      super.onHiddenChanged(hidden);
      isHidden = hidden;
      // The menu is refreshed on every visibility change. Only the visible list holds the
      // "filelist" callback slot, so a hidden list gets no session events.
      callback.prepareMenuItems();
      
      if (hidden == true)
      {
         LogWrapper.i("Unregistering filelist session callback.");
         PocketCloudSession.getInstance().unregisterCallback("filelist");
      } 
      else
      {
         LogWrapper.i("Registering session filelist callback.");
         PocketCloudSession.getInstance().registerCallback("filelist", this);
      }
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      // The slot is also released on destroy, since the fragment may be destroyed without first
      // being hidden.
      PocketCloudSession.getInstance().unregisterCallback("filelist");
   }
   
   @Override
   public void onAuthenticated()
   {
      // A successful authentication resets the attempt count that the 403 handling checks through
      // AuthTracker.canTryAgain.
      AuthTracker.clearAttempts();
   }
   
   @Override
   public void onReceiveLink(boolean cloud, int fileState, String url, String uploadUrl, Integer txId)
   {
      if (!isAttached) LogWrapper.i("callback to supposedly unattached fragment");
      
      LogWrapper.i("FilesList.onReceiveLink url " + url + " uploadUrl " + uploadUrl);
      
      try
      {
         ((FileBrowserListActivity) getSafeActivity()).dismissDialogFragment();
         
         // The link always belongs to the first file in the shared selection list. When an upload
         // URL is given, that file is uploaded before the email chooser opens with the link.
         JSONFile file = Constants.selectedFilesBetweenActivities.get(0);
         
         if (!StringUtils.isEmpty(uploadUrl))
         {
            String path = file.getFullPath();
            PocketCloudSession.getInstance().uploadFile(file.getFN(), path, uploadUrl);
         }
         
         String body = bodyDirect;
         if (cloud) body = bodyCloud;
         
         EmailHelper.launchChooser(getSafeActivity(), subject, body, file.getFN(), url);
         
      } catch (NullPointerException e)
      {
         // A NullPointerException, such as from a missing activity after detaching, is logged
         // instead of crashing the callback.
         LogWrapper.e("Activity null? debug[isAttached=" + isAttached + ", isHidden=" + isHidden, e);
      }
      
   }
   
   @Override
   public void onTransactionComplete(String filename)
   {}
   
   @Override
   public void onException()
   {
      if (!isAttached) LogWrapper.e("exception handled by presumably unattached fragment");
      
      try
      {
         ((FileBrowserListActivity) getSafeActivity()).dismissDialogFragment();
         
         LogWrapper.e("Got an exception callback! What was the operation?");
         
         // Any session exception closes the progress dialog and shows error dialog 3.
         showDialogFragment(3);
         
      } catch (NullPointerException e)
      {
         LogWrapper.e("getSafeActivity() null? isAttached ? " + isAttached + ", isHidden ? " + isHidden, e);
      }
   }
   
   private void showDialogFragment(int errorId)
   {
      ((FileBrowserListActivity) getSafeActivity()).showDialogFragment(errorId);
   }
   
   @Override
   public void onHTTPError(int code)
   {
      if (!isAttached) LogWrapper.e("HTTP error on presumably detached fragment");
      
      try
      {
         ((FileBrowserListActivity) getSafeActivity()).dismissDialogFragment();
         
         // -1 gets the same dialog as a session exception. 400 and 405 are only logged. 401
         // restarts the session and shows dialog 4. 403 re-authenticates while AuthTracker still
         // allows attempts and otherwise shows dialog 4. Codes with no case of their own show
         // dialog 10.
         switch (code)
         {
            case -1:
               showDialogFragment(3);
               break;
            case HttpStatus.SC_BAD_REQUEST:
               LogWrapper.e("Bad input parameter!");
               break;
            case HttpStatus.SC_UNAUTHORIZED:
               LogWrapper.w("Bad token, attempting to re-authorize.");
               PocketCloudSession.getInstance().startSession();
               showDialogFragment(4);
               break;
            case HttpStatus.SC_FORBIDDEN:
               if (AuthTracker.canTryAgain()) AuthTracker.reauth();
               else
               {
                  LogWrapper.w("Giving up on authentication, show the user is not registered?");
                  showDialogFragment(4);
               }
               break;
            case HttpStatus.SC_NOT_FOUND:
               LogWrapper.e("File or folder not found.");
               showDialogFragment(5);
               break;
            case HttpStatus.SC_METHOD_NOT_ALLOWED:
               LogWrapper.e("The request method is not support.");
               break;
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
               LogWrapper.e("No google server response.");
               showDialogFragment(6);
               break;
            case HttpStatus.SC_SERVICE_UNAVAILABLE:
               LogWrapper.e("File size limit exceeded.");
               showDialogFragment(7);
               break;
            case HttpStatus.SC_INSUFFICIENT_STORAGE:
               showDialogFragment(8);
               break;
            // 570 is not a standard HTTP status and is handled as a separate case, logged as an
            // unknown companion with its own dialog.
            case 570:
               LogWrapper.e("Unknown companion.");
               showDialogFragment(9);
               break;
            default:
               LogWrapper.e("Unhandled HTTP error code: " + code);
               showDialogFragment(10);
         }
         
      } catch (NullPointerException e)
      {
         LogWrapper.e("getSafeActivity() null? isAttached ? " + isAttached + ", isHidden ? " + isHidden, e);
      }
   }
}
