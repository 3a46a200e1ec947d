package com.welletro.pocketcloudfree.adapters;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnExtendedScrollListenerTest {

    private int ends = 0;

    private final ListStateListener list = new ListStateListener() {
        public ListView getListView() {
            return null;
        }

        public ListAdapter getAdapter() {
            return null;
        }

        public void onEndOfList() {
            ends++;
        }
    };

    @Test
    public void asksForMoreOnceEachTimeTheListEndComesIntoView() {
        OnExtendedScrollListener listener = new OnExtendedScrollListener(list);

        listener.onScroll(null, 0, 0, 0);   // empty list
        listener.onScroll(null, 0, 10, 20); // end not visible
        assertEquals(0, ends);

        listener.onScroll(null, 10, 10, 20);
        listener.onScroll(null, 11, 9, 20); // still at the same end
        assertEquals(1, ends);

        listener.onScroll(null, 11, 9, 40); // more rows were paged in
        listener.onScroll(null, 30, 10, 40);
        assertEquals(2, ends);
    }
}
