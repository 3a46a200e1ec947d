/*
 * A deferred video boost request tied to one uri. It reuses a video channel already set up for
 * that uri, or starts InitVirtualVideoChannel to create one.
 */
package com.welletro.pocketcloudfree.pendingops;

import com.welletro.pocketcloudfree.asynctask.InitVirtualVideoChannel;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelHandler;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelWrapper;

public class ShowVideoBoost implements PendingOp {

    String videoSource;
    BrowserInterface binterface;
    String uri;
    String remotefilepath;
    String localfile;

    public ShowVideoBoost(String videoSource, String uri,
            BrowserInterface binterface) {
        this.videoSource = videoSource;
        this.uri = uri;
        this.binterface = binterface;
    }

    /**
     * Compares against the URI last used to set up a video channel; when no channel has been set
     * up yet (a null URI), the setup branch is taken.
     */
    public void handlePendingOp() {
        if (VirtualChannelWrapper.getInstance()
                .getLastInitilizedVideoVirtualURI() != null
                && VirtualChannelWrapper.getInstance()
                        .getLastInitilizedVideoVirtualURI().equals(uri)) {
            // The video channel for this uri is already set up, just request the boost.
            VirtualChannelHandler.vcRequestVideoBoost(videoSource,
                    VirtualChannelHandler.OVER_AETHER);
        } else {
            // The setup path also gets the browser interface, which the direct boost request does
            // not use.
            InitVirtualVideoChannel initvc = new InitVirtualVideoChannel(uri,
                    binterface, videoSource);
            initvc.start();
        }
    }
    
    public String getUri() {
        return this.uri;
    }
    
    /**
     * Always null; this operation carries no file share key.
     */
    public String getFileShareKey() {
        return null;
    }
}
