/*
 * Builds an HTML report of the connections returned by
 * ConnectionManager.getDiscoveredConnections(false), one numbered line per SessionInfo, and shows
 * it in the shared print layout's TextView. All of it runs once in onCreate.
 */
package com.welletro.pocketcloudfree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.filebrowser.utils.Constants;

import java.util.List;

public class DeveloperSettingsPrintSessionInfoActivity extends Activity
{
    private static final String TAG = "DeveloperSettingsPrintAutoDiscoveryActivity";
    
    private BrowserInterface mBrowserInterface = Constants.ParentFileBrowserActivity;
    private Context context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //Perform default UI setup from Super call
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.developer_settings_print_layout);

        // ------------------------------------------------------------

        StringBuilder text = new StringBuilder();

        text.append("<h4>Print SessionInfo array</h4>");
        
        // Fetched once, so the report is a snapshot and does not change while the screen stays
        // open.
        List<SessionInfo> sessionInfoList = ConnectionManager.getInstance(context).getDiscoveredConnections(false);

        text.append("      size=" + sessionInfoList.size());
        
        int i = 0;
        for (SessionInfo sessionInfo : sessionInfoList)
        {
            // %02d pads the index to at least two digits: entry 0 prints as 00, entry 12 as 12,
            // and entry 100 keeps all three digits.
            text.append("<br />" + String.format("%02d", i++) + ": " + sessionInfo.toString());
        }

        // ------------------------------------------------------------

        /* Trailing line break for easier scrolling. */

        text.append("<br />");

        TextView settingsTextView = (TextView) findViewById(R.id.developer_settings_print_text_view);

        // Html.fromHtml turns the h4 and br tags into a styled heading and line breaks before the
        // text is set.
        Spanned styledText = Html.fromHtml(text.toString());

        settingsTextView.setText(styledText);
        
    }
}
