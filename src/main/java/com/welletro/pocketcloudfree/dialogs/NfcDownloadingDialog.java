/*
 * Shows the name, icon, progress bar and percentage of a file transfer. prepare(f) is called again
 * with the current ActiveFile to refresh the view, and it picks the download or upload percentage
 * from the file's operation. Both the Cancel button and the back key report to the same callback.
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
import com.welletro.pocketcloudfree.fileoperations.ActiveFile;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.text.NumberFormat;

/**
 * This dialog is shown when downloading a shared file with NFC and shows
 * the progress of the transfer.
 *
 */
public class NfcDownloadingDialog extends AlertDialog {
    private final Context mContext;
    private final DialogInterface.OnClickListener callback;

    private TextView percentage;
    private TextView text;
    private ProgressBar pb;
    private View content;
    private ImageView icon;

    ActiveFile currentFile;

    /**
     * Constructor.
     *
     * @param context
     *        The context
     * @param file
     *        The file bing downloaded.
     * @param callback
     *              The callback for cancelling the download.
     */
    public NfcDownloadingDialog(final Context context,
                                final ActiveFile file,
                                final DialogInterface.OnClickListener callback) {
        super(context);
        this.mContext = context;
        this.callback = callback;

        setTitle(R.string.preparing);
        setIcon(AppUtils.getIcon());

        LayoutInflater inflater = (LayoutInflater)
            mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // setUpDialog looks up its views in this layout, so it has to run after the inflate.
        content = inflater.inflate(R.layout.filedownload, null);
        setUpDialog();

        setView(content);
    }

    private void setUpDialog() {
        percentage = (TextView) content
                .findViewById(R.id.filedownlad_percentage);
        text = (TextView) content.findViewById(R.id.filedownload_message);
        pb = (ProgressBar) content.findViewById(R.id.progress_bar_id);
        icon = (ImageView) content.findViewById(R.id.file_icon);
        String cancel = getContext().getResources().getString(R.string.cancel);
        // This form of setButton puts Cancel in the positive slot, which is why onBackPressed
        // reports BUTTON_POSITIVE.
        setButton(cancel, callback);
    }

    @Override
    public void onBackPressed() {
        // Back does not close the dialog by itself; it reports the same click as Cancel and leaves
        // closing to the callback.
        callback.onClick(this, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Prepares the dialog by setting the downloading text and removing other
     * texts from any prior usage.
     *
     * @param f
     *        The file to be downloaded.
     */
    public void prepare(final ActiveFile f) {
        text.setText(f.getFileName());
        icon.setVisibility(View.VISIBLE);

        // Icons are looked up by the file's icon index as a string; when none is cached a generic
        // file icon is used.
        if (IOUtils.hasIcon(f.getIconIndex() + "") && icon != null) {
            icon.setImageBitmap(IOUtils.getIcon(f.getIconIndex() + ""));
        } else if (icon != null) {
            icon.setImageResource(R.drawable.fb_mobile_file_icon);
        }

        ActiveFile.Operation op = f.getOperation();

        // DOWNLOAD reads the download percentage; any other operation reads the upload percentage.
        if (op == ActiveFile.Operation.DOWNLOAD) {
            int val;
            try {
                // The value is truncated for the progress bar, e.g. 42.87 becomes 42; anything
                // that cannot be parsed shows as 0.
                val = Double.valueOf(f.getDownloadPercentage()).intValue();
            } catch (NumberFormatException e) {
                LogWrapper.e("Unable to parse percentage value.", e);
                val = 0;
            }

            pb.setProgress(val);

            try {
                // The label always has exactly two decimals in the default locale, e.g. 5 becomes
                // "5.00%" and 42.876 becomes "42.88%".
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(2);
                nf.setMinimumFractionDigits(2);
                percentage.setText(nf.format(f.getDownloadPercentage()) + "%");
            } catch (NumberFormatException e) {
                LogWrapper.e("Unable to parse a human readable percentage.", e);
                percentage.setText("0%");
            }
        } else {
            int val;
            try {
                // Same truncation as the download branch, applied to the upload figure.
                val = Double.valueOf(f.getUploadPercentage()).intValue();
            } catch (NumberFormatException e) {
                LogWrapper.e("Unable to format value.", e);
                val = 0;
            }

            pb.setProgress(val);

            try {
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(2);
                nf.setMinimumFractionDigits(2);
                percentage.setText(nf.format(f.getUploadPercentage()) + "%");
            } catch (NumberFormatException e) {
                LogWrapper.e("Unable to parse a human readable percentage.", e);
                percentage.setText("0%");
            }
        }

    }
}
