/*
 * Shows a title-less dialog that lists printers and, when one is tapped, sends the pending file to
 * that printer over XMPP. The constructor inflates the list once. updateDialog stores the target
 * uri and file path and builds the adapter that the click listener reads; until it is called the
 * list has no rows to tap. Each tap uses the uri and file from the latest updateDialog call. It
 * then hides the dialog instead of dismissing it, so the same instance can be refilled and shown
 * again.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.adapters.PrinterAdapter;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JsonPrinter;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.util.List;

public class PrintersDialog extends Dialog {

	ListView	  lView;
	PrinterAdapter printerAdapter;
	List<JsonPrinter> printers;
	String lastSelectedPrintFile;
	String uri;
	private BrowserInterface mBrowserInteraface;
	
	public AdapterView.OnItemClickListener	listener		= new AdapterView.OnItemClickListener()
	{
		public void onItemClick( final AdapterView<?> parent, final View v, final int position,
				final long id )
		{
			// The position indexes the adapter built in updateDialog, so it maps directly to the
			// printer list passed there.
			JsonPrinter printer = printerAdapter.getItem(position);		
		
			LogWrapper.e("Selected Printer: " +printer.getPrinterName());
			XmppMessages.sendPrinterFile(uri, printer.getPrinterName(), lastSelectedPrintFile);
			// hide() keeps the dialog intact, so a later updateDialog plus show reuses the same
			// list view.
			PrintersDialog.this.hide();
		}
	};
	
	public PrintersDialog( final BrowserInterface browserInterface )
	{
		super(browserInterface.getActivity() );
		
			
		mBrowserInteraface = browserInterface;
		
		// This must run before setContentView in setupDialog, because Android rejects window
		// feature requests once content is set. setupDialog has to stay after this call.
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		setTitle( R.string.remote_printers ); 

		setupDialog();

	}	
	
	
	public void setupDialog()
	{
		View v = LayoutInflater.from(mBrowserInteraface.getActivity()).inflate(R.layout.printers_dialog, null);

		lView = (ListView)v.findViewById( R.id.printerslist_id );
		lView.setOnItemClickListener( listener );

		this.setContentView(v);
	}

	public void updateDialog(List<JsonPrinter> printerlist, String fileToPrint, String URI) {
		
		uri =URI;
		lastSelectedPrintFile = fileToPrint;		
		
		// Each call builds a new adapter, so the previous printer list is replaced rather than
		// merged.
		printerAdapter = new PrinterAdapter(mBrowserInteraface.getActivity(), R.layout.printer_row, printerlist);
		lView.setAdapter(printerAdapter);
		
	}	

	
}
