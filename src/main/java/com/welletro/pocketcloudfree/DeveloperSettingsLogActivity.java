/*
 * Shows the developer preference screen loaded from R.xml.developer_preferences and adds an
 * options menu of print items plus an exit item. onCreateOptionsMenu builds the menu from the
 * constants below, and onOptionsItemSelected switches on the same ids. The versions item starts
 * DeveloperSettingsPrintVersionsActivity, the exit item finishes this activity, and any id not
 * added here is reported as unhandled.
 */
package com.welletro.pocketcloudfree;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

public class DeveloperSettingsLogActivity extends PreferenceActivity 
{
    // Menu items.
    static final int MENU_GROUP_ID_PRINT                  = 1000;
    /**
     * Order values set each item's menu position, lower first, so the print items appear in the
     * order listed here and the exit item at 9020 comes after them all.
     */
    static final int MENU_ITEM_ORDER_PRINT_AUTO_DISCOVERY = 1020;
    static final int MENU_ITEM_ORDER_PRINT_ICON_CACHE     = 1040;
    static final int MENU_ITEM_ORDER_PRINT_USER           = 1060;
    static final int MENU_ITEM_ORDER_PRINT_VERSIONS       = 1080;

    /**
     * Each item id reuses its order value, so ids stay distinct only while the order values do;
     * two equal ids would also become duplicate case labels in onOptionsItemSelected and fail to
     * compile.
     */
    static final int MENU_ITEM_ID_PRINT_AUTO_DISCOVERY    = MENU_ITEM_ORDER_PRINT_AUTO_DISCOVERY;
    static final int MENU_ITEM_ID_PRINT_ICON_CACHE        = MENU_ITEM_ORDER_PRINT_ICON_CACHE;
    static final int MENU_ITEM_ID_PRINT_USER              = MENU_ITEM_ORDER_PRINT_USER;
    static final int MENU_ITEM_ID_PRINT_VERSIONS          = MENU_ITEM_ORDER_PRINT_VERSIONS;

    static final int MENU_GROUP_ID_EXIT                   = 9000;
    static final int MENU_ITEM_ORDER_EXIT_SCREEN          = 9020;
    
    static final int MENU_ITEM_ID_EXIT_SCREEN             = MENU_ITEM_ORDER_EXIT_SCREEN;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //Perform default UI setup from Super call
        super.onCreate(savedInstanceState);

        // Builds the preference hierarchy from XML; PreferenceActivity saves values changed on it
        // to the default shared preferences.
        addPreferencesFromResource(R.xml.developer_preferences);
    }

    @Override
    protected void onStop()
    {
        // Perform default UI cleanup from Super call
        super.onStop();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Add the print and exit menu items.

        menu.add(MENU_GROUP_ID_PRINT,
                 MENU_ITEM_ID_PRINT_AUTO_DISCOVERY,             // Unique id
                 MENU_ITEM_ORDER_PRINT_AUTO_DISCOVERY,          // Order
                 "Print auto discovery"                         // Title
                 );

        menu.add(MENU_GROUP_ID_PRINT,
                 MENU_ITEM_ID_PRINT_ICON_CACHE,                 // Unique id
                 MENU_ITEM_ORDER_PRINT_ICON_CACHE,              // Order
                 "Print icon cache"                             // Title
                 );

        menu.add(MENU_GROUP_ID_PRINT,
                 MENU_ITEM_ID_PRINT_USER,                       // Unique id
                 MENU_ITEM_ORDER_PRINT_USER,                    // Order
                 "Print userInfo"                               // Title
                 );

        menu.add(MENU_GROUP_ID_PRINT,
                MENU_ITEM_ID_PRINT_VERSIONS,                    // Unique id
                MENU_ITEM_ORDER_PRINT_VERSIONS,                 // Order
                "Print versions, etc"                           // Title
                );

        menu.add(MENU_GROUP_ID_EXIT,
                 MENU_ITEM_ID_EXIT_SCREEN,                      // Unique id
                 MENU_ITEM_ORDER_EXIT_SCREEN,                   // Order
                 "Exit screen"                                  // Title
                 );

        // The superclass returns true, so the menu built above is displayed.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Starts true so every matched case reports the selection as handled; only the default
        // branch clears it.
        boolean handled = true;

        switch (item.getItemId())
        {
            case MENU_ITEM_ID_PRINT_AUTO_DISCOVERY:
            {
                break;
            }
            case MENU_ITEM_ID_PRINT_ICON_CACHE:
            {
                break;
            }
            case MENU_ITEM_ID_PRINT_USER:
            {
                break;
            }
            case MENU_ITEM_ID_PRINT_VERSIONS:
            {
                // Explicit intent for the in-app versions screen; this activity is not finished,
                // so it stays on the back stack beneath it.
                Intent intent = new Intent(this, DeveloperSettingsPrintVersionsActivity.class);
                startActivity(intent);

                break;
            }
            case MENU_ITEM_ID_EXIT_SCREEN:
            {
                // Closes this screen and returns to whatever started it.
                finish();
                break;
            }
            default:
            {
                // Returning false for unknown ids lets the framework continue its normal
                // processing of the selection.
                handled = false;
                break;
            }
        }

        return handled;
    }
}
