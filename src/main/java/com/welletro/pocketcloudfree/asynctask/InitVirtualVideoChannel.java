/*
 * Creates the video virtual channel for a URI on its own thread, then posts the result to the
 * browser handler. A result of -1 shows the channel error dialog; any other value requests a video
 * boost for the given source.
 */
package com.welletro.pocketcloudfree.asynctask;

import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelHandler;

public class InitVirtualVideoChannel extends Thread {
    String uri ;
    BrowserInterface mBrowserInterface;
    String videoSource;
    /**
     * Written by run on the worker thread and read by onPostExecute after the handler post.
     */
    int channelresult = 0;

    public InitVirtualVideoChannel(String uri,
            BrowserInterface Downloading,
            String VideoSource) {
        super("InitVirtualVideoChannel");
        this.uri = uri;
        mBrowserInterface = Downloading;
        videoSource = VideoSource;
    }

    Runnable runPost = new Runnable() {
        @Override
        public void run() {
            onPostExecute();
        }
    };

    @Override
    public void run() {
        channelresult = 0;
        LogWrapper.e("Creating Video Channel");
        JingleWrapper jingle = JingleWrapper.getInstance();
        channelresult = jingle.createVideoVirtualChannels(uri);

        LogWrapper.e("Done with result Creating Video Channel");
        // Posting moves onPostExecute onto the handler's thread, where the dialog can be shown.
        mBrowserInterface.getBrowserHandler().post(runPost);
    }

    public void onPostExecute() {
        if (mBrowserInterface != null) {

            if (channelresult == -1) {

                mBrowserInterface. showChannelErrorDialog();

            } else {
                VirtualChannelHandler.vcRequestVideoBoost(videoSource,VirtualChannelHandler.OVER_AETHER);
            }

        }
    }
}
