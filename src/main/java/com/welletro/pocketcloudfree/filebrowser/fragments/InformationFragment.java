/*
 * Builds the file browser's information screen. It inflates the layout, shows the version label
 * followed by the installed version name, and makes the support row and the product link each open
 * an in-app web view. One click listener serves both rows and picks the address by view id.
 */
package com.welletro.pocketcloudfree.filebrowser.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.WebViewActivity;
import com.welletro.pocketcloudfree.browser.BrowserInterface;

public class InformationFragment extends ParentFragment  {

	LayoutInflater applicationSettingsLeftinflater;
	BrowserInterface mBrowserInterface;
	TextView wyse_support;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		return showAutoDiscoSetup(inflater, container, savedInstanceState);
	}
	
	public void setInterface(BrowserInterface browserInterface){
		this.mBrowserInterface = browserInterface;
	}


	public View showAutoDiscoSetup(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		// With no parent passed, the layout root's own layout parameters are not applied. The
		// fragment attaches the returned view afterwards.
		View settingsLook = inflater.inflate(R.layout.phone_filebrowser_information, null);
		

        wyse_support = (TextView) settingsLook.findViewById(R.id.wyse_support_id);
        wyse_support.setOnClickListener(clickHandler);
		
		TextView versionField = (TextView)settingsLook.findViewById(R.id.filebrowser_version);
		String info = getResources().getString(R.string.version);
		// The label gets a space and the installed versionName appended. If the package lookup
		// fails, the label is followed by " Unknown" instead.
		try {
			info += " " + 
				getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			info += " Unknown";
		}
		versionField.setText(info);

		settingsLook.findViewById(R.id.pocketcloud_url).setOnClickListener(clickHandler);
		return settingsLook;
	}
	
	View.OnClickListener clickHandler  = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Any other view id is ignored.
			switch(v.getId()){
				case R.id.pocketcloud_url:
					openWebView("http://www.product.example");
					break;
				case R.id.wyse_support_id:
					openWebView("http://support.vendor.example/forums");
					break;
			}
		}
	};
	
	private void openWebView(String url) {
        // The class name is used as an intent action; the URL travels in the
        // "com.welletro.pocketcloudfree.url" extra.
        Intent intent = new Intent(WebViewActivity.class.getName());
        intent.putExtra("com.welletro.pocketcloudfree.url", url);
        // Fragment.startActivity needs the fragment to be attached to an activity at click time.
        startActivity(intent);
    }
}
