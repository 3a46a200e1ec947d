/*
 * Assembles a diagnostic HTML page about the build and the signed-in account and shows it in the
 * shared print layout's TextView. It prints fixed configuration labels, then live values from
 * AppUtils and DynamicHost, then the current JingleWrapper login and the fields of
 * AccountInfo.retrieve(), and finally the current time in two formats. Everything runs once in
 * onCreate, so the text is a snapshot taken when the screen opens.
 */
package com.welletro.pocketcloudfree;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import com.welletro.pocketcloudfree.accounts.AccountInfo;
import com.welletro.pocketcloudfree.accounts.DynamicHost;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeveloperSettingsPrintUserInfoActivity extends Activity 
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

        text.append("<h4>Print userInfo</h4>");
        
        // These href fragments match the name anchors appended further down, so both links point
        // at the account section.
        text.append("<br /><a href=\"#User info in RegistrationForm.retrieve()\">User info in RegistrationForm.retrieve()</a>");

        text.append("<br /><a href=\"#abc\">abc</a>");

        // AppUtils userInfo.
        
        text.append("<h5>AppUtils</h5>");
        
        // Build configuration values as compiled into this build.
        int buildType = 0;
        // buildType is the literal 0, so this switch always yields APP_FREE; a value outside 0 to
        // 3 would leave the label as undefined.
        String appType = "undefined";
        switch (buildType)
        {
            case 0:
            {
                appType = "APP_FREE";
                break;
            }
            case 1:
            {
                appType = "APP_FULL";
                break;
            }
            case 2: 
            {
                appType = "APP_TEST";
                break;
            }
            case 3: 
            {
                appType = "APP_ENTERPRISE";
                break;
            }
        }        
        // Output reads, for example, AppUtils Conf.APP_TYPE = 0 APP_FREE; the number and the label
        // both come from the local literal, not from AppUtils.
        text.append("      &nbsp;AppUtils Conf.APP_TYPE = " + buildType + " " + appType);

        int buildMarket = 0;
        String appMarket = "undefined";
        // Only codes 0, 1 and 5 have labels; with buildMarket fixed at 0 the line shows
        // MARKET_ANDROID.
        switch (buildMarket)
        {
            case 0:
            {
                appMarket = "MARKET_ANDROID";
                break;
            }
            case 1:
            {
                appMarket = "MARKET_VCAST";
                break;
            }
            case 5:
            {
                appMarket = "MARKET_TEST";
                break;
            }
        }        
        text.append("<br />&nbsp;AppUtils Conf.APP_MARKET = " + buildMarket + " " + appMarket);
        
        int productId = 3;
        String appProductId = "undefined";
        // Only ids 3 and 4 are named; productId 3 gives POCKETCLOUD_PRODUCT_ID, and any other id
        // stays undefined.
        switch (productId)
        {
            case 3:
            {
                appProductId = "POCKETCLOUD_PRODUCT_ID";
                break;
            }
            case 4:
            {
                appProductId = "FILE_BROWSER_PRODUCT_ID";
                break;
            }
        }        
        text.append("<br />&nbsp;AppUtils Conf.PRODUCT_ID = " + productId + " " + appProductId);
        
        // From here on each value is a live call into AppUtils made at run time, independent of
        // the literal labels printed above.
        text.append("<br />&nbsp;AppUtils.isAndroidMarket() = " + com.welletro.pocketcloudfree.utils.AppUtils.isAndroidMarket());
        text.append("<br />&nbsp;AppUtils.isPocketCloudProduct() = " + com.welletro.pocketcloudfree.utils.AppUtils.isPocketCloudProduct());
        text.append("<br />&nbsp;AppUtils.isFileBrowserProduct() = " + com.welletro.pocketcloudfree.utils.AppUtils.isFileBrowserProduct());
        text.append("<br />&nbsp;AppUtils getMarketLink() = " + com.welletro.pocketcloudfree.utils.AppUtils.getMarketLink(this));
        text.append("<br />&nbsp;AppUtils getFullRemoteDesktopMarketLink() = " + com.welletro.pocketcloudfree.utils.AppUtils.getFullRemoteDesktopMarketLink());
        text.append("<br />&nbsp;AppUtils getFreeRemoteDesktopMarketLink() = " + com.welletro.pocketcloudfree.utils.AppUtils.getFreeRemoteDesktopMarketLink());

        
        
        text.append("<br />");
        text.append("<br />&nbsp;AppUtils getBuildInfo() = " + com.welletro.pocketcloudfree.utils.AppUtils.getBuildInfo());

        text.append("<br />");
        text.append("<br />&nbsp;AppUtils isSubscribed() = " + com.welletro.pocketcloudfree.utils.AppUtils.isSubscribed());
        text.append("<br />&nbsp;AppUtils getConnectionLimit() = " + com.welletro.pocketcloudfree.utils.AppUtils.getConnectionLimit());
        text.append("<br />&nbsp;AppUtils isBillingEnabled() = " + com.welletro.pocketcloudfree.utils.AppUtils.isBillingEnabled());
        text.append("<br />&nbsp;AppUtils isFree() = " + com.welletro.pocketcloudfree.utils.AppUtils.isFree());
        text.append("<br />&nbsp;AppUtils isFull() = " + com.welletro.pocketcloudfree.utils.AppUtils.isFull());
        text.append("<br />&nbsp;AppUtils isTest() = " + com.welletro.pocketcloudfree.utils.AppUtils.isTest());
        
        text.append("<br />&nbsp;AppUtils isBetaServer() = " + com.welletro.pocketcloudfree.utils.AppUtils.isBetaServer());
        text.append("<br />");
        
        text.append("<h5>User Registration URLs</h5>");
        // Shows the base URL DynamicHost reports at the moment the screen opens.
        text.append("      &nbsp;DynamicHost.baseUrl() = " + com.welletro.pocketcloudfree.accounts.DynamicHost.baseUrl());
        text.append("<br />");
        
        // ------------------------------------------------------------

        text.append("<br />");
        text.append("<br />");

        text.append("<a name=\"abc\"></a>");
        
        text.append("<a name=\"User info in RegistrationForm.retrieve()\"></a>");
        text.append("<h5>User info in AccountInfo.retrieve()</h5>");

        // Read through the shared instance, so the username and JID reflect whatever login it
        // currently holds.
        JingleWrapper jingleWrapper = JingleWrapper.getInstance();
        text.append("      &nbsp;jingleWrapper.getCurrentUsername() = " + jingleWrapper.getCurrentUsername());
        text.append("<br />&nbsp;jingleWrapper.getLoginJID() = " + jingleWrapper.getLoginJID());

        // Printed before retrieve() is called below, so it shows the fetched flag as it stood
        // before that call.
        text.append("<br />&nbsp;AccountInfo.isFetched() = " + com.welletro.pocketcloudfree.accounts.AccountInfo.isFetched());

        AccountInfo registrationForm = AccountInfo.retrieve();
        
        text.append("<br />&nbsp;" + registrationForm.toString());
        
        text.append("<br />&nbsp;email =               " + registrationForm.email);
        text.append("<br />&nbsp;username =            " + registrationForm.username);
        text.append("<br />&nbsp;displayName =         " + registrationForm.displayName);
        text.append("<br />&nbsp;computerCount =       " + registrationForm.computerCount);
        text.append("<br />&nbsp;storageSize =         " + registrationForm.storageSize);
        text.append("<br />&nbsp;cloudbinUploadSize =  " + registrationForm.cloudbinUploadSize + " (Share file size limit)");
        text.append("<br />&nbsp;uploadSize =          " + registrationForm.uploadSize + " (Transfer file size limit for upload or download)");
        text.append("<br />&nbsp;subscribed =          " + registrationForm.subscribed);
        
        // subscriptionEndDate is taken as milliseconds since the epoch; getDateInstance shows only
        // the date in the default locale, so 0 prints as 1 January 1970 in UTC, or 31 December
        // 1969 in zones west of it.
        text.append("<br />&nbsp;subscriptionEndDate = " + registrationForm.subscriptionEndDate + " - " +
                                                           DateFormat.getDateInstance().format(new Date(registrationForm.subscriptionEndDate)));
        
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yy:HH:mm:ss Z");
        // DateFormat.format(Object) accepts a Number and reads it as epoch milliseconds, so the
        // boxed value formats without building a Date; in UTC a value of 0 gives 01-01-70:00:00:00
        // +0000.
        String sSimpleDateFormat = format.format(registrationForm.subscriptionEndDate);
        
        text.append("<br />&nbsp;sSimpleDateFormat = " + sSimpleDateFormat);
        text.append("<br />");

        text.append("<h5>Now</h5>");
        
        // One Date is formatted both ways, so the two lines below show the same instant.
        Date now = new Date();
        SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yy HH:mm:ss Z");
        text.append("      &nbsp;Now: dd-MM-yy HH:mm:ss Z = " + format1.format(now));

        SimpleDateFormat format2 = new SimpleDateFormat("yyyyMMdd HH:mm:ss Z");
        text.append("<br />&nbsp;Now: yyyyMMdd:HH:mm:ss Z = " + format2.format(now));
        
        text.append("<br />");

        // ------------------------------------------------------------

        TextView settingsTextView = (TextView) findViewById(R.id.developer_settings_print_text_view);

        // Html.fromHtml converts the headings, line breaks and anchors into styled spans, and each
        // &nbsp; entity renders as a visible space.
        Spanned styledText = Html.fromHtml(text.toString());

        settingsTextView.setText(styledText);
    }
}
