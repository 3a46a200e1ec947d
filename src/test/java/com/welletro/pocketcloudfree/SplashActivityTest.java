/*
 * Checks where the launcher intent leads: a fresh install reaches the wizard, and a saved
 * connection reaches the phone list or, with tablet qualifiers, the tablet home. Each test seeds
 * storage first, if it needs to, then starts a new AppDriver and inspects the activity on top.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.SessionInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Program start: the launcher screen reaches the wizard or the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public final StandInServices services = new StandInServices();

    @Test
    public void freshInstallStartsTheWizard() {
        AppDriver driver = new AppDriver();
        Activity top = driver.start(AppDriver.launcherIntent());

        assertEquals(WizardActivity.class, top.getClass());
        // The wizard is recognised by its skip button's text in the screen description.
        assertTrue(driver.describe(), driver.describe().contains(top.getString(R.string.skip_wizard)));
    }

    @Test
    public void savedConnectionOpensThePhoneList() throws Exception {
        // The saved connection makes start skip the wizard and show it as a list row.
        saveManualConnection("Office PC");

        AppDriver driver = new AppDriver();
        Activity top = driver.start(AppDriver.launcherIntent());

        assertEquals(ConnectionListActivity.class, top.getClass());
        assertTrue(driver.describe(), driver.describe().contains("Office PC"));
    }

    @Test
    public void savedConnectionOpensTheTabletHomeOnATablet() throws Exception {
        // Qualifiers are set before start, so the first screen is chosen for the tablet
        // configuration.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land-mdpi");
        saveManualConnection("Office PC");

        AppDriver driver = new AppDriver();
        Activity top = driver.start(AppDriver.launcherIntent());

        assertEquals(TabletConnectionActivity.class, top.getClass());
        assertTrue(driver.describe(), driver.describe().contains("Office PC"));
    }

    /** A manual RDP connection saved in an earlier run of the app. */
    private static void saveManualConnection(String name) throws Exception {
        // Same seed as in the other tests: an RDP connection named as given, at office.example on
        // port 3389.
        SessionInfo info = new SessionInfo(name, SessionInfo.PROTO_RDP, 0, "office.example", 3389, false, null, null, null, null);
        ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).save(info);
    }
}
