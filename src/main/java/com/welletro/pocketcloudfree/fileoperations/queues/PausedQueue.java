/*
 * Package-private FileQueue subtype where QueueManager parks the selected file on pause.
 */
package com.welletro.pocketcloudfree.fileoperations.queues;

public class PausedQueue extends FileQueue {

	PausedQueue() {
	}

}
