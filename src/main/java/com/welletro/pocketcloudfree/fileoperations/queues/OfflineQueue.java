/*
 * Package-private FileQueue subtype holding files moved offline until they are resumed.
 */
package com.welletro.pocketcloudfree.fileoperations.queues;

public class OfflineQueue extends FileQueue {

	OfflineQueue() {
	}

}
