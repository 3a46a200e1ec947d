/*
 * Offers a downloaded local file to apps that accept ACTION_SEND, through a chooser titled with
 * the choose_app string, after hiding the download dialog.
 */
package com.welletro.pocketcloudfree.runnables;

import android.content.Intent;
import android.net.Uri;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.io.File;

public class EmailLauncher extends SerializableRunnable {

    private static final long serialVersionUID = 813530007046042722L;
    String filePath;

    public EmailLauncher(BrowserInterface browserInterface, String fileToAttach) {
        super(browserInterface);
        filePath = fileToAttach;
    }

    @Override
    public void run() {
        // Hide the download dialog
        getInterface().hideDownloadForFileDialog();

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("*/*");
        LogWrapper.e("File Path: " + filePath);
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));

        getInterface().getActivity().startActivity(
                Intent.createChooser(emailIntent, getInterface().getActivity().getResources().getText(R.string.choose_app)));

    }

}
