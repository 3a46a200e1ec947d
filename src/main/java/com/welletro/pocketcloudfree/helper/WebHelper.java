package com.welletro.pocketcloudfree.helper;

import android.content.Context;
import android.content.Intent;

import com.welletro.pocketcloudfree.WebViewActivity;

/**
 * Helper class to display a Web page within the application
 *
 */
public class WebHelper {

	/**
	 * Open WebView activity with given URL
	 * 
	 * @param context
	 * @param url
	 */
	public static void openWebView(Context context, String url) {
		// Targets the activity by an action equal to its class name, so it resolves only through a
		// matching intent filter; the URL is passed as an extra.
		Intent intent = new Intent(WebViewActivity.class.getName());
		intent.putExtra("com.welletro.pocketcloudfree.url", url);
		context.startActivity(intent);
	}
}
