/*
 * Phone menu dialog for a list of browser file entries. The constructor stores the browser, the
 * list and the menu type, and onCreate reads them later. onCreate records whether any entry is a
 * folder and, for the simple type, wires the copy, print, email and advanced options to one click
 * handler.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.json.JSONFile;

import java.util.List;

public class FileBrowserMenuDialog extends Dialog
{

    public static final int ADVANCED_MENU = 2;	
	public static final int SIMPLE_MENU = 1;
	/**
	 * Static, so every instance shares it; onCreate reads whatever value the most recently built
	 * dialog stored.
	 */
	public static int MENU_TYPE; 
	
	List<JSONFile> mJsonFileList;
	View menuView;     
	boolean areThereFolders; 
	

	BrowserInterface mBrowserHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		areThereFolders = checkIfThereAreFolders(mJsonFileList);
		if(MENU_TYPE == SIMPLE_MENU)
		{
			setContentView(R.layout.phone_filebrowser_menu);
			final TextView copyFile = (TextView)findViewById(R.id.copy_to_sdcard_id);
			copyFile.setOnClickListener(clickHandler);
			final TextView printRemote = (TextView)findViewById(R.id.print_remote_id);
			printRemote.setOnClickListener(clickHandler);
			final TextView emailFile = (TextView)findViewById(R.id.email_file_id);
			emailFile.setOnClickListener(clickHandler);
			final TextView advancedMenu= (TextView)findViewById(R.id.advanced_menu_id);
			advancedMenu.setOnClickListener(clickHandler);
		}
		else
		{
			setContentView(R.layout.phone_filebrowser_menu);
		}
	}
	/**
	 * Stops at the first folder it finds; an empty list gives false.
	 */
	private boolean checkIfThereAreFolders(List<JSONFile> mJsonFileList) {
		for (JSONFile file : mJsonFileList)
		{
			// File type 3 is a folder
			if(file.getFT() == 3)
			{
				return true;
			}
		}
		return false;
	}
	View.OnClickListener clickHandler = new View.OnClickListener()
	{

		public void onClick(View v) {
			// Branches on the clicked view's id; only the copy option has its own case, and other
			// ids fall to default.
			switch(v.getId())
			{
				case R.id.copy_to_sdcard_id:
				{
					for(JSONFile f : mJsonFileList)
					{
					}
					break;
				}
				default:
					break;
			}
			
		}
		
	};
	public FileBrowserMenuDialog(BrowserInterface browserHandler, int menu_type, List<JSONFile> jsonfileList)
	{
		super(browserHandler.getBrowserActivityContext());    		
		mBrowserHandler = browserHandler;
		MENU_TYPE = menu_type;
		mJsonFileList = jsonfileList;
	}
}
