/*
 * Turns a list of JsonPrinter into rows: getView reuses a recycled row or inflates the given
 * layout, then sets the same print icon on every row and the name that row's printer reports.
 */
package com.welletro.pocketcloudfree.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.json.JsonPrinter;

import java.util.List;

/**
 * Rows of the remote printers list: printer icon and name.
 */
public class PrinterAdapter extends ArrayAdapter<JsonPrinter> {
    private final LayoutInflater inflater;
    private final int rowResource;

    public PrinterAdapter(Activity activity, int rowResource, List<JsonPrinter> printers) {
        // The superclass holds the printers as the adapter's items, so getItem(position) in
        // getView returns the printer of that row.
        super(activity, rowResource, printers);
        this.inflater = LayoutInflater.from(activity);
        this.rowResource = rowResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout must hold an ImageView printer_icon_id and a TextView printer_name; without
        // either, findViewById returns null and the setters below throw.
        View row = convertView != null ? convertView
                : inflater.inflate(rowResource, parent, false);
        ((ImageView) row.findViewById(R.id.printer_icon_id)).setImageResource(R.drawable.print_icon);
        ((TextView) row.findViewById(R.id.printer_name)).setText(getItem(position).getPrinterName());
        return row;
    }
}
