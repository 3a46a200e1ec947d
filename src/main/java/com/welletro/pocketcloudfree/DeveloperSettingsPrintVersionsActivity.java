package com.welletro.pocketcloudfree;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

public class DeveloperSettingsPrintVersionsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //Perform default UI setup from Super call
        super.onCreate(savedInstanceState);

        setContentView(R.layout.developer_settings_print_layout);

        PreferenceManager.getDefaultSharedPreferences(this);

        // ------------------------------------------------------------

        StringBuilder text = new StringBuilder();

        text.append("<h4>Print versions, etc</h4>");

        text.append("<h5>Versions</h5>");
        text.append("      &nbsp;versionName = " + getVersionName());
        text.append("<br />&nbsp;versionCode = " + getVersionCode());
        
        text.append("<br />");
        text.append("<h5>Package</h5>");
        text.append("      &nbsp;packageName = " + getThePackageName());
        
        // The finally block fills the text view even if the lookup throws. Anything appended
        // before the failure is still shown; if NameNotFoundException is thrown, the two dump
        // lines are missing.
        try
        {
            text.append("<br />");
            // Flags 0 request the basic package info only.
            text.append("<br />&nbsp;toString() = " + getPackageManager().getPackageInfo(getPackageName(), 0).toString());
            
            text.append("<br />&nbsp;applicationInfo.toString() = " + getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.toString());
        }
        catch (NameNotFoundException e)
        {
        }
        finally
        {
            // ------------------------------------------------------------

            TextView settingsTextView = (TextView) findViewById(R.id.developer_settings_print_text_view);

            Spanned styledText = Html.fromHtml(text.toString());

            settingsTextView.setText(styledText);
        }
    }


    
    /**
     * Gets and returns the versionName from the package info. Handles exceptions.
     * @return  versionName, "NameNotFoundException" if not found, or null if some other exception occurs.
     */
    String getVersionName()
    {
        String versionName = null;

        try
        {
            versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch (NameNotFoundException e)
        {
            versionName = "NameNotFoundException";
        }
        catch (Throwable t)
        {
        }
        
        return versionName;
    }

    /**
     * Gets and returns the versionCode from the package info. Handles exceptions.
     * @return  versionCode, 99999 if not found, or -1 if some other exception occurs.
     */
    int getVersionCode()
    {
        int versionCode = -1;

        try
        {
            versionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        }
        catch (NameNotFoundException e)
        {
            // 99999 marks the not-found case, so it can be told apart from -1 (any other failure)
            // and from a real version code.
            versionCode = 99999;
        }
        catch (Throwable t)
        {
        }
        
        return versionCode;
    }

    /**
     * Gets and returns the packageName from the package info. Handles exceptions.
     * @return  packageName, "NameNotFoundException" if not found, or null if some other exception occurs.
     */
    String getThePackageName()
    {
        String packageName = null;

        try
        {
            // The name is read from the PackageInfo returned by the lookup, so a failed lookup
            // shows up here too.
            packageName = getPackageManager().getPackageInfo(this.getPackageName(), 0).packageName;
        }
        catch (NameNotFoundException e)
        {
            packageName = "NameNotFoundException";
        }
        catch (Throwable t)
        {
        }
        
        return packageName;
    }



    
}
