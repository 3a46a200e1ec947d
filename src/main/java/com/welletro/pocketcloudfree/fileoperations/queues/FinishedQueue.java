/*
 * Package-private FileQueue subtype that QueueManager appends finished files to.
 */
package com.welletro.pocketcloudfree.fileoperations.queues;

public class FinishedQueue extends FileQueue {

	FinishedQueue() {
	}

}
