package com.welletro.pocketcloudfree.dialogs;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.io.File;

//menu dialog of the filebrowser offering upload, new folder and refresh
public class TopRightMenuDialog extends Dialog{

	BrowserInterface mBrowserinterface;
	
	LinearLayout upload;
	LinearLayout newFolder;
	LinearLayout refresh;
	
	/**
	 * constructor
	 * @param browserinterface - the browser whose activity this dialog is displayed under
	 */
	public TopRightMenuDialog(BrowserInterface browserinterface){
		super(browserinterface.getActivity());
		mBrowserinterface = browserinterface;
		setUpDialog();
	}

	/**
	 * just some basic set up
	 */
	private void setUpDialog(){
		View v = LayoutInflater.from(mBrowserinterface.getActivity()).inflate(R.layout.top_right_menu_dialog, null);
        
        // Has to precede setContentView; a window feature requested after content is added throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(v);
		
        upload = (LinearLayout) v.findViewById(R.id.upload_id);
        newFolder = (LinearLayout) v.findViewById(R.id.new_folder_id);
        refresh = (LinearLayout) v.findViewById(R.id.refresh_id);
        
        upload.setOnClickListener(listener);
        newFolder.setOnClickListener(listener);
        refresh.setOnClickListener(listener);
	}

    //when a linear layout is clicked, call the correct method in the browser
    //the dialog is then dismissed
    View.OnClickListener listener = new View.OnClickListener() {
		
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.upload_id:
				mBrowserinterface.showUpload();
				break;
			case R.id.new_folder_id:
				mBrowserinterface.showNewFolder();
				break;
			case R.id.refresh_id:
				// The list is emptied first so the reload replaces the entries instead of adding
				// to them.
				mBrowserinterface.getFilesAdapter().clear();
				// "local" marks the device's own storage, which is read directly; any other URI is
				// asked for over XMPP.
				if(mBrowserinterface.getFullJIDOfMachineToShow().equals("local")){
					mBrowserinterface.showLocalFileSystem(new File(mBrowserinterface.getCurrentLookedAtFolder()));
				}
				else{
					XmppMessages.sendFileRequest(3, mBrowserinterface.getCurrentLookedAtFolder(), mBrowserinterface.getFullJIDOfMachineToShow());
				}
				break;
			}
			
			// Every click closes the dialog, including ids not handled above.
			dismiss();
		}
	};
	
	//hide the upload button when the last uri is the local device
	public void update(){
		// Only hides; nothing here shows the button again, so it stays hidden for the rest of this
		// dialog's life.
		if(mBrowserinterface.getLastUri().equals("local")){
			upload.setVisibility(View.GONE);
		}
	}
}
