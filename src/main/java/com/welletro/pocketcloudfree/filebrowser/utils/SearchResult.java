/*
 * Holds one computer's search results: an adapter of the found files, the session, the time the
 * results came back and the listener for loading more. Two results are equal when their sessions
 * have the same address, and they sort by return time.
 */
package com.welletro.pocketcloudfree.filebrowser.utils;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.adapters.FileArrayAdapter;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.json.JSONFile;

import java.util.Date;
import java.util.List;

public class SearchResult implements Comparable<SearchResult> {
	private FileArrayAdapter fileAdapter;

	private SessionInfo connection;
	private Date returnTime;
	private RequestMoreListener listener;
	private String mac; 
	
	public SearchResult(String mac, SessionInfo connection, List<JSONFile> files, RequestMoreListener listener, Date returnTime, BrowserInterface binterface) {
		this.connection = connection;
		this.mac = mac;
		this.listener = listener;
		this.returnTime = returnTime;
		// Each result gets its own adapter using the search row layout, filled with the initial
		// files in order.
		this.fileAdapter = new FileArrayAdapter(binterface.getBrowserApplicationContext(),R.layout.row_search, binterface);
		for (JSONFile file: files)
			fileAdapter.add(file);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof SearchResult))
			return false;
		SessionInfo other = ((SearchResult) o).connection;
		// Equal only when both sessions and both addresses are non-null and the addresses match;
		// two results with null sessions are not equal.
		return connection != null && other != null &&
				connection.address() != null && other.address() != null ? connection.address().equals(
                		other.address()) : false;
	}
	
	@Override
	public int hashCode() {
		// Assumes a non-null session with a non-null address.
		return connection.address().hashCode();
	}

	public SessionInfo getConnection() {
		return connection;
	}
	
	public void setConnection(SessionInfo connection) {
		this.connection = connection;
	}
	
	public int getFileCount() {
		return fileAdapter.getCount();
	}
	
	public FileArrayAdapter getAdapter() {
		return fileAdapter;
	}
	
	/**
	 * Replaces the adapter's contents rather than appending.
	 */
	public void setFiles(List<JSONFile> files) {
		fileAdapter.clear();
		for (JSONFile file: files)
			fileAdapter.add(file);
	}
	
	public RequestMoreListener getListener() {
		return listener;
	}
	
	public void setListener(RequestMoreListener listener) {
		this.listener = listener;
	}

	@Override
	public int compareTo(SearchResult result) {
		// If the other result or either time is null, this result sorts before it.
		if (result == null || result.getReturnTime() == null
				|| returnTime == null)
			return -1;
		// Earlier return times sort first.
		return returnTime.compareTo(result.getReturnTime());
	}

	public Date getReturnTime() {
		return returnTime;
	}

	public void setReturnTime(Date returnTime) {
		this.returnTime = returnTime;
	}

	/**
	 * Returns the same adapter as getAdapter.
	 */
	public FileArrayAdapter getFileAdapter() {
		return fileAdapter;
	}

	public void setFileAdapter(FileArrayAdapter fileAdapter) {
		this.fileAdapter = fileAdapter;
	}
	
	public String getMac() {
		return mac;
	}
	
	public void setMac(String mac) {
		this.mac = mac;
	}
}
