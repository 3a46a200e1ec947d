/*
 * Keeps every added string in mItems and the strings currently offered in mShown. getCount and
 * getItem read only mShown, so the base adapter's own list plays no part. The filter builds its
 * matches on a worker thread, copying from mItems under its lock, and publishResults then replaces
 * mShown wholesale on the UI thread.
 */
package com.welletro.pocketcloudfree.helper;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for a text field: shows the added strings that contain what has been typed,
 * anywhere and in any case (a server address matches on its host as well as on its scheme).
 */
public class FilterableStringArrayAdapter extends ArrayAdapter<String> {

    /**
     * Locked because performFiltering reads this list off the UI thread while add may append to
     * it.
     */
    private final List<String> mItems = new ArrayList<String>();
    /**
     * Replaced, not edited, by publishResults; add appends to whichever list is current.
     */
    private List<String> mShown = new ArrayList<String>();

    private final Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String typed = constraint == null ? "" : constraint.toString().toLowerCase(Locale.US);
            List<String> matches = new ArrayList<String>();
            synchronized (mItems) {
                for (String item : mItems) {
                    if (item.toLowerCase(Locale.US).contains(typed)) {
                        matches.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mShown = (List<String>) results.values;
            // With no matches, the adapter is invalidated rather than just changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };

    public FilterableStringArrayAdapter(Context context, int layout) {
        super(context, layout);
    }

    @Override
    public void add(String item) {
        synchronized (mItems) {
            mItems.add(item);
        }
        mShown.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mShown.size();
    }

    @Override
    public String getItem(int position) {
        return mShown.get(position);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
