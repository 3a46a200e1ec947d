package com.welletro.pocketcloudfree.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * List of options whose items are string resource ids (Integer); each row, inflated from the
 * given layout (a TextView), shows the text of its id.
 */
public class FormattedListAdapter extends ArrayAdapter<Object> {
    private final LayoutInflater inflater;
    private final int rowResource;

    public FormattedListAdapter(Context context, int rowResource, Object[] items) {
        super(context, rowResource, items);
        this.inflater = LayoutInflater.from(context);
        this.rowResource = rowResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(rowResource, parent, false));
        row.setText(getContext().getString((Integer) getItem(position)));
        return row;
    }
}
