/*
 * Offers a four-entry upload menu and starts the picker that matches the chosen entry. The string
 * resource ids in the item array serve both as labels and as the keys that onResourceClicked
 * switches on, so an id added to the array needs a matching case there. Image, audio and video
 * open a system chooser for any app that can supply content of that MIME family. The file entry
 * reopens the browser in upload mode on the current host.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.content.Intent;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.filebrowser.utils.Constants;
import com.welletro.pocketcloudfree.helper.LogWrapper;

public class UploadMenuDialog extends ListDialog {
  /**
   * The array order sets the order shown in the list; an id with no case below falls to the
   * default branch and is only logged.
   */
  private final static Integer[] items = { R.string.video, R.string.image, R.string.audio,
      R.string.file };

  public UploadMenuDialog(BrowserInterface bi) {
    super(bi, items, R.string.upload_options);
  }

  @Override
  protected void prepareDialog() {

  }

  @Override
  protected void onResourceClicked(int id) {
    switch (id) {
      case R.string.image:
        LogWrapper.v("Upload image selected.");
        Intent imageIntent = new Intent();
        imageIntent.setType("image/*");
        imageIntent.setAction(Intent.ACTION_GET_CONTENT);
        // The image, audio and video pickers use the request codes 12, 13 and 15, so each picker's
        // result comes back with its own code.
        mBrowserIface.getActivity().startActivityForResult(
            Intent.createChooser(imageIntent, mBrowserIface.getActivity().getResources()
                .getText(R.string.choose_app)), 12);
        break;
      case R.string.file:
        LogWrapper.v("Upload file selected.");
        mBrowserIface.startSelf(Constants.FOR_UPLOAD, null, mBrowserIface.getCurrentHostID());
        break;
      case R.string.audio:
        LogWrapper.v("Upload audio file selected");
        Intent audioIntent = new Intent();
        audioIntent.setType("audio/*");
        audioIntent.setAction(Intent.ACTION_GET_CONTENT);
        mBrowserIface.getActivity().startActivityForResult(
            Intent.createChooser(audioIntent, mBrowserIface.getActivity().getResources()
                .getText(R.string.choose_app)), 13);
        break;
      case R.string.video:
        LogWrapper.v("Upload video selected.");
        Intent videoIntent = new Intent();
        videoIntent.setType("video/*");
        videoIntent.setAction(Intent.ACTION_GET_CONTENT);
        mBrowserIface.getActivity().startActivityForResult(
            Intent.createChooser(videoIntent, mBrowserIface.getActivity().getResources()
                .getText(R.string.choose_app)), 15);
        break;

      default:
        LogWrapper.e("Unhandled id (" + id + ") in UploadMenuDialog.");
        break;
    }
  }
}
