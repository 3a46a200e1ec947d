package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.welletro.pocketcloudfree.accounts.AccountInfo;
import com.welletro.pocketcloudfree.standin.ServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google sign-in in the first-run wizard: the account is registered, the roster's computers listed. */
@RunWith(RobolectricTestRunner.class)
public class WizardGoogleSignInTest {

    private final ServiceStandIn services = new ServiceStandIn();
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        services.start();
        System.setProperty(Conf.SERVICE_HOST_PROPERTY, services.url());
        System.setProperty("pocketcloud.roster.file", WizardActivityTest.write("roster", WizardActivityTest.ROSTER));
    }

    @After
    public void tearDown() {
        services.stop();
        System.clearProperty("pocketcloud.roster.file");
    }

    @Test
    public void signInRegistersTheAccountAndListsTheRosterComputers() {
        Activity wizard = driver.start(AppDriver.launcherIntent());
        WizardActivityTest.signInWithGoogle(driver, "office@example.com", "secret");
        WizardActivityTest.awaitText(driver, wizard.getString(R.string.install_pocketcloud_on_computers));
        assertEquals("office@example.com", AccountInfo.retrieve().email);

        wizard.findViewById(R.id.wizard_completed).performClick();
        assertEquals(ConnectionListActivity.class, driver.settle().getClass());
        WizardActivityTest.awaitText(driver, "[Home Mac] [Unavailable]");
        WizardActivityTest.awaitText(driver, "[Office PC] [Available]");
    }
}
