/*
 * Signs in to Google from the wizard with the roster file set and checks the stored account email.
 * It then finishes the wizard and waits for both roster computers with their availability, and for
 * one welcome mail.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.welletro.pocketcloudfree.accounts.AccountInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google sign-in in the first-run wizard: the account is registered and welcomed, the roster's computers listed. */
@RunWith(RobolectricTestRunner.class)
public class WizardGoogleSignInTest {

    @Rule
    public final StandInServices services = new StandInServices();
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        // The roster path is set before the app starts and cleared again in tearDown.
        System.setProperty("pocketcloud.roster.file", WizardActivityTest.write("roster", WizardActivityTest.ROSTER));
    }

    @After
    public void tearDown() {
        System.clearProperty("pocketcloud.roster.file");
    }

    @Test
    public void signInRegistersTheAccountAndListsTheRosterComputers() throws Exception {
        Activity wizard = driver.start(AppDriver.launcherIntent());
        WizardActivityTest.signInWithGoogle(driver, "office@example.com", "secret");
        WizardActivityTest.awaitText(driver, wizard.getString(R.string.install_pocketcloud_on_computers));
        // The account saved by the sign-in is read back and must carry the user's email.
        assertEquals("office@example.com", AccountInfo.retrieve().email);

        wizard.findViewById(R.id.wizard_completed).performClick();
        assertEquals(ConnectionListActivity.class, driver.settle().getClass());
        WizardActivityTest.awaitText(driver, "[Home Mac] [Unavailable]");
        WizardActivityTest.awaitText(driver, "[Office PC] [Available]");
        // The new account gets one welcome mail.
        for (int i = 0; i < 50 && services.mails().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, services.mails().size());
    }
}
