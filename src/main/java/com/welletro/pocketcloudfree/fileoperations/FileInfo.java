/*
 * Plain holder that keeps a file path and a chunk size, both as strings, together with an Android
 * Handler and a Runnable. Nothing here posts the runnable or parses the chunk size.
 */
package com.welletro.pocketcloudfree.fileoperations;

import android.os.Handler;

public class FileInfo {
    String path;
    String chunkSize;
    Handler handler;
    Runnable runnable;
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getChunkSize() {
		return chunkSize;
	}
	public void setChunkSize(String chunkSize) {
		this.chunkSize = chunkSize;
	}
	public Handler getHandler() {
		return handler;
	}
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	public Runnable getRunnable() {
		return runnable;
	}
	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
	}
	
	/**
	 * Stores all four values exactly as given, with no null checks or parsing, so chunkSize stays
	 * whatever text the caller passed.
	 */
	public FileInfo(String path, String chunkSize, Handler handler, Runnable runnable) {
		super();
		this.path = path;
		this.chunkSize = chunkSize;
		this.handler = handler;
		this.runnable = runnable;
	}

	
}
