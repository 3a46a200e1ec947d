package com.welletro.pocketcloudfree.fileoperations;

import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelHandler;

/**
 * This class represents the thread for downloading the files for an active file
 *
 */
public class FileDownloadThread implements Runnable {

    ActiveFile owner;

    public FileDownloadThread(ActiveFile current) {
        this.owner = current;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        int totalChunks = owner.getRawFileInfo().getNumberOfChunks();
        int transId = owner.getRawFileInfo().getTransId();
        // Chunks are requested strictly one at a time, in order. Each request waits until another
        // thread notifies the owner's request lock.
        for (int i = 0; i < totalChunks; i++) {
            synchronized (owner.getRequestLock()) {
                VirtualChannelHandler.vcRequestRawFileChunkInJson(transId,
                        i,
                        VirtualChannelHandler.OVER_AETHER);

                try {
                    // An interrupt is logged and ends the download, keeping the interrupt flag set.
                    owner.getRequestLock().wait();
                } catch (InterruptedException e) {
                    LogWrapper.e("Wait Failed: ");
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

    }

}
