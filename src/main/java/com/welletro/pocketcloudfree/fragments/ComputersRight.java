/*
 * Draws the detail pane for one connection in the left list. changeCurrentComputerLook empties a
 * container in the activity layout and fills it with one of two views. A position inside the list
 * gets a summary of that connection; a position at or past the end gets an empty-list placeholder.
 * The summary chooses an icon from the connection's type and offline status, hides the connect
 * button when the connection is offline, and starts the same connect and edit activities as the
 * left list's menu. Both panes are looked up by fragment id, so both must be in the same activity.
 */
package com.welletro.pocketcloudfree.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welletro.pocketcloudfree.Connection;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.TabletConnectionActivity;
import com.welletro.pocketcloudfree.helper.CommonDb;
import com.welletro.pocketcloudfree.helper.ConnectionManager;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class ComputersRight extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, and built again on each view creation.
        View view = inflater.inflate(R.layout.tablet_computers_page,null);
        return view;
    } 
    
    /**
     * Delegates straight to changeCurrentComputerLook.
     */
    public void populateComputerLook(int computerNumber){
        changeCurrentComputerLook(computerNumber);
    }
    OnClickListener startSession = new OnClickListener() {
        @Override
        public void onClick(View v) {
        }        
    };
    
    public void changeCurrentComputerLook(final int computerNumber) {
        final ComputersLeft computersLeft = ((ComputersLeft)getFragmentManager().findFragmentById(R.id.computersleft));
        // Checks the matching row in the left list first, so the highlighted row matches the pane
        // being drawn.
        computersLeft.getListView().setItemChecked(computerNumber, true);
        LayoutInflater linflater = LayoutInflater.from(getActivity());

        // The container belongs to the activity layout, not to this fragment's view. It is emptied
        // so each call leaves exactly one child view.
        LinearLayout ll = (LinearLayout)getActivity().findViewById(R.id.tablet_computer_settings_emptylayout);
        ll.removeAllViewsInLayout();
        // Positions 0 to count-1 show that connection; any position at or past count, including
        // position 0 on an empty list, shows the placeholder.
        if (computersLeft.getListAdapter().getCount() > computerNumber) {

            View connectionSummaryTunning = linflater.inflate(
                    R.layout.tablet_connection_summary, null);
            final Connection conn = computersLeft.getListAdapter().getItem(
                    computerNumber);
            ImageView conImage = (ImageView) connectionSummaryTunning
                    .findViewById(R.id.connection_type_icon_id);          
            // The icon comes from the type vnc, rdp or view, using the _na drawable when the
            // status contains offline; any other type keeps the layout's default image.
            if (conn.getType().equals("vnc")) {
                if(conn.getStatus().contains("offline"))            
                    conImage.setImageResource(R.drawable.tablet_main_vnc_na);
                else
                    conImage.setImageResource(R.drawable.tablet_main_vnc);
            } else if (conn.getType().equals("rdp")) {
                if (conn.getStatus().contains("offline"))
                    conImage.setImageResource(R.drawable.tablet_main_rdp_na);
                else
                    conImage.setImageResource(R.drawable.tablet_main_rdp);
            } else if (conn.getType().equals("view")) {
                if (conn.getStatus().contains("offline"))
                    conImage.setImageResource(R.drawable.tablet_main_vmware_na);
                else
                    conImage.setImageResource(R.drawable.tablet_main_vmware);
            }
            TextView summary = (TextView)connectionSummaryTunning
                    .findViewById(R.id.computer_summary_name_id);
            TextView available = (TextView) connectionSummaryTunning
                    .findViewById(R.id.computer_summary_status_id);
            Button connect = (Button) connectionSummaryTunning
                    .findViewById(R.id.connect_button_id);
            
            // Offline connections lose only the connect button; the settings button is still
            // shown.
            if (conn.getStatus().contains("offline")) {    
                connect.setVisibility(View.GONE);     
            }
                    
            Button setting = (Button) connectionSummaryTunning
                    .findViewById(R.id.connection_setting_botton_id);            
            summary.setText(conn.listName());
            // The status text reads unavailable when the status contains offline and available
            // otherwise, whatever the status string holds.
            if(conn.getStatus().contains("offline")){
                available.setText(getResources().getString(R.string.unavailable));            
            }            
            else if(conn.getStatus().contains("online"))
                available.setText(getResources().getString(R.string.available));
                else        
                    available.setText(getResources().getString(R.string.available));
            
            ll.addView(connectionSummaryTunning);

            // One listener serves both buttons and switches on the clicked view's id. It captures
            // conn and computerNumber as they were when the pane was drawn.
            OnClickListener clickHandler = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.connect_button_id:
                            // Same test as ComputersLeft.isLimited: a free build, an automatic
                            // connection, and not the first row.
                            if (AppUtils.isFree() && conn.isAutomatic() && computerNumber > 0) {
                                getActivity().showDialog(5);
                            } else {
                                // For an automatic connection whose status equals offline
                                // (ignoring case), the title and message resources are stored in
                                // static fields of TabletConnectionActivity before dialog 4 is
                                // requested.
                                if (conn.isAutomatic()&& conn.getStatus().equalsIgnoreCase("offline")){
                                    TabletConnectionActivity.messageTitleResource = R.string.jingle_offline_connection_t;
                                    TabletConnectionActivity.messageResource = R.string.jingle_offline_connection;
                                    getActivity().showDialog(4);                                    
                                }else {
                                    // Uses the same target activity and extras as the left list's
                                    // connect menu item.
                                    Intent intent = new Intent(ConnectionManager.getConnectActivityName(conn.getType(), conn.isAutomatic()));
                                    intent.putExtra("com.welletro.pocketcloudfree.cloud.id", String.valueOf(conn.getId()));
                                    intent.putExtra("com.welletro.pocketcloudfree.cloud.automatic", conn.isAutomatic());
                                    intent.putExtra("com.welletro.pocketcloudfree.cloud.type", conn.getType());
                                    startActivity(intent);
                                }                                            
                            }
                            break;
                        case R.id.connection_setting_botton_id:
                            // The same limit check guards editing, with dialog 5 shown instead.
                            if (AppUtils.isFree() && conn.isAutomatic() && computerNumber > 0) {
                                getActivity().showDialog(5);
                            } else {
                                Intent editIntent = new Intent(ConnectionManager.getEditActivityName(conn.getType(), conn.isAutomatic()));
                                editIntent.putExtra("com.welletro.pocketcloudfree.cloud.id", String.valueOf(conn.getId()));
                                editIntent.putExtra("com.welletro.pocketcloudfree.cloud.edit", "");
                                startActivity(editIntent);
                            }
                            break;
                        }

                    }                
            };
            connect.setOnClickListener(clickHandler);
            setting.setOnClickListener(clickHandler);
        } else {

            View connectionSummaryTunning = linflater.inflate(
                    R.layout.tablet_connection_summary_no_computers, null);

            OnClickListener clickHandler = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Chooses dialog 14 when CommonDb holds a value under this key and dialog 13
                    // when it returns null.
                    if (CommonDb.getKeyValueString(getActivity(),
                            "Google Username") != null) {
                        getActivity().showDialog(14);
                    } else {
                        getActivity().showDialog(13);
                    }
                }
            };
            // Only the blank icon in the placeholder responds to clicks.
            ImageView addimage = (ImageView) connectionSummaryTunning.findViewById(R.id.tablet_icon_blank_id);
            addimage.setOnClickListener(clickHandler);            
            ll.addView(connectionSummaryTunning); 
            
        }
        // Runs after either branch has added its single view to the container.
        ll.refreshDrawableState();    
    }

   
   
}
