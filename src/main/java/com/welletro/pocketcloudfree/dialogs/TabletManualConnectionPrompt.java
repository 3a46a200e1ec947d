/*
 * Shows an untitled dialog where the user picks a connection type for a new computer, then closes
 * itself and opens the matching edit screen. The constructor chooses a free or full layout and
 * attaches one shared click listener to every option row, and the listener tells the rows apart by
 * view id.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.RdpEditActivity;
import com.welletro.pocketcloudfree.ViewEditActivity;
import com.welletro.pocketcloudfree.VncEditActivity;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * Dialog prompting user to select method to connect to a new computer.
 */
public class TabletManualConnectionPrompt extends Dialog
{
	private final Context mContext;
	
	public TabletManualConnectionPrompt(Context c)
	{
		super (c);
		this.mContext = c;
		
		// The no-title feature has to be requested before setContentView, because Android rejects
		// this request once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The free layout has only the RDP and VNC rows. The full layout adds a third row, so only
		// this second branch looks that row up.
		if(AppUtils.isFree())
		{
			setContentView(R.layout.tablet_connection_method_prompt_dialog_free);
			LinearLayout rdplayout = (LinearLayout)this.findViewById(R.id.rdplayoutid);
			rdplayout.setOnClickListener(this.connection_method_clickHandler);
			LinearLayout vnclayout = (LinearLayout)this.findViewById(R.id.vnclayoutid);
			vnclayout.setOnClickListener(this.connection_method_clickHandler);
		}
		else
		{
			setContentView(R.layout.tablet_connection_method_prompt_dialog_full);
			LinearLayout rdplayout = (LinearLayout)this.findViewById(R.id.rdplayoutid);
			rdplayout.setOnClickListener(this.connection_method_clickHandler);
			LinearLayout vnclayout = (LinearLayout)this.findViewById(R.id.vnclayoutid);
			vnclayout.setOnClickListener(this.connection_method_clickHandler);
			LinearLayout vmwareviewlayout = (LinearLayout)this.findViewById(R.id.vmwareviewlayoutid);
			vmwareviewlayout.setOnClickListener(this.connection_method_clickHandler);
		}
	}
	/**
	 * Instance field initializers run right after super(c) and before the constructor body, so
	 * this listener already exists when the rows are wired above.
	 */
	private View.OnClickListener connection_method_clickHandler = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The dialog closes on every click. A view id outside the three cases closes it
				// and starts nothing.
				TabletManualConnectionPrompt.this.dismiss();
				switch(view.getId()){
					case R.id.rdplayoutid:
						mContext.startActivity(new Intent(RdpEditActivity.class.getName()));
						break;
					case R.id.vnclayoutid:
						mContext.startActivity(new Intent(VncEditActivity.class.getName()));
						break;
					case R.id.vmwareviewlayoutid:
						mContext.startActivity(new Intent(ViewEditActivity.class.getName()));
						break;
				}
			}
		};
}
