/*
 * Shows the connection types in a list inside a dialog. Tapping one starts the matching edit
 * screen with an Intent whose action is that activity's class name, then dismisses the dialog. The
 * free build's list omits "VMware View".
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.RdpEditActivity;
import com.welletro.pocketcloudfree.ViewEditActivity;
import com.welletro.pocketcloudfree.VncEditActivity;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class AddConnectionDialog extends AlertDialog {
	private static final String[] connectionTypes = { "VMware View",
			"RDP", "VNC" };
	private static final String[] connectionTypesFree = { "RDP", "VNC" };

	private ArrayAdapter<String> items;

	public AddConnectionDialog(Context context) {
		super(context);
		this.setTitle(context.getString(R.string.connection_type_prompt));
		this.setCancelable(true);
		ListView itemList = new ListView(context);
		if(AppUtils.isFree()) {
			items = new ArrayAdapter<String>(context,
					android.R.layout.simple_list_item_1, connectionTypesFree);
		} else {
			items = new ArrayAdapter<String>(context,
					android.R.layout.simple_list_item_1, connectionTypes);
		}
		itemList.setAdapter(items);
		itemList.setOnItemClickListener(listener);
		this.setView(itemList);

	}

	/**
	 * Field initializers run before the constructor body, so this listener is already set when the
	 * constructor registers it on the list.
	 */
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(final AdapterView<?> list, final View v,
				final int position, final long id) {
			String choice = items.getItem(position);
			// The choice is matched against the array strings. Anything other than "RDP" or "VNC"
			// opens the View editor, so renaming an array entry without changing these checks
			// routes it to ViewEditActivity.
			if (choice.equals("RDP")) {
				LogWrapper.d("User will add RDP connection.");

				// Intent(String) sets only the action, so it resolves only if an activity declares
				// that class name as an action.
				getContext().startActivity(new Intent(RdpEditActivity.class.getName()));
			} else if (choice.equals("VNC")) {
				LogWrapper.d("User will add VNC connection.");

				getContext().startActivity(new Intent(VncEditActivity.class.getName()));
			} else {
				LogWrapper.d("User will add View connection.");

				getContext().startActivity(new Intent(ViewEditActivity.class.getName()));
			}
			dismiss();
		}
	};
}
