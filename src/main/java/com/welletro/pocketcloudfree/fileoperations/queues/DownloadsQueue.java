/*
 * Package-private FileQueue subtype that QueueManager keeps queued downloads in.
 */
package com.welletro.pocketcloudfree.fileoperations.queues;

public class DownloadsQueue extends FileQueue {

	DownloadsQueue() {
	}

}
