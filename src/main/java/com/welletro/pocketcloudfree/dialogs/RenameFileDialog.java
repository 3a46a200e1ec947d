/*
 * Renames the first of the browser's currently clicked entries, either on the local file system or
 * by sending a rename request to the remote side over XMPP. The constructor builds the view and
 * buttons, then calls prepare. prepare fills in the old name, preselects it in the edit field and
 * opens the soft keyboard. onClick handles both buttons. Local renames are validated and done with
 * File.renameTo; on failure a toast explains why and the dialog is shown again through the browser
 * handler so the user can retry.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JSONFile;
import com.welletro.pocketcloudfree.keyboard.IMMResultReceiver;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.io.File;

public class RenameFileDialog extends AlertDialog implements DialogInterface.OnClickListener {
	private EditText input;
	private TextView oldfilename;
	InputMethodManager imm;
	IMMResultReceiver result;

	/**
	 * Posted rather than run directly, so it executes after the dismiss that AlertDialog performs
	 * following a button click, and the dialog reappears for another try.
	 */
	private Runnable showWithWarning = new Runnable() {
		@Override
		public void run() {
			show();
		}
	};

	private final BrowserInterface mBrowserInterface;

	/**
	 * Compares names with String.equals, so it is case-sensitive, unlike the lowercased path
	 * comparison in onClick. It returns false when the folder is null or cannot be listed.
	 */
	private static boolean hasExactName(File folder, String name) {
		String[] names = folder == null ? null : folder.list();
		if (names == null) {
			return false;
		}
		for (String n : names) {
			if (n.equals(name)) {
				return true;
			}
		}
		return false;
	}

	public RenameFileDialog(BrowserInterface bInterface) {
		super(bInterface.getActivity());
		mBrowserInterface = bInterface;
		imm = (InputMethodManager)mBrowserInterface.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		result = new IMMResultReceiver(null);
		// Set up the input
		View v = LayoutInflater.from(mBrowserInterface.getActivity()).inflate(R.layout.renamefiledialog, null);
		setView(v);
		input = (EditText)v.findViewById(R.id.new_file_name_id);

		oldfilename = (TextView) v.findViewById(R.id.old_file_name_id) ;
		// Set up the buttons
		String rename = getContext().getResources().getString(R.string.rename);
		String cancel = getContext().getResources().getString(R.string.cancel);
		setButton(DialogInterface.BUTTON_POSITIVE, rename ,this);
		setButton(DialogInterface.BUTTON_NEGATIVE, cancel, this);

		prepare();
	}
	
	public void prepare(){
		// Only index 0 is used, so when several entries are clicked only the first one is renamed.
		JSONFile file = (JSONFile) mBrowserInterface.getCurrentClickedFiles().get(0);
		String type;
		// file type 3 is a folder
		if(file.getFT() == 3){
			type = mBrowserInterface.getActivity().getResources().getText(R.string.folder_semicolon).toString();
			this.setTitle(R.string.rename_folder);
		}else{
			type= mBrowserInterface.getActivity().getResources().getText(R.string.file_semicolon).toString();
			this.setTitle(R.string.rename_file);
		}
		this.oldfilename.setText(type+" "+IOUtils.filename(file.getFullPath()));
		// The current name is prefilled and fully selected, so typing replaces the whole name at
		// once.
		this.input.setText(IOUtils.filename(file.getFullPath()));
		this.input.selectAll();
		input.requestFocus();
		imm.showSoftInput(input, 0,result);
	}

	@Override
	public void onClick(DialogInterface arg0, int which) {
		input.clearFocus();
		String oldName;
		String newName;
		JSONFile mFile = (JSONFile) mBrowserInterface.getCurrentClickedFiles().get(0);
		// The branches under BUTTON_POSITIVE have no break of their own and fall through to
		// BUTTON_NEGATIVE's break, then hide the keyboard and dismiss. The early return after an
		// invalid name skips that step.
		switch(which) {
			case BUTTON_POSITIVE:

				// Entries with no JID are not renamed; the connections screen is shown instead.
				if (((JSONFile) mBrowserInterface.getCurrentClickedFiles().get(0)).fullJID() == null) {
					mBrowserInterface.showConnections();
					
				} else if(((JSONFile) mBrowserInterface.getCurrentClickedFiles().get(0)).fullJID().equals("local")) { //Rename local file
					oldName = mFile.getFN();
					// Local names are trimmed before validation, whereas the remote branch sends
					// the text exactly as typed.
					newName = input.getText().toString().trim();
					if (!StringUtils.isValidLocalFileName(newName)) {
						if (mFile.getFT() == 3) {
							Toast.makeText(mBrowserInterface.getActivity(), R.string.invalid_folder_name, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(mBrowserInterface.getActivity(), R.string.invalid_file_name, Toast.LENGTH_LONG).show();
						}
						mBrowserInterface.getBrowserHandler().post(showWithWarning);
						return;
					}
					File src = new File(mFile.getFullPath());	
					String pathSeparator = IOUtils.detectFileSeperatorType(src.getAbsolutePath());	
					File dst = new File(src.getParent()+pathSeparator+newName);
					LogWrapper.i("Src path: " + src.getAbsolutePath());
					LogWrapper.i("Dst path: " + dst.getAbsolutePath());
					// This branch handles case-only renames, for example a.txt to A.txt. The
					// lowercased paths match, and hasExactName confirms no entry spelled exactly
					// A.txt exists yet. This is needed because on a case-insensitive volume
					// dst.exists() is true for the source itself, so the next branch would refuse
					// the rename.
					if (src.getAbsolutePath().toLowerCase().equals(dst.getAbsolutePath().toLowerCase())
							&& (src.getName().equals(dst.getName()) || !hasExactName(dst.getParentFile(), dst.getName()))
							&& src.renameTo(dst)) {
						LogWrapper.v("Successfully 1 renamed file from " + oldName + " to " + newName);
						mBrowserInterface.showLocalFileSystem(new File(dst.getParent()));
					} else if(!dst.exists() && src.renameTo(dst)) {
						LogWrapper.v("Successfully 2 renamed file from " + oldName + " to " + newName);
						mBrowserInterface.showLocalFileSystem(new File(dst.getParent()));
					} else {
						LogWrapper.e("Failed to rename " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
						if (mFile.getFT() == 3) {
							if (dst.exists()) {
								Toast.makeText(mBrowserInterface.getActivity(), R.string.folder_already_exists, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(mBrowserInterface.getActivity(), R.string.rename_folder_failed, Toast.LENGTH_LONG).show();
							}
						} else {
							if (dst.exists()) {
								// A name of "." or "/" resolves to an existing path, so it is
								// reported as an invalid name rather than as a name clash.
								if (newName.equals(".") || newName.equals("/")) {
									Toast.makeText(mBrowserInterface.getActivity(), R.string.invalid_file_name, Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(mBrowserInterface.getActivity(), R.string.file_already_exists, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(mBrowserInterface.getActivity(), R.string.rename_file_failed, Toast.LENGTH_LONG).show();
							}
						}
						mBrowserInterface.getBrowserHandler().post(showWithWarning);
					}
				} else { //send to server
	
					// The pending rename and the new name are recorded on the entry itself before
					// the request is sent.
					mFile.setPendingOp(JSONFile.PendingOp.RENAME);
					newName = input.getText().toString();
					LogWrapper.v("Old file name:" + mFile.getFullPath());
					LogWrapper.v("New file name:" + newName);
					mFile.setRenamed(newName);
					XmppMessages.sendRename(mFile.fullJID(),		
							mFile.getFullPath(), newName);
					break;
				}

			case BUTTON_NEGATIVE:

				break;

		}
		input.requestFocus();
		// Hides the soft keyboard that prepare opened before the dialog closes.
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0,result);
		this.dismiss();
	}
}
