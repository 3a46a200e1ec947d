/*
 * Package-private FileQueue subtype whose files QueueManager hands out before downloads and
 * uploads.
 */
package com.welletro.pocketcloudfree.fileoperations.queues;

public class PriorityQueue extends FileQueue {

	PriorityQueue() {
	}

}
