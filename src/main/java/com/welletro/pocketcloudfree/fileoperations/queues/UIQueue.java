/*
 * Builds a display list for QueueManager. update empties its own list and refills it from the
 * selection and five other queues. It then sorts the list by ActiveFile's natural order and
 * returns itself.
 */
package com.welletro.pocketcloudfree.fileoperations.queues;

import com.welletro.pocketcloudfree.fileoperations.ActiveFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UIQueue extends FileQueue {

	/**
	 * Reused by every orderByDate call.
	 */
	private List<ActiveFile> uploadsAndDownloadsMerged;

	public UIQueue() {
		uploadsAndDownloadsMerged = new ArrayList<ActiveFile>();
	}

	public FileQueue update(ActiveFile selected, FileQueue priority,
			FileQueue downloads, FileQueue uploads, FileQueue finished,
			FileQueue offlines) {
		clearAll();

		if (selected != null) {
			getQueue().add(selected);
		}

		getQueue().addAll(priority.getQueue());
		getQueue().addAll(downloads.getQueue());
		getQueue().addAll(uploads.getQueue());
		getQueue().addAll(finished.getQueue());
		getQueue().addAll(offlines.getQueue());

		// Insertion order does not survive this sort, so compareTo alone decides the displayed
		// order.
		Collections.sort(getQueue());

		return this;
	}

	/**
	 * Returns the internal list itself, which the next call clears and refills.
	 */
	public List<ActiveFile> orderByDate(FileQueue download, FileQueue update) {

		uploadsAndDownloadsMerged.clear();

		uploadsAndDownloadsMerged.addAll(download.getQueue());

		uploadsAndDownloadsMerged.addAll(update.getQueue());

		Collections.sort(uploadsAndDownloadsMerged);

		return uploadsAndDownloadsMerged;
	}

}
