/*
 * Keeps an ordered list of ActiveFile entries behind one private lock object. New entries go to
 * the tail, resumed ones go to the head, and getNextFile takes from the head, so the head is the
 * next entry handed out. Entries can be removed by id or by host id. Of the subtypes, only UIQueue
 * adds behaviour of its own.
 */
package com.welletro.pocketcloudfree.fileoperations.queues;

import com.welletro.pocketcloudfree.fileoperations.ActiveFile;
import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public abstract class FileQueue {

	/**
	 * Backing list; index 0 is the entry that getNextFile and peekNextFile return.
	 */
	private List<ActiveFile> queue;
	private Object queueLock; // used for synch

	public FileQueue() {
		queue = new ArrayList<ActiveFile>();
		queueLock = new Object();
	}

	/**
	 * Returns the backing list itself, not a copy; the lock covers only fetching the reference, so
	 * callers that iterate or change it, as QueueManager does, do so outside queueLock.
	 */
	public List<ActiveFile> getQueue() {
		synchronized (queueLock) {
			return queue;
		}
	}

	public void clearAll() {
		synchronized (queueLock) {
			queue.clear();
		}
	}

	/**
	 * Appends at the tail and returns the new index; for example, with three entries the file
	 * lands at index 3 and 3 is returned.
	 */
	public int addNew(ActiveFile file) {
		synchronized (queueLock) {
			queue.add(queue.size(), file);
			return (queue.size() - 1);
		}
	}

	/**
	 * The caller must hold queueLock. Matches by reference or by equals, so a null id matches an
	 * entry whose id is null; returns the first match, or -1.
	 */
	private int findIndexById(UUID id) {

		for (int i = 0; i < queue.size(); i++) {
			if (queue.get(i).getId() == id || (id != null && id.equals(queue.get(i).getId()))) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Removes only the first entry with this id and returns the index it had, or -1 when nothing
	 * matched and nothing changed.
	 */
	public int delete(UUID id) {
		synchronized (queueLock) {

			int index = findIndexById(id);

			if (index != -1) {
				queue.remove(index);
			}

			return index;
		}
	}

	/**
	 * Inserts at the head so the next getNextFile or peekNextFile returns this file; always
	 * returns 0.
	 */
	public int addResumed(ActiveFile file) {
		synchronized (queueLock) {
			queue.add(0, file);
			return 0;
		}
	}

	public ActiveFile getNextFile() {
		synchronized (queueLock) {
			ActiveFile file = null;
			if (queue.size() > 0) {
				file = queue.get(0);
				queue.remove(0);
			}

			return file;
		}
	}

	public ActiveFile peekNextFile() {
		synchronized (queueLock) {
			ActiveFile file = null;
			if (queue.size() > 0) {
				file = queue.get(0);
			}

			return file;
		}
	}

	/**
	 * Matches are gathered first and removed afterwards, because removing inside the index loop
	 * would shift later entries and skip one; remove(Object) drops the first element equal to each
	 * match.
	 */
	public void deleteByMac(String mac) {
		synchronized (queueLock) {
			List<ActiveFile> deleter = new ArrayList<ActiveFile>();

			for (int i = 0; i < queue.size(); i++) {
				if (queue.get(i).getHostID().equals(mac)) {
					LogWrapper.e("Index to be deleted: " + i	+ " and queue size: " + queue.size());
					deleter.add(queue.get(i));
				}
			}

			for (int i = 0; i < deleter.size(); i++) {
				queue.remove(deleter.get(i));
			}
		}
	}

	/**
	 * Iterates the list without taking queueLock.
	 */
	public void printQueue() {
		Iterator<ActiveFile> itr = queue.iterator();
		while (itr.hasNext()) {
			LogWrapper.e(itr.next() + "");
		}
	}

}
