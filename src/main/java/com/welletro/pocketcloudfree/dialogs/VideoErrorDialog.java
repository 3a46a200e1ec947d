/*
 * Shows an indeterminate progress dialog carrying the video failure message. Touches outside the
 * dialog do not close it, but the back key cancels it, and the cancel listener then dismisses it.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;

public class VideoErrorDialog extends ProgressDialog {

  public VideoErrorDialog(Context context) {
    super(context);
    this.setIndeterminate(true);
    this.setCanceledOnTouchOutside(false);
    this.setCancelable(true);

    this.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
      }
    });

    this.setMessage(context.getResources().getText(R.string.video_fail));
  }
}
