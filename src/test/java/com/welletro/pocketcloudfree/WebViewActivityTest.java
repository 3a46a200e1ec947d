/*
 * Opens the web view screen with a url extra while the service host property points to a loopback
 * address. It checks that the page loaded is the service host, not the extra's address, and that
 * it shows under the header text.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @After
    public void tearDown() {
        // Cleared after each test so the property does not carry over to other tests in the same
        // JVM.
        System.clearProperty(Conf.SERVICE_HOST_PROPERTY);
    }

    @Test
    public void helpPageLoadsFromTheServiceHostUnderItsOwnHeader() {
        System.setProperty(Conf.SERVICE_HOST_PROPERTY, "http://127.0.0.1:8123");
        Intent intent = new Intent(WebViewActivity.class.getName());
        intent.putExtra("com.welletro.pocketcloudfree.url", "http://www.vendor.example");

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        WebView webView = (WebView) activity.findViewById(R.id.wyse_webview);
        assertEquals("http://127.0.0.1:8123", shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.wyse_technology),
                ((TextView) activity.findViewById(R.id.webview_header)).getText().toString());
    }
}
