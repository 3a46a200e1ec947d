/*
 * Shows a web page whose URL comes from an intent extra and is mapped through Conf.serviceUrl
 * before loading, with JavaScript and zoom controls enabled. The header text is picked by
 * comparing the raw extra with a fixed set of URLs. Links tapped in the page load in the same view
 * through the same mapping.
 */
package com.welletro.pocketcloudfree;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welletro.pocketcloudfree.app.ApplicationActivity;
import com.welletro.pocketcloudfree.utils.DeviceUtils;

public class WebViewActivity extends ApplicationActivity {

  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    if (DeviceUtils.isTablet()) {
      setContentView(R.layout.tablet_web_view);
    } else {
      setContentView(R.layout.web_view);
    }

    webView = (WebView) findViewById(R.id.wyse_webview);
    webView.setWebViewClient(new WyseWebViewClient());
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setJavaScriptEnabled(true);

    // The extra must be present, because url.equals below would throw on null.
    String url = getIntent().getStringExtra("com.welletro.pocketcloudfree.url");
    webView.loadUrl(Conf.serviceUrl(url));

    TextView header = (TextView) findViewById(R.id.webview_header);

    // Compared against the raw extra, not the mapped URL; when nothing matches, the header keeps
    // its layout text.
    if(url.equals("http://www.vendor.example")) {
      header.setText(R.string.wyse_technology);
    } else if(url.equals("http://www.product.example")) {
      header.setText(R.string.app_name);
    } else if(url.equals(" https://spreadsheets0.google.com/viewform?formkey=FORM_KEY_PLACEHOLDER")) {
      header.setText(R.string.bug_report);
    } else if(url.equals("http://community.vendor.example/forum/forumdisplay.php?9-Product-for-Android")) {
      header.setText(R.string.forum);
    } else if(url.equals("http://support.vendor.example/forums") || url.equals("http://support.vendor.example/categories/20021973?locale=67")) {
      header.setText(R.string.support_center);
    }
  }

  private class WyseWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returning true after loading tells the WebView that the navigation was handled, so the
      // link stays in this view.
      view.loadUrl(Conf.serviceUrl(url));
      return true;
    }
  }
}
