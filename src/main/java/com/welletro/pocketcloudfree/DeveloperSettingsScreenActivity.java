/*
 * Reports display geometry. It divides the pixel width and height from DisplayMetrics by
 * densityDpi to get inches and derives the diagonal from them. It then prints these next to the
 * width and height ViewUtilities reports. All of this runs once in onCreate and fills the shared
 * print layout's TextView.
 */
package com.welletro.pocketcloudfree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.filebrowser.utils.Constants;
import com.welletro.pocketcloudfree.helper.ViewUtilities;

public class DeveloperSettingsScreenActivity extends Activity 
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

        text.append("<h4>DeveloperSettingsScreenActivity</h4>");
        
        text.append("<h5>ViewUtilities.isScreenLarge</h5>");
        
      DisplayMetrics display = getResources().getDisplayMetrics();
      
      // The double cast makes the division floating point: 1080 px at 480 dpi gives 2.25 inches
      // rather than the integer 2.
      double widthInches = (double) display.widthPixels / display.densityDpi;

      text.append("      &nbsp;" + "widthInches=" + String.format("%.2f", widthInches) + "; " +
          "widthPixels=" + display.widthPixels + "; " +
          "densityDpi=" + display.densityDpi);
          
      double heightInches = (double) display.heightPixels / display.densityDpi;

      text.append("<br />&nbsp;" + "heightInches=" + String.format("%.2f", heightInches) + "; " +
                   "heightPixels=" + display.heightPixels + "; " +
                   "densityDpi=" + display.densityDpi);
      
      // Diagonal by Pythagoras: with 2.25 by 4.00 inches (1920 px at 480 dpi for the height) the
      // result is sqrt(21.0625), which prints as 4.59.
      double screenSizeInches = Math.sqrt(widthInches*widthInches + heightInches*heightInches);
      
      text.append("<br />&nbsp;" + "screenSizeInches=" + String.format("%.2f", screenSizeInches));
      
      text.append("<br />&nbsp;" + "<br />&nbsp;" + "toString()=" + display.toString());

      // ------------------------------------------------------------

      text.append("<h5>ViewUtilities.getScreenWidth</h5>");
      
      // Printed beside the raw DisplayMetrics values above, so the helper's width and height can
      // be compared with them on the same screen.
      int screenWidth = ViewUtilities.getScreenWidth(this);
      int screenHeight = ViewUtilities.getScreenHeight(this);

      text.append("      &nbsp;screenWidth=" + screenWidth + "; screenHeight=" + screenHeight);

      // ------------------------------------------------------------

      TextView settingsTextView = (TextView) findViewById(R.id.developer_settings_print_text_view);

      Spanned styledText = Html.fromHtml(text.toString());

      settingsTextView.setText(styledText);
        
    }
}
