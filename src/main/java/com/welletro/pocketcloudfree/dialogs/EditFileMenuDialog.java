/*
 * Title-less popup with rename and delete options for the files the browser currently has
 * selected. Rename hands off to the browser's rename dialog. Delete either removes the clicked
 * files on the device and reopens the local listing at their folder, or sends one path over XMPP.
 * Both options do nothing without a non-empty selection, and every click ends by dismissing the
 * popup.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JSONFile;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//Rename a file
//Delete a file
public class EditFileMenuDialog extends Dialog{
	public static final int ACTIVITY_SELECT_IMAGE = 6;	
	public static final int ACTIVITY_SELECT_AUDIO = 7;
	
	BrowserInterface mBrowserinterface;
	LinearLayout rename;
	LinearLayout delete;
	
	public EditFileMenuDialog(BrowserInterface browserinterface)
	{
		// The browser's activity is both the dialog's context and the source of the inflater.
		super(browserinterface.getActivity());
		mBrowserinterface = browserinterface;
		setUpDialog();
		
	}
	
	private void setUpDialog()
	{
		View v = LayoutInflater.from(mBrowserinterface.getActivity()).inflate(R.layout.edit_menu_dialog, null);
		// Requested before setContentView, since Android rejects window features after content
		// exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(v);
		rename = (LinearLayout) v.findViewById(R.id.rename_id);
		delete = (LinearLayout) v.findViewById(R.id.delete_id);		
		
		rename.setOnClickListener(listener);
		delete.setOnClickListener(listener);
	}
	
	public void updateUI()
	{
		LogWrapper.e("update UI");
		if(mBrowserinterface.getCurrentClickedFiles() != null)
		{
			LogWrapper.e("not null");
			LogWrapper.e("Size: l" + mBrowserinterface.getCurrentClickedFiles().size());
		}

	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId())
			{
			case R.id.rename_id:
			{
				if(mBrowserinterface.getCurrentClickedFiles() != null && mBrowserinterface.getCurrentClickedFiles().size() > 0)
				{
					mBrowserinterface.showRenameFileDialog();
				}
				break;
			}
			case R.id.delete_id:
			{
				if(mBrowserinterface.getCurrentClickedFiles() != null && mBrowserinterface.getCurrentClickedFiles().size() > 0)
				{
					// The first file's uri decides the route. "local" deletes every clicked file
					// on the device; otherwise only the first file's path is sent for deletion
					// over XMPP.
					if("local".equals(mBrowserinterface.getCurrentClickedFiles().get(0).fullJID()))
					{
						handleLocalDelete(mBrowserinterface.getCurrentClickedFiles());
					}
					else
					{
							List<String> f = new ArrayList<String>();
							f.add(mBrowserinterface.getCurrentClickedFiles().get(0).getFullPath());
							XmppMessages.sendFileDelete(mBrowserinterface.getCurrentClickedFiles().get(0).fullJID(),f);	
					}
				}

				break;
			}

			}
			// Outside the switch, so the popup closes on every click, including when no file was
			// selected.
			dismiss();
			
		}
	}; 
	/**
	 * Deletes each file or folder with IOUtils.deleteDirectory and keeps the last entry seen. The
	 * listing then reopens at the path IOUtils.getFilePath derives from that last entry. An empty
	 * list deletes nothing and leaves the view as it is.
	 */
	private void handleLocalDelete(List<JSONFile> list)
	{
		JSONFile jsonfile = null;
		for(JSONFile temp : list)
		{
			jsonfile = temp;
			LogWrapper.e("deleting" + temp);
			IOUtils.deleteDirectory(new File(temp.getFullPath()));
		}
		if(jsonfile != null)
		{
			String parent = IOUtils.getFilePath(jsonfile.getFullPath());
			LogWrapper.e("Parent : " + parent);
			mBrowserinterface.showLocalFileSystem(new File(parent));
		}
	}
}
