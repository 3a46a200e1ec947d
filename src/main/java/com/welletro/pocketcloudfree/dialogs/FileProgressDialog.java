/*
 * Builds a horizontal progress dialog for a file operation through the nested Builder, which
 * collects the file name, size, operation type and observer and then calls the private
 * constructor. Canceling with the back key notifies the observer, and touching outside the dialog
 * does not cancel it. Only DOWNLOAD sets a title and a message. Other operations just log a
 * warning.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.cloud.SharedFileObserver;
import com.welletro.pocketcloudfree.helper.LogWrapper;

public class FileProgressDialog extends ProgressDialog {

	private FileProgressDialog(Context context, String filename, Integer filesize,
			Operation type, final com.welletro.pocketcloudfree.cloud.SharedFileObserver observer) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The Integer is unboxed here, so filesize must be set. Its value is then overwritten by
        // setMax(100), so progress is always a percentage from 0 to 100.
        setMax(filesize);
        setProgress(0);
        setMax(100);
        setIndeterminate(false);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        // A null format hides the "current/max" counter, so only the bar and the percentage are
        // shown.
        setProgressNumberFormat(null);
        setOnCancelListener(new OnCancelListener() {
        	@Override
        	public void onCancel(DialogInterface dialog) {
        		// The observer is called without a null check, so it must be set whenever the
        		// dialog can be canceled.
        		observer.onCancel();
        	}
		});
        
        // Switching on a null type throws, so the Builder's type must always be set.
        switch (type) {
		case DOWNLOAD:
			setTitle(R.string.downloading);
			setMessage(filename);
			break;
		default:
			LogWrapper.w("Unhandled operation for file progress dialog.");
		}
    }
	
	/**
	 * Every field left unset reaches the constructor as null. filesize, type and observer all need
	 * values for the dialog to work.
	 */
	public static class Builder {
		private String filename;
		private Integer filesize;
		private SharedFileObserver observer;
		private FileProgressDialog.Operation type;
		
		private final Context context;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder filename(String filename) {
			this.filename = filename;
			return this;
		}
		
		public Builder observer(SharedFileObserver observer) {
			this.observer = observer;
			return this;
		}
		
		public Builder filesize(Integer filesize) {
			this.filesize = filesize;
			return this;
		}
		
		public Builder type(Operation action) {
			type = action;
			return this;
		}
		
		public FileProgressDialog build() {
			return new FileProgressDialog(context, filename, filesize, type, observer);
		}
	}
	
	public enum Operation {
		UPLOAD,
		DOWNLOAD,
		PREVIEW;
	}
}
