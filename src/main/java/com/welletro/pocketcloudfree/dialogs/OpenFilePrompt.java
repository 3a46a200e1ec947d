/*
 * Offers to open a file that has just been downloaded. The constructor derives a MIME type from
 * the file's extension and builds a view intent for it, or a wildcard intent in chooser mode when
 * no type is known. On Open, the typed intent is tried first, then an app chooser, and if both
 * fail a toast reports an unsupported file type. Close only dismisses the dialog.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.cloud.SharedFileObserver;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.io.File;

/**
 * An 'Open File' prompt for a file downloaded inside of the app.
 *
 */
public class OpenFilePrompt extends AlertDialog
                            implements DialogInterface.OnClickListener {

    private Intent intent;
    private boolean chooser = false;
    private final SharedFileObserver callback;
    private String mimeType;

    /**
     * Constructor.
     *
     * @param context The context to create this dialog in.
     * @param callback
     *              The observer that provides the downloaded file.
     */
    public OpenFilePrompt(final Context context,
                          final SharedFileObserver callback) {
        super(context);
        this.callback = callback;
        setIcon(AppUtils.getIcon());
        setMessage(getContext().getResources()
                        .getString(R.string.download_complete));
        getContext().getString(R.string.open);

        // The callback must already hold the downloaded file, since its name and path are read
        // right away.
        File file = callback.getDownloadedFile();
        String filename = file.getName();
        // Everything after the last dot is the extension, e.g. "report.pdf" gives "pdf"; a name
        // with no dot ("README") is used whole.
        int mid = file.getName().lastIndexOf(".");
        String ext = filename.substring(mid + 1, filename.length());
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // Null or empty for an unknown extension, which switches the prompt to chooser mode below.
        mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);
        LogWrapper.i("File name: " + file.getName());
        LogWrapper.i("File extension: " + ext);
        LogWrapper.i("File mimeType: " + mimeType);

        String closeText =  getContext().getResources().getString(R.string.close);

        if (StringUtils.isEmpty(mimeType)) {
            this.chooser = true;
            this.intent = new Intent(Intent.ACTION_VIEW);
            this.intent.setDataAndType(Uri.fromFile(file), "*/*");
            getContext().getResources().getString(R.string.all_applications);
        } else {
            this.intent = new Intent(Intent.ACTION_VIEW);
            this.intent.setDataAndType(Uri.fromFile(file), mimeType);
        }

        String openText = getContext().getResources().getString(R.string.open);
        setButton(DialogInterface.BUTTON_POSITIVE, openText, this);
        setButton(DialogInterface.BUTTON_NEGATIVE, closeText, this);
    }

    public void onClick(final DialogInterface dialog, final int which) {
        String choose = getContext().getResources().getString(R.string.choose_app);
        // Every positive path ends in its own break, so only Close, or any other button, reaches
        // the dismiss under default.
        switch(which) {
        case DialogInterface.BUTTON_POSITIVE:
            try {
                // In chooser mode the typed launch is skipped and control goes straight to the
                // chooser block.
                if (!this.chooser) {
                    getContext().startActivity(this.intent);
                    break;
                }
            } catch (ActivityNotFoundException e) {
                LogWrapper.w("There was no activity to support mime type "
                              + mimeType, e);
            }
            // no matching type, or no activity for it: let the user choose
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The chooser uses a fresh wildcard intent built from the callback's file rather
                // than the stored intent.
                i.setDataAndType(Uri.fromFile(this.callback.getDownloadedFile()), "*/*");
                getContext().startActivity(Intent.createChooser
                        (i, choose));
                break;
            } catch (Exception e2) {
                LogWrapper.w("Activity not supported?", e2);
                Toast.makeText(getContext(),
                          R.string.unsupported_file_type,
                          Toast.LENGTH_LONG).show();
                break;
            }
        default:
            dialog.dismiss();
            break;
        }
    }
}
