package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.adapters.FormattedListAdapter;
import com.welletro.pocketcloudfree.cloud.SharedFileObserver;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.util.ArrayList;

/**
 * Similar to {@link FileOptionsDialog} only stripped down to be more straight
 * forward for sharing.
 */
public class SharedFileOptionsDialog extends AlertDialog {

    /**
     * Visible order of actions. Clicks map a row position back through this list, so it must match
     * the array given to the adapter.
     */
    private ArrayList<Integer> itemList;

    private final Integer[] items = new Integer[] {
            R.string.copy_link,
            R.string.download,
            R.string.email_link,
            R.string.stop_sharing
    };

    private SharedFileObserver callback;
    private ListView listView;
    private FormattedListAdapter adapter;

    /**
     * Prepares the dialog
     */
    public SharedFileOptionsDialog(Context context, SharedFileObserver callback) {
        super(context);
        this.callback = callback;

        populateItemList();
        setTitle(R.string.file_options);
        setIcon(AppUtils.getIcon());

        // Create the listView and bind to array adapter.
        listView = new ListView(context);
        // The adapter gets an array copy of itemList taken at this moment.
        adapter = new FormattedListAdapter(context, R.layout.row_dialog, itemList.toArray());
        listView.setAdapter(adapter);

        // Set up click callback
        listView.setOnItemClickListener(getOnItemClickListener());

        // Set the view for the dialog
        setView(listView);

    }

    /**
     * If the resource is currently in the list it will be removed.
     * <p>
     * This method is thread-safe.
     */
    protected synchronized void remove(int item) {
        remove(Integer.valueOf(item));
    }

    /**
     * If the resource is currently in not in the list it will be added in order
     * based on the Items variable.
     * <p>
     * This method is thread-safe.
     */
    protected synchronized void add(int item) {
        add(Integer.valueOf(item));
    }

    /**
     * Removes only the first match. An item that is absent leaves the list unchanged.
     */
    private void remove(Integer item) {
        for (int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).equals(item)) {
                itemList.remove(i);
                break;
            }
        }
    }

    /**
     * Inserts after the entries that come before it in items, so the items order is kept. For
     * example, removing download and then adding it puts it back at index 1. Values not in items
     * are appended.
     */
    private void add(Integer item) {
        if (!itemList.contains(item)) {
            boolean added = false;
            int pos = 0;
            for (int i = 0; i < items.length; i++) {
                if (item.equals(items[i])) {
                    itemList.add(pos, item);
                    added = true;
                    break;
                }
                if (itemList.contains(items[i])) {
                    pos++;
                }
            }
            if (!added) {
                itemList.add(item);
            }
        }
    }

    private AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            // Any exception from the callback is logged, and the dialog is dismissed either way.
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                try {
                    int resource = itemList.get(position);
                    callback.onAction(resource);
                } catch (Exception e) {
                    LogWrapper.e("Malformed item? Resoure id at position " + position
                            + " was " + row.getId(), e);
                }
                dismiss();
            }
        };
    }

    /**
     * Creates the list on first use, then resets it to the full items order.
     */
    private void populateItemList() {
        if (itemList == null) {
            itemList = new ArrayList<Integer>();
        }
        itemList.clear();

        for (Integer i : items) {
            itemList.add(i);
        }
    }

}
