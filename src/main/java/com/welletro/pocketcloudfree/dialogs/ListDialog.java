package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.adapters.FormattedListAdapter;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.util.ArrayList;

/**
 * The ListDialog presents the user with a list of items.
 * It uses a FormattedListAdapter to populate the list.
 *
 */
public abstract class ListDialog extends AlertDialog {

    public static final int ACTIVITY_SELECT_IMAGE = 6;
    public static final int ACTIVITY_SELECT_AUDIO = 7;

    protected ListView listView;

    protected final BrowserInterface mBrowserIface;
    protected final Context mContext;

    /**
     * items keeps the full option order. itemList is the subset currently shown.
     */
    private final Integer[] items;
    protected ArrayList<Integer> itemList;

    private FormattedListAdapter adapter;

    /**
     * Constructor.
     *
     * @param biface
     *        The {@link BrowserInterface}.
     * @param options
     *        The different create options for this list dialog.
     * @param resTitle
     *        The list dialog title.
     */
    public ListDialog(final BrowserInterface biface,
                      final Integer[] options,
                      final int resTitle) {
        // The dialog and its ListView both use the browser activity context.
        super(biface.getBrowserActivityContext());
        mBrowserIface = biface;
        mContext = mBrowserIface.getBrowserActivityContext();
        items = options;
        // Must run before the adapter is built, because itemList is null until then.
        populateItemList();

        setTitle(resTitle);
        setIcon(AppUtils.getIcon());

        listView = new ListView(mContext);

        adapter = new FormattedListAdapter(mBrowserIface.getActivity(),
                                           R.layout.row_dialog,
                                           itemList.toArray());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(getOnItemClickListener());
        setView(listView);
    }

    /**
     * Prepare the list dialog before showing it.
     */
    public void prepare() {
        // prepareDialog runs first so its add/remove changes reach the list. A new adapter is
        // built because the old one holds an array copy of the previous itemList.
        prepareDialog();
        adapter = new FormattedListAdapter(mBrowserIface.getActivity(),
                R.layout.row_dialog,
                itemList.toArray());

        listView.setAdapter(adapter);
    }

    protected synchronized void remove(final int item) {
        remove(Integer.valueOf(item));
    }

    protected synchronized void add(final int item) {
        add(Integer.valueOf(item));
    }

    /**
     * Removes only the first match. Does nothing if the item is absent.
     */
    private void remove(final Integer item) {
        // remove from item list

        for (int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).equals(item)) {
                itemList.remove(i);
                break;
            }
        }
    }

    /**
     * Duplicates are ignored. A known option is inserted after the shown options that precede it
     * in options; anything else is appended at the end.
     */
    private void add(final Integer item) {
        boolean added = false;

        if (!itemList.contains(item)) {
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

    /**
     * Get the ListView OnItemListener to respond to it when a row is
     * clicked.
     *
     * @return The OnItemListener.
     */
    protected AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> adapter,
                                    final View row,
                                    final int position,
                                    final long id) {

                try {
                    // position indexes itemList, which matches the adapter only while itemList is
                    // unchanged since the last prepare.
                    int resource = itemList.get(position);
                    onResourceClicked(resource);
                } catch (Exception e) {
                    LogWrapper.e("Malformed item? Resoure id " + "at position "
                                 + position + " was " + row.getId(), e);
                }

                // Dismisses even if the click handler threw.
                dismiss();
            }
        };
    }

    /**
     * Populates the item list.
     */
    protected void populateItemList() {
        // Resets itemList to every option, in their original order.
        if (itemList == null) {
            itemList = new ArrayList<Integer>();
        }

        itemList.clear();

        for (Integer i : items) {
            itemList.add(i);
        }
    }

    /**
     * Do whatever needs to be done before showing the dialog.
     */
    protected abstract void prepareDialog();

    /**
     * When the resId for an item is clicked.
     *
     * @param resId The resedId for the item that was clicked.
     */
    protected abstract void onResourceClicked(int resId);
}
