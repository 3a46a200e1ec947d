/*
 * Shows an indeterminate progress dialog with the video-in-progress message. Touches outside the
 * dialog are ignored, but the back key cancels it, and the cancel listener then dismisses it.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;

public class VideoProgressDialog extends ProgressDialog {

  public VideoProgressDialog(Context context) {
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

    this.setMessage(context.getResources().getText(R.string.video_inprogress));
  }

}
