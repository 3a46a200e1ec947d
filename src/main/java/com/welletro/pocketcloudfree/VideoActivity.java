/*
 * Plays a video streamed from a local HTTP proxy on the loopback address, using a port and a path
 * passed as intent extras. For users who are neither subscribed nor partners, a background thread
 * waits 30 seconds and then posts to the activity's Handler, which shows the upsell dialog and
 * finishes the activity unless it was already destroyed. On destroy, playback stops, the
 * virtual-channel boost and the native proxy are stopped, and queued file operations resume,
 * restarting the selected file's operation if there is one.
 */
package com.welletro.pocketcloudfree;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.welletro.pocketcloudfree.dialogs.UpsellPremiumDialog;
import com.welletro.pocketcloudfree.filebrowser.utils.Constants;
import com.welletro.pocketcloudfree.fileoperations.ActiveFile;
import com.welletro.pocketcloudfree.fileoperations.queues.QueueManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.licensing.AuthorizedActivity;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelHandler;

public class VideoActivity extends AuthorizedActivity {
  Handler           handler;
  VideoView         videoHolder;
  /**
   * Set in onDestroy and read by VideoFinisher on the main thread, so a preview timeout that
   * arrives after the activity is gone does nothing.
   */
  private boolean   alreadyStopped;
  private int       vidBstPortNum;
  private int       vidBstSockfd;
  private int Over;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.videoactivity);
    alreadyStopped = false;
    handler = new Handler();

    videoHolder = (VideoView) findViewById(R.id.videoview);
    vidBstPortNum = getIntent().getExtras().getInt("com.welletro.pocketcloudfree.video_boost_rdp");
    Uri toPlay = Uri.parse("http://127.0.0.1:" + vidBstPortNum + "/" + getIntent().getExtras().getString("com.welletro.pocketcloudfree.video_boost_uri"));
    LogWrapper.e("Playing " + toPlay.toString());
    videoHolder.setVideoURI(toPlay);
    videoHolder.setMediaController(new MediaController(this, false));
    videoHolder.requestFocus();
    videoHolder.start();

    // Only non-subscribed, non-partner users get the preview toast and the 30-second stopper
    // thread.
    if(!AppUtils.isSubscribed() && !AppUtils.isPartner()) {
      Toast.makeText(this, R.string.video_preview, Toast.LENGTH_LONG).show();
      new Thread(new VideoStopper(this)).start();
    }

  }

  public int getVidBstPortNum() {
    return vidBstPortNum;
  }

  public void setVidBstPortNum(int vidBstPortNum) {
    this.vidBstPortNum = vidBstPortNum;
  }

  public int getVidBstSockfd() {
    return vidBstSockfd;
  }

  public void setVidBstSockfd(int vidBstSockfd) {
    this.vidBstSockfd = vidBstSockfd;
  }

  @Override
  public void onDestroy() {
    // Set before anything else, so a VideoFinisher posted later skips the dialog and finish.
    alreadyStopped = true;
    videoHolder.stopPlayback();
    videoHolder.destroyDrawingCache();
    videoHolder.clearFocus();
    super.onDestroy();
    VirtualChannelHandler.vcStopVideoBoost(VirtualChannelHandler.OVER_AETHER);
    StopProxy();
    // File queues resume only after the boost and the proxy have been stopped.
    QueueManager.getInstance().resumeAllFiles();
    // Restart operation if selected file not null
    ActiveFile file = QueueManager.getInstance().getSelectedFile();
    if (file != null) {
      file.startOperation(Constants.ParentFileBrowserActivity);
    }
  }

  native int getConnectedFd();

  native int getConnectedPort();

  public native void registerVideoBoost();

  native void StartProxy(int port);

  native void StopProxy();

  public boolean isAlreadyStopped() {
    return alreadyStopped;
  }

  public void setAlreadyStopped(boolean alreadyStopped) {
    this.alreadyStopped = alreadyStopped;
  }

  @Override
  public Handler getHandler() {
    return handler;
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  // Takes care of stopping after 30 seconds if the user doesn't have the premium upgrade ---------------------------
  class VideoStopper implements Runnable {
    VideoActivity activity;
    VideoStopper(VideoActivity activity_) {
      activity = activity_;
    }

    public void run() {
      try {
        // The sleep runs on its own thread so the UI is not blocked; the post then runs
        // VideoFinisher on the thread that created the Handler in onCreate.
        Thread.sleep(30000);
        activity.getHandler().post(new VideoFinisher(activity));
      } catch(InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  class VideoFinisher implements Runnable {
    VideoActivity activity;
    VideoFinisher(VideoActivity activity_) {
      activity = activity_;
    }

    public void run() {
      if(!activity.isAlreadyStopped()) {
        // onCreateDialog ignores the id and always builds the upsell dialog.
        VideoActivity.this.showDialog(UPSELL_PREMIUM_DIALOG);
        activity.finish();
      }
    }
  }

  // For alert dialog -----------------------------------------------------------------------------------------------
  public static final int UPSELL_PREMIUM_DIALOG = 0;

  @Override
  protected Dialog onCreateDialog(int id) {
    return new UpsellPremiumDialog(this, R.string.upgrade_subscription_t, R.string.upgrade_premium_video).create();
  }
}
