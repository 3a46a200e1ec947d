/*
 * Shows the details pane for whichever connection is checked in the list fragment with id
 * computersleft, and acts on the pane's buttons. update rebuilds the pane on each call. It clears
 * the container, then inflates either an empty-state view with an add icon or a summary with icon,
 * label, availability and connect and settings buttons. It wires each of these views to the one
 * shared click handler. The handler does not keep its own selection. It reads the checked row from
 * the list fragment at click time, then either asks the activity for a dialog or starts an intent
 * built by ConnectionUtils.
 */
package com.welletro.pocketcloudfree.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.TabletConnectionActivity;
import com.welletro.pocketcloudfree.connection.ConnectionUtils;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.helper.IconManager;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class ConnectionDetailsFragment extends Fragment {
			public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                Bundle savedInstanceState){
				// Inflated without a parent, so the root's layout parameters are not resolved
				// against the container when the view is created.
				return inflater.inflate(R.layout.tablet_computers_page,null); 
			}
					
			/**
			 * Shared by the connect button, the settings button and the add icon, and it branches
			 * on the clicked view's id.
			 */
			private View.OnClickListener clickHandler = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Looked up on every click so that the position used is the row checked at
					// that moment.
					ConnectionListFragment computersLeft = (ConnectionListFragment)getFragmentManager().findFragmentById(R.id.computersleft);
					int indx =0;
					SessionInfo item = null;
					// With an empty adapter, indx stays 0 and item stays null. update wires the
					// connect and settings buttons only when the list is non-empty and wires only
					// the add icon when it is empty.
					if(!computersLeft.getListAdapter().isEmpty()){
				        indx = computersLeft.getListView().getCheckedItemPosition();
				        item = computersLeft.getListAdapter().getItem(indx);
					}
					
					switch(v.getId()){
					case R.id.connect_button_id	: 
						// Only automatic connections go through the limit check, which is keyed by
						// the list position rather than by the connection.
						if(item.automatic() && AppUtils.isConnectionLimited(indx)){
							getActivity().showDialog(11); // limitations dialog
						}
						else{
							if(item.automatic() && !item.isOnline()){
								// The title and message resources are written into
								// TabletConnectionActivity's static fields before showDialog is
								// requested.
								TabletConnectionActivity.messageTitleResource = R.string.jingle_offline_connection_t;
								TabletConnectionActivity.messageResource = R.string.jingle_offline_connection;
								getActivity().showDialog(52); // offline connection message dialog
							}
							else{
							// false asks for the connect intent; the settings case passes true for
							// the same item.
							Intent intent = ConnectionUtils.getIntent(item, false);
							startActivity(intent);
							}
							}
						break;
					case R.id.connection_setting_botton_id :
							// Uses the same limit check as connect but has no online check, so
							// settings stay reachable for offline connections.
							if(item.automatic() && AppUtils.isConnectionLimited(indx)){
								getActivity().showDialog(11); // limitations dialog
								}
								else{
									Intent connect = ConnectionUtils.getIntent(item,true);
									startActivity(connect);
								}
								
							break;
					// This icon exists only in the empty-list layout that update inflates.
					case R.id.tablet_icon_blank_id :
							getActivity().showDialog(58); // add connection dialog
							
							break;
					default :
							break;
					}
					
					
					}			
			};
			

			// Shows the summary of the connection at the given position, or the
			// "no computers" view when the list is empty.
			public void update(int position) {
				// Out-of-range positions fall back to row 0. For example, position 5 with 3 items,
				// or position -1, shows item 0.
				int connectionPosition = position;
				ConnectionListFragment computersLeft = (ConnectionListFragment)getFragmentManager().findFragmentById(R.id.computersleft);
				LayoutInflater linflater =LayoutInflater.from(getActivity());
				LinearLayout ll = (LinearLayout)getActivity().findViewById(R.id.tablet_computer_settings_emptylayout);
                // Removes the previous summary so that repeated updates replace the pane instead
                // of stacking views.
                ll.removeAllViewsInLayout();
                
                if(position <0 || position>=computersLeft.getListAdapter().getCount()){
                	connectionPosition =0;
                }
                
                // The empty case offers only the add icon, which makes the add-connection dialog
                // the only action available.
                if(computersLeft.getListAdapter().isEmpty()){
                	int viewRes = R.layout.tablet_connection_summary_no_computers;
                	View summary = linflater.inflate(viewRes, null);
	                ImageView addimage = (ImageView)summary.findViewById(R.id.tablet_icon_blank_id);
	                addimage.setOnClickListener(clickHandler);
	                ll.addView(summary);
               	}else{
               		int viewRes = R.layout.tablet_connection_summary;
               		View connectionSummaryTunning = linflater.inflate(viewRes, null);
               		// Read by position from the adapter, so the pane reflects the adapter's
               		// current order.
               		SessionInfo session = computersLeft.getListAdapter().getItem(connectionPosition); 
               		ImageView conImage = (ImageView)connectionSummaryTunning.findViewById(R.id.connection_type_icon_id);
               		conImage.setImageBitmap(IconManager.getResource(getActivity(),session));
               		TextView summary = (TextView)connectionSummaryTunning.findViewById(R.id.computer_summary_name_id);
               		TextView available = (TextView)connectionSummaryTunning.findViewById(R.id.computer_summary_status_id);
               		Button connect = (Button)connectionSummaryTunning.findViewById(R.id.connect_button_id);
               		// Offline sessions hide the connect button with GONE, so it takes no space;
               		// the settings button is always shown.
               		if(!session.isOnline()){
               			connect.setVisibility(View.GONE);
               		}
               		Button setting = (Button)connectionSummaryTunning.findViewById(R.id.connection_setting_botton_id);
               		summary.setText(session.label());
               		if(!session.isOnline()){
               			available.setText(R.string.unavailable);	
               		}else{
               			available.setText(R.string.available);
               		}
               		ll.addView(connectionSummaryTunning);
               		// Listeners are attached to the newly inflated buttons on every update,
               		// because the previous views were discarded.
               		connect.setOnClickListener(clickHandler);
               		setting.setOnClickListener(clickHandler);
               	}
                
                
                ll.refreshDrawableState();
			}
}
