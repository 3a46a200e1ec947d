/*
 * Shows a simple error alert with a title resource and a message given either as a resource id or
 * as literal text. Its one close button only dismisses the dialog. updateMessage can replace the
 * text after the dialog is built.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class FileOperationError extends AlertDialog {
  
  private final Context mContext;
  
  private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
    public void onClick(final DialogInterface dialog, final int button) {
      dialog.dismiss();
    }
  };
  
  /**
   * A null message is ignored, so the text already shown stays in place.
   */
  public void updateMessage(String resMessage) {
    if (resMessage != null) { 
      setMessage(resMessage);
    }
  }
    
  public FileOperationError(Context con, int resTitle, int resMessage) {
    super(con);

    mContext = con;

    final String msg = mContext.getResources().getString(resMessage);
    final String close = mContext.getResources().getString(R.string.close);
    
    setTitle(resTitle);
    setIcon(AppUtils.getIcon());
    setMessage(msg);
    // The close button sits in the negative slot, and its listener does nothing but dismiss.
    setButton(DialogInterface.BUTTON_NEGATIVE, close, clickListener);
  }
  
  public FileOperationError(Context con, int resTitle, String resMessage) {
    super(con);
    
    mContext = con;

    final String close = mContext.getResources().getString(R.string.close);
    
    setTitle(resTitle);
    setIcon(AppUtils.getIcon());
    // With a null message the dialog shows only its title and icon.
    if (resMessage != null) { 
      setMessage(resMessage);
    }
    setButton(DialogInterface.BUTTON_NEGATIVE, close, clickListener);
  }

}
