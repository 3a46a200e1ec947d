/*
 * Checks that a launch carrying FLAG_DEBUG_LOG_RESOLUTION ends, after a delay, on
 * DeveloperSettingsSelectionActivity, then clicks each of its six rows in turn. Each opened screen
 * must be named after its row and have content. Each screen is finished before the next row, so
 * the same list is back on top for the next click.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A launch with the debug-log flag opens the developer list; each of its rows opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperSettingsSelectionActivityTest {

    @Rule
    public final StandInServices services = new StandInServices();

    @Test
    public void debugLaunchOpensEachDeveloperScreen() throws Exception {
        SettingsActivityTest.saveManualConnection("Office PC");
        AppDriver driver = new AppDriver();
        Intent launch = AppDriver.launcherIntent().addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
        Activity top = driver.start(launch);
        // The list opens 2.5 s after the start.
        for (int i = 0; i < 40 && !(top instanceof DeveloperSettingsSelectionActivity); i++) {
            // Polls at most 40 times with 100 ms sleeps, about 4 s, which covers the 2.5 s delay;
            // the sleep lets real time pass before settle() is called again.
            Thread.sleep(100);
            top = driver.settle();
        }
        assertEquals(DeveloperSettingsSelectionActivity.class, top.getClass());

        DeveloperSettingsSelectionActivity list = (DeveloperSettingsSelectionActivity) top;
        ListView rows = list.getListView();
        assertEquals(6, rows.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            String name = (String) rows.getAdapter().getItem(i);
            // performItemClick needs a row view, so the adapter builds a fresh one; position and
            // id are both i, and each item is a String equal to the simple class name of the
            // screen it opens.
            rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            Activity screen = driver.settle();
            assertEquals(name, screen.getClass().getSimpleName());
            // Preference screens must list at least one preference; any other screen must have
            // text in its print view.
            if (screen instanceof PreferenceActivity) {
                assertTrue(name, ((PreferenceActivity) screen).getPreferenceScreen().getPreferenceCount() > 0);
            } else {
                TextView text = (TextView) screen.findViewById(R.id.developer_settings_print_text_view);
                assertTrue(name, text.getText().length() > 0);
            }
            screen.finish();
            // Finishing the screen must bring back this same list instance, so the next click goes
            // to a live list.
            assertEquals(list, driver.settle());
        }
    }
}
