/*
 * Schedules file transfers around one selected file and a set of FileQueue lists, reached through
 * a lazily created shared instance. addFile selects a file when none is selected and otherwise
 * routes it to the priority, downloads or uploads queue. getSelectedFile refills an empty
 * selection from the priority queue first, then from downloads and uploads merged and sorted by
 * ActiveFile's natural order. handlePause and handleFinish move the selection into the paused or
 * finished queue and pull the next file. Files move to and back from the offline queue per host id
 * or all at once, and UIQueue builds a sorted snapshot for display.
 */
package com.welletro.pocketcloudfree.fileoperations.queues;

import com.welletro.pocketcloudfree.fileoperations.ActiveFile;
import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class QueueManager {
	private static QueueManager INSTANCE = null;

	private ActiveFile selectedFile; // active transferred (or being
										// transferred)
	private Object managerLock; // used for synch

	// ALL QUEUES
	private List<FileQueue> allQueues;
	private DownloadsQueue downloadsQueue;
	private UploadsQueue uploadsQueue;
	private FinishedQueue finishedQueue;
	private UIQueue uiQueue;
	private PriorityQueue priorityQueue;
	private PausedQueue pausedQueue;
	private OfflineQueue offlineQueue;

	private QueueManager() {

		managerLock = new Object();

		// Initialize Queues
		allQueues = new ArrayList<FileQueue>();

		downloadsQueue = new DownloadsQueue();
		uploadsQueue = new UploadsQueue();
		finishedQueue = new FinishedQueue();
		uiQueue = new UIQueue();
		priorityQueue = new PriorityQueue();
		pausedQueue = new PausedQueue();
		offlineQueue = new OfflineQueue();

		// allQueues sets the order in which bulk operations visit the queues; pausedQueue is
		// included, and offlineQueue is listed at both 4 and 7, so loops over allQueues visit it
		// twice.
		allQueues.add(downloadsQueue);  //0
		allQueues.add(uploadsQueue);    //1
		allQueues.add(finishedQueue);   //2
		allQueues.add(uiQueue);			//3
		allQueues.add(offlineQueue);    //4
		allQueues.add(pausedQueue);		//5
		allQueues.add(priorityQueue);	//6
		allQueues.add(offlineQueue);	//7
	}

	/**
	 * Creates the shared instance on the first call and returns the same one afterwards.
	 */
	public static QueueManager getInstance() {
		if (INSTANCE == null) {
			if (INSTANCE == null) {
				INSTANCE = new QueueManager();
			}
		}
		return INSTANCE;
	}

	/**
	 * Drops the selection and empties every list in allQueues; clearAllQueues does the same but
	 * keeps selectedFile, and neither takes managerLock.
	 */
	public void clear() {
		selectedFile = null;
		Iterator<FileQueue> iter = allQueues.iterator();
		while (iter.hasNext()) {
			iter.next().clearAll();
		}
	}

	public void clearAllQueues() {
		Iterator<FileQueue> iter = allQueues.iterator();
		while (iter.hasNext()) {
			iter.next().clearAll();
		}
	}

	public void clearActiveFileByUriFromAllQueues(String uri) {
		synchronized (managerLock) {

			if (selectedFile != null && selectedFile.getUri().equals(uri)) {
				selectedFile = null;
			}

			Iterator<FileQueue> iter = allQueues.iterator();

			while (iter.hasNext()) {
				FileQueue queue = iter.next();
				// Matches are collected from a copy and then deleted by id, so no queue list is
				// changed while it is being iterated.
				Iterator<ActiveFile> iter2 = new ArrayList<ActiveFile>(queue.getQueue()).iterator();
				List<ActiveFile> deletedFiles = new ArrayList<ActiveFile>();
				while (iter2.hasNext()) {
					ActiveFile e = iter2.next();
					if (e != null && e.getUri() != null && e.getUri().equals(uri)) {
						deletedFiles.add(e);
					}
				}
				iter2 = deletedFiles.iterator();
				while (iter2.hasNext()) {
					ActiveFile e = iter2.next();
					queue.delete(e.getId());
				}
			}
		}
	}

	/**
	 * file must be non-null; its id is removed from every queue, one entry per queue visit, and
	 * the selection is cleared if it has that id.
	 */
	public void deleteFromAllQueueByFile(ActiveFile file) {
		synchronized (managerLock) {
			if (selectedFile != null && selectedFile.getId().equals(file.getId())) {
				selectedFile = null;
			}
			Iterator<FileQueue> iter = allQueues.iterator();
			while (iter.hasNext()) {
				iter.next().delete(file.getId());
			}
		}
	}

	public void deleteFromAllQueueById(UUID id) {
		synchronized (managerLock) {
			if (selectedFile != null && selectedFile.getId().equals(id)) {
				selectedFile = null;
			}
			Iterator<FileQueue> iter = allQueues.iterator();
			while (iter.hasNext()) {
				iter.next().delete(id);
			}
		}
	}

	/**
	 * Only getSelectedFile calls this. It takes the head of the priority queue if there is one;
	 * otherwise it merges downloads and uploads into a fresh list, sorts it by ActiveFile's
	 * compareTo, and removes the first file from the queue its operation names. Paused, finished
	 * and offline files are never chosen, and the result is null when all three queues are empty.
	 */
	private ActiveFile getNextFile() {
		synchronized (managerLock) {
			ActiveFile file = null;

			if (priorityQueue.getQueue().size() > 0) {
				file = priorityQueue.getQueue().get(0);
				// Removes directly from the backing list, relying on managerLock rather than the
				// queue's own lock.
				priorityQueue.getQueue().remove(0);
			} else {
				// merge download and uploads list and sort for FIFO ordering
				List<ActiveFile> mergedDownAndUp = new ArrayList<ActiveFile>(
						downloadsQueue.getQueue());
				mergedDownAndUp.addAll(uploadsQueue.getQueue());
				Collections.sort(mergedDownAndUp);

				// pick first one off
				if (mergedDownAndUp.size() > 0) {
					file = mergedDownAndUp.get(0);

					// Any operation other than UPLOAD is looked up in the downloads queue.
					if (file.getOperation() == ActiveFile.Operation.UPLOAD) {
						uploadsQueue.delete(file.getId());
					} else {
						downloadsQueue.delete(file.getId());
					}
				}

			}

			return file;

		}
	}

	/**
	 * Returns the selection without locking and without pulling a next file.
	 */
	public ActiveFile peekSelectedFile() {
		return selectedFile;
	}

	/**
	 * Fills an empty selection from getNextFile, so repeated calls return the same file until
	 * something clears it.
	 */
	public ActiveFile getSelectedFile() {

		synchronized (managerLock) {
			// Have a file selected?
			if (selectedFile == null) {
				selectedFile = getNextFile();
			}

			return selectedFile;
		}
	}

	/**
	 * Clears the current selected file and grabs the next file from the queue
	 * lists.
	 */
	public void cancelFile() {
		// managerLock is reentrant, so the nested getSelectedFile call can take it again; the
		// dropped file is not put into any queue.
		synchronized (managerLock) {
			if (selectedFile != null) {
				selectedFile = null;
			}
			// grab next available file
			getSelectedFile();
		}
	}

	/**
	 * Replaces the selection without locking; the previously selected file is not requeued.
	 */
	public void setSelectedFile(ActiveFile file) {
		selectedFile = file;
	}

	public void removeSelectedFile() {
		selectedFile = null;
	}

	/**
	 * Rebuilds the snapshot on every call from the selection and the priority, downloads, uploads,
	 * finished and offline queues; paused files are left out.
	 */
	public FileQueue getUIQueue() {
		return uiQueue
				.update(selectedFile, priorityQueue, downloadsQueue,
						uploadsQueue, finishedQueue, offlineQueue);
	}

	public void updateUIQueue() {
		uiQueue.update(selectedFile, priorityQueue, downloadsQueue,
				uploadsQueue, finishedQueue, offlineQueue);
	}

	/**
	 * Returns true only when the priority, downloads and uploads queues are all empty; the
	 * selection and the paused, finished and offline queues are not counted.
	 */
	public boolean hasMoreToDownload() {

		if (downloadsQueue.getQueue().size() + uploadsQueue.getQueue().size()
				+ priorityQueue.getQueue().size() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * When file is paused, store it in paused queue then grab next file.
	 * 
	 * @return the next file in the queue
	 */
	public ActiveFile handlePause() {
		// The paused file goes to the tail of the paused queue, which getNextFile never draws
		// from; then the next file is selected and returned, or null if there is none.
		synchronized (managerLock) {
			LogWrapper.i("Paused file " + selectedFile);
			if (selectedFile != null) {
				pausedQueue.addNew(selectedFile);
			}
			selectedFile = null;
			return getSelectedFile();
		}
	}

	public ActiveFile handleFinish() {
		// Same flow as handlePause, but the file goes into the finished queue.
		synchronized (managerLock) {
			if (selectedFile != null) {
				finishedQueue.addNew(selectedFile);
			}
			selectedFile = null;
			return getSelectedFile();
		}
	}

	/**
	 * Reports only whether a file is selected; queued files are not counted.
	 */
	public boolean isQueueEmpty() {
		return selectedFile == null;
	}

	/**
	 * Add the file to the correct queue. If no selected file, add the requested
	 * file to be processed.
	 * 
	 * @param file
	 * @return true if isQueue empty
	 */
	public boolean addFile(ActiveFile file) {
		synchronized (managerLock) {
			boolean queueIsEmpty = false;

			if (selectedFile == null) {
				selectedFile = file;
				queueIsEmpty = true;
			} else {

				// Priority wins over operation, so a HIGH upload still goes to the priority queue;
				// anything that is not DOWNLOAD lands in uploads.
				if (file.getPriority() == ActiveFile.Priority.HIGH) {
					priorityQueue.addNew(file);
				} else if (file.getOperation() == ActiveFile.Operation.DOWNLOAD) {
					downloadsQueue.addNew(file);
				} else {
					uploadsQueue.addNew(file);
				}
			}

			return queueIsEmpty;
		}
	}

	/**
	 * Get the number of files in the list that are incomplete.
	 * @return
	 */
	public int getLengthOfActiveFiles() {
		// Counts the entries of a freshly built UI snapshot whose state is not COMPLETED; for
		// example, five entries of which two are COMPLETED gives 3.
		int lengthOfActiveItems = 0;
		List<ActiveFile> activeItems = getInstance().getUIQueue().getQueue();
		for (ActiveFile f : activeItems) {
			if (f.getFileState() != ActiveFile.FileState.COMPLETED) {
				lengthOfActiveItems++;
			}
		}

		return lengthOfActiveItems;
	}

	public void deleteByMac(String mac) {
		synchronized (managerLock) {
			// A null host id is ignored entirely. Local files of unfinished entries from this host
			// are deleted before the queues are purged, and the boolean result of File.delete is
			// ignored.
			if (mac != null) {
				List<ActiveFile> activeItems = getInstance().getUIQueue()
						.getQueue();
				for (ActiveFile f : activeItems) {
					if (f.getFileState() != ActiveFile.FileState.COMPLETED) {
						if (f.getHostID().equals(mac)) {
							new File(f.getFixedNameForIO()).delete();
						}
					}
				}

				// Clear Out File Queue
				purgeQueuesByMac(mac);
			}
		}
	}

	/**
	 * Takes no lock itself; deleteByMac calls it under managerLock. It clears the selection if the
	 * selection belongs to the host, then removes that host's files from every queue in allQueues.
	 */
	public void purgeQueuesByMac(String mac) {

		if (selectedFile != null && selectedFile.getHostID().equals(mac)) {
			selectedFile = null;
		}

		Iterator<FileQueue> iter = allQueues.iterator();
		while (iter.hasNext()) {
			iter.next().deleteByMac(mac);
		}
	}

	/**
	 * Deletes the local files of every unfinished entry in the UI snapshot but leaves all queues
	 * unchanged.
	 */
	public void deletePhysicalFilesInQueue() {
		List<ActiveFile> activeItems = getInstance().getUIQueue().getQueue();
		for (ActiveFile f : activeItems) {
			if (f.getFileState() != ActiveFile.FileState.COMPLETED) {
				new File(f.getFixedNameForIO()).delete();
			}
		}
	}

	/**
	 * Each matching offline file is marked PAUSED and passed to addFile, so the first one becomes
	 * the selection if nothing is selected. Offline entries are removed after the loop, because
	 * changing the list inside the for-each would throw ConcurrentModificationException.
	 */
	public void resumeFilesByMac(String mac) {
		synchronized (managerLock) {
			List<ActiveFile> deleter = new ArrayList<ActiveFile>();
			for (ActiveFile f : offlineQueue.getQueue()) {
				if (f.getHostID().equals(mac)) {
					LogWrapper.e("resuming " + f);
					f.setFileState(ActiveFile.FileState.PAUSED);
					LogWrapper.e("adding cleared " + f);
					this.addFile(f);
					deleter.add(f);
				}
			}

			for (ActiveFile f : deleter) {
				offlineQueue.getQueue().remove(f);
			}
		}
	}

	/**
	 * Works like resumeFilesByMac for every offline file, but the file state is left unchanged
	 * before addFile.
	 */
	public void resumeAllFiles() {
		synchronized (managerLock) {
			List<ActiveFile> deleter = new ArrayList<ActiveFile>();
			for (ActiveFile f : offlineQueue.getQueue()) {
				LogWrapper.e("resuming " + f);
				this.addFile(f);
				deleter.add(f);
			}

			for (ActiveFile f : deleter) {
				offlineQueue.getQueue().remove(f);
			}
		}
	}

	/**
	 * The selection goes to offline first, then the queues are visited in allQueues order:
	 * downloads, uploads, paused and priority files are appended after it, while the finished, UI
	 * and offline lists are skipped. With selection S, download D1 and priority file P1, the
	 * offline queue gains S, D1, P1 in that order.
	 */
	public void transferAllFilesToOfflineQueue() {
		synchronized (managerLock) {

			if (selectedFile != null) {
				selectedFile.clearSelf();
				selectedFile.setFileState(ActiveFile.FileState.OFFLINE);
				offlineQueue.addNew(selectedFile);
				selectedFile = null;
			}
			Iterator<FileQueue> iter = allQueues.iterator();
			FileQueue fileQueue;
			while (iter.hasNext()) {
				fileQueue = iter.next();
				// Non-short-circuit & gives the same result as && here, since every operand is a
				// plain reference comparison.
				if (finishedQueue != fileQueue & offlineQueue != fileQueue
						& uiQueue != fileQueue) {
					List<ActiveFile> deleter = new ArrayList<ActiveFile>();
					for (ActiveFile f : fileQueue.getQueue()) {
						LogWrapper.e(" added to remove  file : " + f);
						f.clearSelf();
						f.setFileState(ActiveFile.FileState.OFFLINE);
						offlineQueue.addNew(f);
						deleter.add(f);
					}
					for (ActiveFile f : deleter) {
						LogWrapper.e(" added to removing file : " + f);
						boolean result = fileQueue.getQueue().remove(f);
						LogWrapper.e(" did remove succeed : " + result);
					}
				}
			}
		}
	}

	/**
	 * Same as transferAllFilesToOfflineQueue, but only for files whose host id equals mac; other
	 * hosts' files, including another host's selection, stay where they are.
	 */
	public void transferFilesToOfflineQueueByMac(String mac) {

		synchronized (managerLock) {

			if (selectedFile != null && selectedFile.getHostID().equals(mac)) {
				selectedFile.clearSelf();
				selectedFile.setFileState(ActiveFile.FileState.OFFLINE);
				offlineQueue.addNew(selectedFile);
				selectedFile = null;
			}
			Iterator<FileQueue> iter = allQueues.iterator();
			FileQueue fileQueue;
			while (iter.hasNext()) {
				fileQueue = iter.next();
				if (finishedQueue != fileQueue & offlineQueue != fileQueue
						& uiQueue != fileQueue) {
					List<ActiveFile> deleter = new ArrayList<ActiveFile>();
					for (ActiveFile f : fileQueue.getQueue()) {
						if (f.getHostID().equals(mac)) {
							LogWrapper.e(" added to remove  file : " + f);
							f.clearSelf();
							f.setFileState(ActiveFile.FileState.OFFLINE);
							offlineQueue.addNew(f);
							deleter.add(f);
						}
					}
					for (ActiveFile f : deleter) {
						LogWrapper.e(" added to removing file : " + f);
						boolean result = fileQueue.getQueue().remove(f);
						LogWrapper.e(" did remove succeed : " + result);
					}
				}
			}
		}

	}
}
