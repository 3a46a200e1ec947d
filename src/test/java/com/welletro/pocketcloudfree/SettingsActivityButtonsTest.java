/*
 * Checks two kinds of Settings button: each sign-in button opens WizardActivity with its login
 * view shown, and erase empties the home list. The test reuses SettingsActivityTest's helpers to
 * seed one connection and open settings from the list. Each sign-in round finishes the wizard and
 * expects settings back on top before the next button is pressed.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.connection.ConnectionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings screen buttons: sign-in opens the wizard's login pages, erase empties the home list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityButtonsTest {

    @Rule
    public final StandInServices services = new StandInServices();

    @Test
    public void signInOpensTheWizardPagesAndEraseEmptiesTheList() throws Exception {
        // The connection is seeded before the app starts, so the app opens on the list and open()
        // can be used.
        SettingsActivityTest.saveManualConnection("Office PC");
        AppDriver driver = new AppDriver();
        driver.start(AppDriver.launcherIntent());
        Activity settings = SettingsActivityTest.open(driver);

        // Each row pairs a sign-in button id with the wizard view id that must be visible after
        // the button is clicked.
        Object[][] signIns = { { R.id.gmail_signinout_btn, R.id.login }, { R.id.ccm_signinout_btn, R.id.login_ccm } };
        for (Object[] signIn : signIns) {
            settings.findViewById((Integer) signIn[0]).performClick();
            Activity wizard = driver.settle();
            assertEquals(WizardActivity.class, wizard.getClass());
            assertTrue(wizard.findViewById((Integer) signIn[1]).isShown());
            // Finishing the wizard must bring the same settings instance back, which the next
            // round depends on.
            wizard.finish();
            assertEquals(settings, driver.settle());
        }

        settings.findViewById(R.id.erase_connections_btn).performClick();
        // The erase is confirmed, and finishing settings returns to the home list, which must then
        // have no connections and no "Office PC" row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settings.finish();
        Activity home = driver.settle();
        assertTrue(ConnectionManager.getInstance(home).getMost().isEmpty());
        assertTrue(driver.describe(), !driver.describe().contains("Office PC"));
    }

}
