package com.welletro.pocketcloudfree.adapters;

import android.widget.AbsListView;

/**
 * Calls {@link ListStateListener#onEndOfList()} when the last row of a non-empty list comes into
 * view, once for each list length, so a list that grew signals again at its new end.
 */
public class OnExtendedScrollListener implements AbsListView.OnScrollListener {
    private final ListStateListener listener;
    private int signalledCount = 0;

    public OnExtendedScrollListener(ListStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount != signalledCount) {
            signalledCount = totalItemCount;
            listener.onEndOfList();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
