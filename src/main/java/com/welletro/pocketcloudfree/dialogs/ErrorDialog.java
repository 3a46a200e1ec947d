/*
 * Shows an error built from a title and a message resource, with a close button and a support
 * button that share one listener. Whichever button is pressed, the listener dismisses the dialog
 * and then finishes the activity it was built with. Before that, the support button opens a
 * support page in a web view.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.WebHelper;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * 
 * A simple error dialog that displays errors.
 *
 */
public class ErrorDialog extends AlertDialog {
  private final Context  mContext;
  private final Activity mActivity;
  
  /**
   * Both buttons use this single listener, so the button id is the only way to tell them apart.
   */
  private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
    public void onClick(final DialogInterface dialog, final int button) {
      switch (button) {
      case DialogInterface.BUTTON_NEGATIVE:
        WebHelper.openWebView(mActivity, "http://support.example/categories/20024716");
        break;
      case DialogInterface.BUTTON_POSITIVE:
        break;
      // Any other button id is only logged, and it still falls through to the dismiss-and-finish
      // steps below.
      default:
        LogWrapper.e("Unhandled button pressed: " + button);
      }

      // Every press, including an unknown button, ends the owning activity, so this dialog is only
      // for errors the screen cannot recover from.
      dialog.dismiss();
      mActivity.finish();
    }
  };
  
  public ErrorDialog(Activity activity, int resTitle, int resMessage) {
    super(activity);
    mActivity = activity;
    // Resource strings are read through the application context. The title is passed as a resource
    // id and is resolved by the dialog itself.
    mContext = mActivity.getApplicationContext();
    
    final String close = mContext.getResources().getString(R.string.close);
    final String msg = mContext.getResources().getString(resMessage);
    final String support = mContext.getResources().getString(R.string.support);
    
    setTitle(resTitle);
    setIcon(AppUtils.getIcon());
    setMessage(msg);
    setButton(DialogInterface.BUTTON_POSITIVE, close, clickListener);
    setButton(DialogInterface.BUTTON_NEGATIVE, support, clickListener);
  }

}
