/*
 * Runs a file search when Enter is pressed in the search box. It resets the browser's
 * pending-search map, marks every machine uri as awaiting results, and sends one search request
 * over XMPP. It also starts a local search when the list contains "local". The browser replaces
 * the uri list and the folder to search through the two update methods.
 */
package com.welletro.pocketcloudfree.filebrowser.clicklisteners;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.welletro.pocketcloudfree.asynctask.LocalFileSearch;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.io.File;
import java.util.List;

public class SearchListener implements View.OnKeyListener{

	BrowserInterface mBrowserInterface;
	TextView searchText;
	List<String> uris;
	int whichUItoGoBackto;
	String lastSearchedFolder;
	String searchFolder;
	public SearchListener(BrowserInterface browserInterface, TextView searchTextView, List<String> alluris){
		mBrowserInterface = browserInterface;
		searchText = searchTextView;
		uris = alluris;
		searchFolder = "";
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to that list apply to
	 * the next search.
	 */
	public void updateUris(List<String> alluris){
		this.uris = alluris;
	}
	
	public void updateSearchFolder(String searchFolder){
		this.searchFolder = searchFolder;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the Enter key-down is handled and consumed. Every other key returns false, so the
		// text view still receives it.
		if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){		
			mBrowserInterface.getPendingSearch().clear();
			mBrowserInterface.setupSearch();
			mBrowserInterface.setLastSearch(searchText.getText().toString());
			if(searchText.getText() != null && !searchText.getText().toString().equals("")){  
				int onlinemachines = uris.size();
				LogWrapper.v("Search Request Sent: "+searchText.getText().toString());

				// The progress indicator appears only when there is at least one uri to wait on.
				if(onlinemachines > 0){
					mBrowserInterface.showSearchProgress();
				}
				for(String each: uris){
					mBrowserInterface.getPendingSearch().put(each, false);
					LogWrapper.v("Searching uri: "+each);
				}
				XmppMessages.searchComputers(uris,searchFolder, searchText.getText().toString(),2);
				if(uris.contains("local"))
					LocalFileSearch.Create(mBrowserInterface,searchText.getText().toString(),0,searchFolder.equals("") ? IOUtils.getHome() : new File(searchFolder), XmppMessages.getLastSentMessageID()).execute();
				searchText.setText("");
			}
			//The two lines below hide the keyboard after a search is performed
			InputMethodManager imm = (InputMethodManager)mBrowserInterface.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			// Hiding the keyboard and switching to results also happen when the query was empty.
			mBrowserInterface.showSearchResults();
			return true;
		}
		return false;
	}

}
