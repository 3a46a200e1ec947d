/*
 * Shows connection sessions in one list of consecutive groups: discovered (automatic) sessions
 * first, then manual, then CCM-managed, with a header above each group's first row. For dragging,
 * onBeginSorting records the dragged position so getView hides that row. move removes the item and
 * reinserts it, and insert clamps the target index into the item's own group using group sizes
 * read from ConnectionManager rather than from the adapter. A row's sortability picks its layout.
 * Each row's ConnectionItemView can start a CCM config-list refresh, and a polling timer later
 * hides its spinner.
 */
package com.welletro.pocketcloudfree.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.ccm.CCMSession;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.helper.IconManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.services.NetworkStatusController;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.DeviceUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.util.Iterator;
import java.util.List;

public class ConnectionListAdapter extends ArrayAdapter<SessionInfo> {
  private final String TAG = "ConnectionListAdapter";

  /**
   * Position of the row being dragged, or -1 when no drag is in progress; getView hides the
   * content of the row at this position.
   */
  private int sortedItemPosition = -1;
  /**
   * When false, every row uses the default, non-sortable layout; see getItemViewType.
   */
  private boolean enableSorting = true;

  private final int ROW_DEFAULT = 0;
  private final int ROW_SORTABLE = 1;
  private final int ROW_EXPLORE = 2;

  public ConnectionListAdapter(Context context, int textViewResourceId) {
    super(context, textViewResourceId);
    LogWrapper.v(TAG + ".ConnectionListAdapter in");
  }

  /**
   * Refreshes the list only on an actual change, since the flag alters each row's view type and
   * therefore its layout.
   */
  public void setSortingEnabled(boolean val) {
    if (enableSorting != val) {
      enableSorting = val;
      notifyDataSetChanged();
    }
  }

  /**
   * Replaces the whole contents with the given list in its order, clearing first, then requests
   * one redraw at the end.
   */
  public synchronized void addAll(List<SessionInfo> l) {
    super.clear();
    Iterator<SessionInfo> itr = l.iterator();
    while(itr.hasNext()) {
      SessionInfo item = itr.next();
      add(item);
    }
    notifyDataSetChanged();
  }

  public void onBeginSorting(int position) {
    sortedItemPosition = position;
    notifyDataSetChanged();
  }

  /**
   * Only resets the marker; unlike onBeginSorting it does not redraw, so the hidden row reappears
   * on the next data change.
   */
  public void onFinishedSorting() {
    sortedItemPosition = -1;
  }

  /**
   * The three counts are the sizes of ConnectionManager's own lists, queried fresh on each call;
   * insert uses them to find where each group starts and ends.
   */
  private int gmailCount() {
    return ConnectionManager.getInstance(getContext()).getDiscoveredConnections(true).size();
  }

  private int manuCount() {
    return ConnectionManager.getInstance(getContext()).getManualConnections().size();
  }

  private int ccmCount() {
    return ConnectionManager.getInstance(getContext()).getCCMConnections().size();
  }

  @Override
  public void insert(SessionInfo s, int index) {
    boolean manu, gmail, ccm;

    manu = s.manual();
    gmail = s.automatic();
    ccm = s.ccmanaged();

    // if in
    // manu 	[m1, m2, m3]
    // gmail [g1, g2, g3]
    // and we're inserting m
    // gmail must be [ * ] <= 0 <= index <= gmail.size() - 1
    // manu can be [ * ] gmail.size() <= index <= gmail.size() + (manu.size()-1)

    LogWrapper.d("****************");
    LogWrapper.d("manu: " + manu);
    LogWrapper.d("gmail:" + gmail);
    LogWrapper.d("ccm:  " + ccm);
    LogWrapper.d("gmailCount = " + gmailCount());
    LogWrapper.d("manuCount  = " + manuCount());
    LogWrapper.d("ccmCount = " + ccmCount());

    int maxgi; // max gmail index
    int maxmi; // max manu index
    int minmi; // min manu index

    // Example with 3 discovered and 2 manual connections, inserting a manual item at index 1:
    // maxgi is 3 because the item is not discovered, maxmi becomes 2 + 3 - 1 = 4 and minmi becomes
    // 3, so index 1 is raised to 3. Inserting a discovered item at index 4 instead gives maxgi 2
    // and lowers the index to 2.
    minmi = 0;
    maxgi = gmail ? gmailCount()-1 : gmailCount();
    maxmi = manuCount();

    if(maxmi > 0) {
      // there are manu connections
      // shift everything down accordingly
      maxmi += gmailCount();
      if(manu) {
        // inserting a manu: exclude the trailing slot because we're making room for it
        maxmi -= 1;
      }
      minmi = gmailCount();
    }

    // clamp the index to the item's group
    if(gmail && index > maxgi) {
      index = maxgi;
    } else if(manu && index < minmi) {
      index = minmi;
    } else if(manu && index > maxmi) {
      index = maxmi;
    } else if (ccm) {
      // TODO: implement insert function
      LogWrapper.w("CCM sorting not supported!");
    }
    LogWrapper.d("maxgi: " + maxgi);
    LogWrapper.d("maxmi: " + maxmi);
    LogWrapper.d("minmi: " + minmi);

    LogWrapper.d("insert to index: " + index);
    LogWrapper.d("****************");

    // The clamped index goes straight to ArrayAdapter; a CCM item keeps the index it was given.
    super.insert(s, index);
  }

  /**
   * Reorders by removing the item and reinserting it through the overridden insert, so the final
   * position can differ from toPosition when toPosition lies outside the item's group.
   */
  public void move(int fromPosition, int toPosition) {
    LogWrapper.d("Moving item from " + fromPosition + " to " + toPosition);
    if (fromPosition >= 0 && toPosition >= 0) {
      if (fromPosition <= getCount() && toPosition <= getCount()) {
        SessionInfo item = getItem(fromPosition);
        remove(item);
        insert(item, toPosition);
      }
    }
  }

  public int getItemBeingSortedIndex() {
    return sortedItemPosition;
  }

  /**
   * Picks the discovered-group header from two states. No network gives the network-disabled text,
   * a network without a Jingle login gives the connecting text, and a network with a login gives
   * the online text.
   */
  private String getDiscoveredGroupName() {
    return NetworkStatusController.isConnected(getContext()) ?
        JingleWrapper.getInstance().isLoggedIn() ?
        getContext().getString(R.string.discovered_connections_online) :
          getContext().getString(R.string.discovered_connections_connecting) :
            getContext().getString(R.string.discovered_connections_network_disabled);
  }

  /**
   * A row is sortable only when sorting is enabled, the build is not the free one, and the item at
   * this position in ConnectionManager.getMost() is not CCM-managed. Any exception, such as a
   * position outside that list, leaves the default type.
   */
  @Override
  public int getItemViewType(int position) {
    int type = ROW_DEFAULT;
    if (enableSorting && !AppUtils.isFree()) {
      try {
        ConnectionManager cm = ConnectionManager.getInstance();
        SessionInfo item = cm.getMost().get(position);
        if (!item.ccmanaged()) {
          type = ROW_SORTABLE;
        }
      } catch (Exception e) {

      }
    }
    return type;
  }

  @Override
  public int getViewTypeCount() {
    return 4;
  }

  /**
   * Maps the row type to a layout, each with a tablet variant; any type other than sortable uses
   * the plain row.
   */
  private int getRes(int position) {
    int rowType = getItemViewType(position);

    int i;
    switch(rowType) {
    case ROW_SORTABLE:
      i = DeviceUtils.isTablet() ? R.layout.row_sortable_tablet : R.layout.row_sortable;
      break;
    case ROW_DEFAULT:
    default:
      i = DeviceUtils.isTablet() ? R.layout.row_tablet : R.layout.row;
      break;
    }

    return i;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    SessionInfo c = getItem(position);
    View mRow = convertView;
    ConnectionItemView item;

    // A new row is inflated with the layout for this position's type and gets a ConnectionItemView
    // as its tag; a recycled row reuses its holder.
    if (mRow == null) {
      LayoutInflater li = LayoutInflater.from(getContext());
      mRow = li.inflate(getRes(position), parent, false);
      item = new ConnectionItemView(mRow);
      mRow.setTag(item);
    } else {
      item = (ConnectionItemView)mRow.getTag();
    }

    String groupHeader = null;
    // Group headers are computed only for the PocketCloud product; otherwise groupHeader stays
    // null and populate hides the divider.
    if(AppUtils.isPocketCloudProduct()) {
      groupHeader = findGroupName(c, position);
    }

    item.populate(getContext(), c, groupHeader);

    // INVISIBLE rather than GONE keeps the row's height, leaving an empty slot where the dragged
    // item sits.
    if (position == sortedItemPosition) {
      // Hide the item that is being sorted
      mRow.findViewById(R.id.connection_content).setVisibility(View.INVISIBLE);
    } else {
      mRow.findViewById(R.id.connection_content).setVisibility(View.VISIBLE);
    }

    // Make the row background fully transparent.
    if (DeviceUtils.isTablet() && AppUtils.isPocketCloudProduct()) {
      // Overrides the alpha of 220 that ConnectionItemView's constructor gives the same
      // background.
      mRow.findViewById(R.id.connection_content).getBackground().setAlpha(0);
    }

    return mRow;
  }

  /**
   * Needs position >= 1 because it reads the previous item; findGroupName calls it only for
   * positions after 0. A manual row opens its group when the row above it is a discovered one.
   */
  private boolean isManualGroupHeader(int position) {

    SessionInfo prev = getItem(position-1);
    boolean currIsManual = getItem(position).manual();
    boolean prevIsGmail = prev.automatic();

    return currIsManual && prevIsGmail;
  }

  /**
   * A CCM row opens its group when the row above is manual or discovered; like
   * isManualGroupHeader, it needs position >= 1.
   */
  private boolean isCCMGroupHeader(int position) {

    SessionInfo prev = getItem(position-1);
    boolean prevIsManual = prev.manual();
    boolean prevIsGmail = prev.automatic();
    boolean currIsCCM = getItem(position).ccmanaged();

    return currIsCCM && (prevIsManual || prevIsGmail);
  }

  /**
   * Returns the header text for a row that opens a group, or null for any other row. Row 0 always
   * opens a group and is named after its own kind; later rows are compared with the row above.
   */
  private String findGroupName(SessionInfo c, int position) {
    // Grab the appropriate group header
    String groupName = null;
    String ccmGN = getContext().getResources().getString(R.string.ccm_group_name);
    String manualGN = getContext().getResources().getString(R.string.manual_connections);

    if (position == 0) {
      if(c.manual())
        groupName = manualGN;
      else if(c.ccmanaged())
        groupName = ccmGN;
      else
        groupName = getDiscoveredGroupName();
    } else {
      if (isManualGroupHeader(position)) {
        groupName = manualGN;
      } else if (isCCMGroupHeader(position)) {
        groupName = ccmGN;
      }
    }

    return groupName;
  }

  /**
   * Holds one row's child views, found once when the row is inflated and reused on each populate.
   */
  static class ConnectionItemView {
    private TextView connectionLabel;
    private TextView connectionStatus;
    private ImageView connectionIcon;
    private ImageView refreshBtn;
    private TextView dividerLabel;
    private RelativeLayout dividerLayout;
    private ProgressBar configlistProgress;

    /**
     * With no group name the divider is hidden (GONE and disabled). With one, its label is set,
     * and the refresh button shows only when the name contains "ccm" in any letter case. The
     * status line is set only in layouts that contain it.
     */
    public void populate(Context context, SessionInfo item, String groupName) {
      String nickname = item.label();

      // Hide the divider when there is no group name.
      if (StringUtils.isEmpty(groupName)) {
        dividerLabel.setText(context.getText(R.string.discovered_connections));
        dividerLayout.setVisibility(View.INVISIBLE);
      }

      connectionLabel.setText(item.label());
      connectionIcon.setImageBitmap(IconManager.getIcon(context, item));

      if (!StringUtils.isEmpty(groupName)) {
        dividerLayout.setVisibility(View.VISIBLE);

        dividerLabel.setText(groupName);
        if (groupName.toLowerCase().contains("ccm")) {
          refreshBtn.setVisibility(View.VISIBLE);
        } else {
          refreshBtn.setVisibility(View.GONE);
        }
      } else {
        dividerLayout.setVisibility(View.GONE);
        dividerLayout.setEnabled(false);
      }

      connectionLabel.setText(nickname);
      connectionIcon.setImageBitmap(IconManager.getIcon(context, item));
      if (connectionStatus != null) {
        if (item.isOnline()) {
          connectionStatus.setText(context.getString(R.string.available));
        } else {
          connectionStatus.setText(context.getString(R.string.unavailable));
        }
      }
    }

    /**
     * Sets the row background alpha to 220 and wires the refresh button to start a new
     * RefreshCCMTask on each click.
     */
    public ConnectionItemView(View mRow) {
      mRow.findViewById(R.id.connection_content).getBackground().setAlpha(220);
      connectionIcon = (ImageView)mRow.findViewById(R.id.connection_icon);
      connectionLabel = (TextView)mRow.findViewById(R.id.cloud_name);
      connectionStatus = (TextView)mRow.findViewById(R.id.connection_status);
      dividerLabel = (TextView)mRow.findViewById(R.id.connection_header);
      dividerLayout = (RelativeLayout)mRow.findViewById(R.id.connection_header_layout);
      configlistProgress = (ProgressBar)mRow.findViewById(R.id.configlist_progress);
      refreshBtn = (ImageView)mRow.findViewById(R.id.refresh_btn);
      refreshBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          new RefreshCCMTask().execute();

        }
      });
    }

    // a countdown timer that looks for change in status of ccm request pending, 
    // once it the variable changes to false, finish the progress bar
    private class RefreshCCMTimer extends CountDownTimer {
      /**
       * Set once either a tick or onFinish has hidden the spinner, so later callbacks do nothing.
       */
      private boolean finish = false;

      public RefreshCCMTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
      }

      /**
       * After the full countdown, the spinner is hidden even if the request is still pending.
       */
      @Override
      public void onFinish() {
        if (!finish) {
          if (configlistProgress != null) {
            configlistProgress.setVisibility(View.GONE);
            refreshBtn.setVisibility(View.VISIBLE);
          }
          finish = true;
        }
      }

      /**
       * Runs every countDownInterval; with the 10000 and 500 used below, it checks about 20 times
       * in 10 seconds and hides the spinner at the first tick that finds no request pending.
       */
      @Override
      public void onTick(long millisUntilFinished) {
        if (!finish && !CCMSession.isRequestPending()) {
          if (configlistProgress != null) {
            configlistProgress.setVisibility(View.GONE);
            refreshBtn.setVisibility(View.VISIBLE);
          }
          finish = true;
        }
      }
    }

    /**
     * Refreshes in three steps: on the UI thread the spinner replaces the refresh button, then the
     * config-list request and a pause run in the background, and finally the polling timer starts
     * back on the UI thread.
     */
    private class RefreshCCMTask extends AsyncTask<Void, Void, Void> {
      @Override
      protected void onPreExecute() {
        if (configlistProgress != null) {
          configlistProgress.setVisibility(View.VISIBLE);
          refreshBtn.setVisibility(View.GONE);
        }
      }

      @Override
      protected Void doInBackground(Void... params) {
        CCMSession.getConfigList();

        // give the request-pending flag time to update before the timer starts polling it
        try {
          Thread.sleep(1500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // Created here on the UI thread, so the timer's callbacks run there and may touch the
        // views.
        new RefreshCCMTimer(10000, 500).start();
      }

    }

  }
}
