package com.welletro.pocketcloudfree.runnables;

import android.content.Intent;
import android.net.Uri;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;

import java.io.File;

public class MmsLauncher extends SerializableRunnable {

    private static final long serialVersionUID = 813530007046042722L;
    String filePath;

    public MmsLauncher(BrowserInterface browserInterface, String fileToAttach) {
        super(browserInterface);
        filePath = fileToAttach;
    }

    @Override
    public void run() {
        // Hide the download dialog
        getInterface().hideDownloadForFileDialog();

        Intent mmsIntent = new Intent(android.content.Intent.ACTION_SEND);

        mmsIntent.setType("image/*");
        // The body is prefilled as an empty string, so only the attachment is passed.
        mmsIntent.putExtra("sms_body", "");
        mmsIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        getInterface().getActivity().startActivity(
                Intent.createChooser(mmsIntent, getInterface().getActivity().getResources().getText(R.string.choose_app)));

    }
}
