/*
 * Starts the app with a manual connection saved and checks the dialogs opened by the home screen's
 * about and upgrade buttons and by its rate reminder. Every check reads the latest AlertDialog
 * Robolectric tracked through title(), so a dialog must be showing when it is called. The about
 * dialog is dismissed before the upgrade button is clicked, so the latest dialog is then the
 * upgrade one.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app dialogs of the home screen: about (10), upgrade (11) and rate (13). */
@RunWith(RobolectricTestRunner.class)
public class HomeDialogsTest {

    @Rule
    public final StandInServices services = new StandInServices();

    @Test
    public void aboutAndUpgradeOpenFromTheHomeButtons() throws Exception {
        SettingsActivityTest.saveManualConnection("Office PC");
        AppDriver driver = new AppDriver();
        Activity home = driver.start(AppDriver.launcherIntent());

        home.findViewById(R.id.about_btn).performClick();
        driver.settle();
        assertEquals(home.getString(R.string.app_name_free), title());
        assertTrue(driver.describe(), driver.describe().contains(home.getString(R.string.copyright)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        home.findViewById(R.id.upgrade_btn).performClick();
        driver.settle();
        assertEquals(home.getString(R.string.free_upgrade), title());
        // Clicks the upgrade dialog's positive button; the started intent is only recorded after
        // the main looper runs its queued work.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Must be exactly the full version's market link from AppUtils.
        assertEquals(AppUtils.getFullRemoteDesktopMarketLink(), market.getDataString());
    }

    @Test
    public void rateDialogOpensWhenTheReminderIsDue() throws Exception {
        SettingsActivityTest.saveManualConnection("Office PC");
        // The count is written through the app's own Settings editor and committed before launch,
        // so it is stored when the home screen starts.
        Settings.getInstance(RuntimeEnvironment.getApplication()).getEditor()
                .putInt(Settings.Key.RateAppCount.name(), 10).commit();

        AppDriver driver = new AppDriver();
        Activity home = driver.start(AppDriver.launcherIntent());

        // The rate dialog shows over the home list, not in place of it.
        assertEquals(ConnectionListActivity.class, home.getClass());
        assertEquals(home.getString(R.string.rate_app_t), title());
    }

    /**
     * Fails unless the latest dialog is showing, then returns its title as a string;
     * String.valueOf turns a null title into "null".
     */
    private static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return String.valueOf(shadowOf(dialog).getTitle());
    }
}
