/*
 * Checks the settings tab of the home activity under Robolectric. The automatic-setup choice in
 * the first-run prompt must switch to that tab and open its sign-in page, even when the tab was
 * left on Help. A toggle change must be saved when another entry is picked, and the Help page must
 * start the touch-pointer tips. Each test builds the activity afresh and reaches the settings list
 * through the fragment in the left pane. Clicks on that list idle the main looper, so the chosen
 * page is attached before the test looks for its views.
 */
package com.welletro.pocketcloudfree.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.TPHelpActivity;
import com.welletro.pocketcloudfree.TabletConnectionActivity;
import com.welletro.pocketcloudfree.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Before
    public void setUp() {
        System.loadLibrary(Conf.WYSE_LIB); // loaded by SplashActivity in the app
    }

    @After
    public void tearDown() {
        // Settings.shutdown runs after each test so that the Settings reached through getInstance
        // in one test does not carry into the next.
        Settings.shutdown();
    }

    private static ListView settingsList(TabletConnectionActivity activity) {
        return ((SettingsListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.applicationsettingsleft)).getListView();
    }

    private static void click(ListView list, int position) {
        // Builds the row view from the adapter rather than taking a child of the list, so a
        // position works even before rows are laid out; the position is also passed as the item
        // id. Idling the main looper afterwards lets the page for that entry be shown.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void automaticSetupOpensTheSignInPageOfTheSettingsTab() throws Exception {
        TabletConnectionActivity activity = Robolectric.buildActivity(TabletConnectionActivity.class).setup().get();
        // no account and no computer: the home activity asks, from a thread, how to add one
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        // the settings tab was left on its help page
        activity.getActionBar().setSelectedNavigationItem(1);
        click(settingsList(activity), SettingsFragment.SettingsType.Help.ordinal());
        activity.getActionBar().setSelectedNavigationItem(0);
        ShadowLooper.idleMainLooper();

        prompt.findViewById(R.id.automatic_setup).performClick();
        ShadowLooper.idleMainLooper();

        // After automatic setup the current tab must be 1 and the Help page's tips button must be
        // gone. Both sign-in buttons must show, and the first list entry must be checked rather
        // than Help.
        assertEquals(1, TabletConnectionActivity.getCurrentTabIndex());
        assertNull(activity.findViewById(R.id.tp_tips_btn));
        assertTrue(activity.findViewById(R.id.gmail_signinout_btn).isShown());
        assertTrue(activity.findViewById(R.id.ccm_signinout_btn).isShown());
        assertEquals(0, settingsList(activity).getCheckedItemPosition());
    }

    @Test
    public void settingsPageKeepsAToggleWhenAnotherEntryIsPicked() throws Exception {
        TabletConnectionActivity activity = Robolectric.buildActivity(TabletConnectionActivity.class).setup().get();
        // Reads the stored wallpaper value first, so the test holds whichever default it has: the
        // toggle must show that value, and one click flips it.
        boolean before = Settings.getInstance(activity).wallpaperEnabled();
        activity.getActionBar().setSelectedNavigationItem(1);
        ListView list = settingsList(activity);

        click(list, SettingsFragment.SettingsType.AppSettings.ordinal());
        ToggleButton wallpaper = (ToggleButton) activity.findViewById(R.id.wallpaper_toggle);
        assertEquals(before, wallpaper.isChecked());
        wallpaper.performClick();
        click(list, SettingsFragment.SettingsType.Help.ordinal());

        // Settings.Builder commits on its own thread
        for (int i = 0; i < 50 && Settings.getInstance(activity).wallpaperEnabled() == before; i++) {
            Thread.sleep(100);
        }
        assertEquals(!before, Settings.getInstance(activity).wallpaperEnabled());
        // Picking Help must also move the list's checked entry to Help.
        assertEquals(SettingsFragment.SettingsType.Help.ordinal(), list.getCheckedItemPosition());
    }

    @Test
    public void helpPageOpensTheTouchPointerTips() {
        TabletConnectionActivity activity = Robolectric.buildActivity(TabletConnectionActivity.class).setup().get();
        activity.getActionBar().setSelectedNavigationItem(1);
        click(settingsList(activity), SettingsFragment.SettingsType.Help.ordinal());

        activity.findViewById(R.id.tp_tips_btn).performClick();

        // The tips screen is started by an intent whose action is the TPHelpActivity class name,
        // which is what the shadow records as the next started activity.
        assertEquals(TPHelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getAction());
    }
}
