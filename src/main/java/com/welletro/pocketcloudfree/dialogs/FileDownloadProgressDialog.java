/*
 * Shows the progress of one queued file transfer: its name, its icon, a progress bar and a
 * percentage with two decimals. The caller attaches the file with setUpFile. Background code then
 * calls updateFromNonUi, which posts a runnable to the browser's handler so the views are
 * refreshed on that handler's thread from whatever currentFile holds at that moment. The cancel
 * button and the back key both run handleCancel. It marks the file canceled, deletes its local
 * copy, removes it from every queue and, when no selected file is left, cancels the queue and
 * moves on to the next operation.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.fileoperations.ActiveFile;
import com.welletro.pocketcloudfree.fileoperations.queues.QueueManager;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.io.File;
import java.text.NumberFormat;

public class FileDownloadProgressDialog extends AlertDialog {

  private final Context          mContext;
  private final BrowserInterface mbInterface;

  private TextView               percentage;
  private TextView               text;
  private ProgressBar            pb;
  private ImageView              icon;

  /**
   * Package-visible and replaced by setUpFile. Both the updater and handleCancel read it, so it
   * must be set before either one runs.
   */
  ActiveFile                     currentFile;

  private View                   content;

  /**
   * Reads currentFile when it runs rather than when it is posted, so several queued posts all show
   * the newest state.
   */
  private Runnable               updater = new Runnable() {
                                           public void run() {
                                             setUpFields(currentFile);
                                           };
                                         };

  public FileDownloadProgressDialog(final BrowserInterface mbInterface,
      ActiveFile currentFile) {
    super(mbInterface.getBrowserActivityContext());

    this.mbInterface = mbInterface;
    this.mContext = mbInterface.getBrowserActivityContext();

    setTitle(R.string.preparing);
    setIcon(AppUtils.getIcon());
    LayoutInflater mInflater = (LayoutInflater) mContext
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated with no parent, and the child views are looked up in setUpDialog before setView
    // attaches the tree.
    content = mInflater.inflate(R.layout.filedownload, null);
    setUpDialog();
    setView(content);

  }

  private void setUpDialog() {

    percentage = (TextView) content.findViewById(R.id.filedownlad_percentage);
    text = (TextView) content.findViewById(R.id.filedownload_message);
    pb = (ProgressBar) content.findViewById(R.id.progress_bar_id);
    icon = (ImageView) content.findViewById(R.id.file_icon);
    // The single button cancels the transfer before dismissing. The label is read from the browser
    // activity's resources.
    setButton(mbInterface.getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int which) {
        handleCancel();
        dialog.dismiss();
      }
    });

  }

  /**
   * Requires setUpFile to have run first, because every step uses currentFile.
   */
  public void handleCancel() {
    currentFile.setFileState(ActiveFile.FileState.CANCELED);
    // File.delete just returns false when nothing exists at that path, so a transfer canceled
    // before it wrote anything passes this step quietly.
    File toDelete = new File(currentFile.getFixedNameForIO());

    toDelete.delete();

    QueueManager.getInstance().deleteFromAllQueueByFile(currentFile);

    // The queue is canceled and the next operation started only when no other selected file is
    // waiting. Otherwise only the status UI is refreshed.
    ActiveFile f = QueueManager.getInstance().peekSelectedFile();
    if (f == null) {
      QueueManager.getInstance().cancelFile();
      IOUtils.continueOperation(mbInterface);
    }
    mbInterface.updateStatusUI(true);
  }

  public void setUpFile(ActiveFile file) {
    currentFile = file;
    setUpFields(currentFile);
  }

  @Override
  public void onBackPressed() {
    // The dialog is dismissed first, then the transfer is canceled exactly as the cancel button
    // does it.
    super.onBackPressed();
    handleCancel();
  }

  private void setUpFields(ActiveFile f) {
    if (f != null) {
      if (text != null) {
        text.setText(f.getFileName());
      }
      icon.setVisibility(View.VISIBLE);
      // Cached icons are looked up by the icon index turned into a string. Without a match, the
      // app icon is shown instead.
      if (IOUtils.hasIcon(""+f.getIconIndex()) && icon != null) {
        icon.setImageBitmap(IOUtils.getIcon(""+f.getIconIndex()));
      } else if (icon != null) {
        icon.setImageResource(AppUtils.getIcon());
      }

      if (pb != null && percentage != null) {
        // Only DOWNLOAD reads the download percentage. Every other operation falls to the upload
        // branch.
        if (f.getOperation() == ActiveFile.Operation.DOWNLOAD) {
          int val = 0;
          try {
            // The bar gets the truncated integer part, so 42.87 gives 42. If the value cannot be
            // converted, the bar stays at 0.
            val = Double.valueOf(f.getDownloadPercentage()).intValue();
          } catch (final NumberFormatException e) {
          }
          pb.setProgress(val);
          try {
            final NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(2);
            // The text always has exactly two fraction digits in the default locale, so 42.87
            // shows as "42.87%" and 5 as "5.00%".
            percentage.setText(nf.format(f.getDownloadPercentage())+"%");
          } catch (final NumberFormatException e) {
            percentage.setText("0%");
          }
        } else {
          int val = 0;
          try {
            val = Double.valueOf(f.getUploadPercentage()).intValue();
          } catch (final NumberFormatException e) {
          }
          pb.setProgress(val);
          try {
            final NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(2);
            percentage.setText(nf.format(f.getUploadPercentage())+"%");
          } catch (final NumberFormatException e) {
            percentage.setText("0%");
          }
        }
      }
    }
  }

  /**
   * Safe to call from a worker thread because the refresh runs through the browser handler. It
   * does nothing when no browser interface is set.
   */
  public void updateFromNonUi() {
    if (mbInterface != null) {
      mbInterface.getBrowserHandler().post(updater);
    }
  }

}
