/*
 * Package-private FileQueue subtype for queued files that are neither high priority nor downloads.
 */
package com.welletro.pocketcloudfree.fileoperations.queues;

public class UploadsQueue extends FileQueue {

	UploadsQueue() {
	}

}
