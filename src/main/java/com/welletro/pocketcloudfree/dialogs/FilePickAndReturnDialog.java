/*
 * Progress dialog for the file currently selected in QueueManager, showing its name, icon, state
 * and download or upload percentage, with a button that cancels it. onCreate binds the views and
 * fills them once. After that, code off the UI thread calls updateFromNonUi, which posts a refill
 * through the browser's handler. Cancelling calls QueueManager.cancleFile, lets
 * IOUtils.continueOperation carry on with the browser, then closes the dialog.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.fileoperations.ActiveFile;
import com.welletro.pocketcloudfree.fileoperations.queues.QueueManager;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FilePickAndReturnDialog extends Dialog	
{
	BrowserInterface mBrowserInterface;
	TextView text;
	ImageView icon;
	TextView size;
	TextView date;
	TextView status;
	TextView percentage;
	ProgressBar pb;
	Button button;	
	Thread uiUpdateThread;

	boolean downloadMonitorUpdate = true;	
	
	public FilePickAndReturnDialog(BrowserInterface broserInterface) {
		super(broserInterface.getActivity());
		mBrowserInterface = broserInterface;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogWrapper.e("On Create called");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phone_filebrowser_pickandreturn);
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		// Widened to the full screen width, while the height still follows the content.
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
		// Views must be bound before setUpFields runs, because it skips any view that is still
		// null.
		setUpDialog();
		downloadMonitorUpdate = true;
		setUpFields();
	}
	
	public void updateFromNonUi()
	{
		if(mBrowserInterface != null)
		{
			// Posted rather than run directly, so the view updates happen on the handler's thread
			// instead of the caller's.
			mBrowserInterface.getBrowserHandler().post(updater);
		}
	}
	
	Runnable postUpdate = new Runnable(){
		public void run() {
			setUpFields();
		}
		
	};
	
	
	Runnable updater = new Runnable(){
		public void run() {
			setUpFields();
		}
		
	}; 
	/**
	 * Reads the selection fresh on each call. With no selected file it changes nothing, and each
	 * view is checked for null because an update can be posted before onCreate has bound them.
	 */
	private void setUpFields() {
		ActiveFile f = QueueManager.getInstance().getSelectedFile();
		if(f != null)
		{
			if(this.text != null)
			{
				this.text.setText(f.getFileName());
			}
			// Icons are keyed by the index as a string, so index 5 looks up "5"; a missing key
			// leaves the old image in place.
			if(Conf.ICON_TABLE.containsKey(""+f.getIconIndex()) && this.icon != null)
			{
				this.icon.setImageBitmap(Conf.ICON_TABLE.get(""+f.getIconIndex()));
			}
			if(this.status != null)
			{
				this.status.setText(f.stateToResource());
			}
			if(this.pb != null && this.percentage != null)
			{
				
				// Locale.US keeps the decimal point a dot, so Double.valueOf can parse the
				// formatted text. For 42.567 percent the text is "42.57", the bar gets 42 and the
				// label shows "42.57%"; for 100 the label shows "100.0%".
				DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
				if(f.getOperation() == ActiveFile.Operation.DOWNLOAD)
				{
					this.pb.setProgress(Double.valueOf(twoDForm.format(f.getDownloadPercentage())).intValue());
					this.percentage.setText(Double.valueOf(twoDForm.format(f.getDownloadPercentage())) + "%");
				}
				else
				{
					this.pb.setProgress(Double.valueOf(twoDForm.format(f.getUploadPercentage())).intValue());
					this.percentage.setText(Double.valueOf(twoDForm.format(f.getUploadPercentage())) + "%");
				}

			}
		}
	}
	public void clearDialog()
	{
		LogWrapper.e("Creating Threads");
		downloadMonitorUpdate = true;
	}
	
	private void setUpDialog()
	{
		this.icon = (ImageView)findViewById(R.id.file_icon);
		this.text = (TextView)findViewById(R.id.file_name);
		this.size = (TextView)findViewById(R.id.file_size);
		this.date = (TextView)findViewById(R.id.file_date);
		this.status = (TextView)findViewById(R.id.download_status_id);
		this.percentage = (TextView)findViewById(R.id.download_percentage_id);
		this.pb = (ProgressBar)findViewById(R.id.progress_bar_id);
		Drawable pbardraw = this.mBrowserInterface.getActivity().getResources().getDrawable(R.drawable.progressbar);
		this.pb.setProgressDrawable(pbardraw);
		this.button = (Button)findViewById(R.id.cancle_operation);
		button.setOnClickListener(listener);
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			QueueManager.getInstance().cancleFile();
			IOUtils.continueOperation(mBrowserInterface);
			dismiss();

		}
	};
	
	@Override
	protected void onStop() {
		LogWrapper.e("Kill Threads");
		super.onStop();
		downloadMonitorUpdate = false;
		LogWrapper.e("On stop called");
	}

}
