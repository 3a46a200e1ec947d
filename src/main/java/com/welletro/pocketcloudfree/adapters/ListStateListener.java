package com.welletro.pocketcloudfree.adapters;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list owner told by {@link OnExtendedScrollListener} when its last row comes into view.
 */
public interface ListStateListener {

    ListView getListView();

    ListAdapter getAdapter();

    void onEndOfList();
}
