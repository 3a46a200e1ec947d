/*
 * Shows the page from the url extra in a WebView with JavaScript and zoom controls, under a fixed
 * new-features header. The close button and the back key run the same routing. They add up the
 * VNC, RDP and View connections held by the default DAOs, then open an intro screen when the total
 * is zero and a connection screen otherwise, using tablet screens when the device type is 0. Each
 * screen is started for result with request code 1, and a result code of 1 coming back makes this
 * activity return 1 and finish as well. Ticking the checkbox writes 1 under the Show New Features
 * key in CommonDb.
 */
package com.welletro.pocketcloudfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welletro.pocketcloudfree.helper.CommonDb;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfree.view.data.ViewDaoFactory;
import com.welletro.pocketcloudfree.vnc.data.VncDaoFactory;

public class CancelableWebViewActivity extends ParentActivity {

    private Button closeButton;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cancelable_web_view);

        this.closeButton = (Button) findViewById(R.id.cancel_web_view_btn);
        this.webView = (WebView) findViewById(R.id.wyse_cancelable_webview);
        // Links open inside this WebView through the client class below, not in another app.
        this.webView.setWebViewClient(new WyseWebViewClient());
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setJavaScriptEnabled(true);

        String url = getIntent().getStringExtra("com.welletro.pocketcloudfree.url");
        this.webView.loadUrl(url);

        ((TextView) findViewById(R.id.cancelable_webview_header)).setText(R.string.new_features);

        CheckBox checkbox = (CheckBox) findViewById(R.id.show_features_again_checkbox);
        checkbox.setOnClickListener(onCheck);

        this.closeButton.setOnClickListener(this.clickHandler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Switches on the result code, not the request code: any child that returns 1 passes 1
        // upward and closes this screen, while other codes, including a child closed with back,
        // are only logged.
        switch (resultCode) {
        case 1: {
            this.setResult(1);
            this.finish();
        }
            break;

        default:
            LogWrapper.w("Unexpected result code received : " + resultCode);
            break;
        }
    }

    View.OnClickListener clickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If a DAO throws, the sum keeps what was counted before it: 2 VNC entries and then an
            // RDP failure give 2, which routes to the connection list.
            int counter = 0;
            try {
                counter += VncDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
                counter += RdpDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
                counter += ViewDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
            } catch (Exception e) {
                LogWrapper.e("Error reading database count");
            }

            // Device type 0 picks the tablet screens and any other value picks the phone screens;
            // a total of zero picks the intro over the list.
            if (Conf.ANDROID_DEVICE_TYPE == 0) {
                if (0 == counter)
                    startActivityForResult(new Intent(TabletIntroOneActivity.class.getName()), 1);
                else
                    startActivityForResult(new Intent(TabletConnectionActivity.class.getName()), 1);
            } else {
                if (0 == counter)
                    startActivityForResult(new Intent(IntroOneActivity.class.getName()), 1);
                else
                    startActivityForResult(new Intent(ConnectionListActivity.class.getName()), 1);
            }
        }
    };

    /**
     * Back runs the same routing as the close button and returns true, so the default back
     * handling, which would finish this activity, is skipped; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc = false;
        /* On back, go to the intro screen or the connection list. */
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            rc = true;
            int counter = 0;
            try {
                counter += VncDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
                counter += RdpDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
                counter += ViewDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
            } catch (Exception e) {
                LogWrapper.e("Error reading database count");
            }

            if (Conf.ANDROID_DEVICE_TYPE == 0) {
                if (0 == counter)
                    startActivityForResult(new Intent(TabletIntroOneActivity.class.getName()), 1);
                else
                    startActivityForResult(new Intent(TabletConnectionActivity.class.getName()), 1);
            }
            else {
                if (0 == counter)
                    startActivityForResult(new Intent(IntroOneActivity.class.getName()), 1);
                else
                    startActivityForResult(new Intent(ConnectionListActivity.class.getName()), 1);
            }
        }
        else {
            rc = super.onKeyDown(keyCode, event);
        }
        return rc;
    }

    /**
     * Loads every navigated URL in the same view and returns true to mark the navigation as
     * handled.
     */
    private class WyseWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Only checking writes the flag; unchecking writes nothing, so a stored 1 stays.
     * DatabaseManager.upgradeBaseDB is what sets the same key back to 0.
     */
    private View.OnClickListener onCheck = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(((CheckBox) v).isChecked()) {
                CommonDb.setKeyValueInt(getApplicationContext(), "Show New Features", 1);
            }
        }
    };
}
