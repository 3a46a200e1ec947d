/*
 * Builds a one-button alert that reports a connection error. Its title, message and button text
 * are read from the resources of the activity behind the given browser interface.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * Dialog for virtual channel connection error.
 */
public class VirtualChannelFailedDialog extends AlertDialog {
  /**
   * Constructor for the dialog.
   * 
   * @param bi
   *          , the browser interface for this activity.
   */
  public VirtualChannelFailedDialog(BrowserInterface bi) {
    super(bi.getActivity());
    String title = bi.getActivity().getResources().getString(R.string.connection_error);
    String message = bi.getActivity().getResources()
        .getString(R.string.connection_error_message);
    String ok = bi.getActivity().getResources().getString(R.string.ok);

    setIcon(AppUtils.getIcon());
    setTitle(title);
    setMessage(message);
    // The only button just closes the dialog; no callback or retry follows, so any recovery is
    // left to the code that shows it.
    setButton(AlertDialog.BUTTON_POSITIVE, ok, new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        VirtualChannelFailedDialog.this.dismiss();
      }
    });
  }
}
