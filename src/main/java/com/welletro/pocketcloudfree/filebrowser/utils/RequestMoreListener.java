/*
 * Scroll listener that requests the next page of a file listing or a search once the user scrolls
 * near the end of the list, and then hands the browser an inactive listener.
 */
package com.welletro.pocketcloudfree.filebrowser.utils;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.welletro.pocketcloudfree.actionbar.ActionBarCallback;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;

public class RequestMoreListener implements OnScrollListener {
	private BrowserInterface binterface;
	private String bf;
	private String tg;
	private String in_foldername;
	private String mac;
	/**
	 * Fire when the last loaded row is within this many rows of the visible window.
	 */
	private int visibleThreshold = 1;
	private int previousTotal = 0;
	/**
	 * Starts true so nothing is requested until the first rows have arrived and the total has
	 * grown.
	 */
	private boolean loading = true;
	private boolean active;
	private ActionBarCallback abCallback;
	private int search_or_file;

	/**
	 * @param binterface
	 * @param bf
	 * @param tg
	 * @param in_foldername
	 * @param mac
	 * @param search_or_file
	 *            : 0 for File, 1 for Search
	 */
	public RequestMoreListener(ActionBarCallback abCallback, BrowserInterface binterface, String bf, String tg, String in_foldername, String mac, int search_or_file, boolean active) {
		this.abCallback = abCallback;
		this.binterface = binterface;
		this.bf = bf;
		this.tg = tg;
		this.in_foldername = in_foldername;
		this.search_or_file = search_or_file;
		this.mac = mac;
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (this.active) {

			// The loading flag clears only when the total count grows past the last recorded
			// total, that is after the previous page has been added.
			if (this.loading) {
				if (totalItemCount > this.previousTotal) {
					this.loading = false;
					this.previousTotal = totalItemCount;
				}
			}
			// Example: total 50, 10 visible, first visible 39 gives 40 <= 40, so a request fires;
			// with first visible 38 it does not.
			if (!this.loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + this.visibleThreshold)) {
				// The JID is looked up by mac on each request.
				String jid = ConnectionManager.getInstance().findJID(this.mac);
				abCallback.setProgressIndicatorEnabled(true);
				// 0 means a file listing and any other value means search.
				if (this.search_or_file == 0)
				{
					LogWrapper.i("Requesting more files in " + bf + ", jid: " + jid);
					this.binterface.requestMoreFile(bf, tg, jid);
					// Swaps in a listener built with active false, whose onScroll does nothing.
					this.binterface.setFilesMoreListener(new RequestMoreListener(null, null, null, null, null, null, 0, false));
				} else
				{
					LogWrapper.i("Requesting more files for search.");
					this.binterface.requestMoreSearch(tg, in_foldername, this.mac);
					this.binterface.setSearchMoreListener(new RequestMoreListener(null, null, null, null, null, null, 0, false));
				}
				// Blocks further requests from this instance until the total grows again.
				this.loading = true;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
