/*
 * Walks the wizard from the intro to the CCM page with the developer setting on and checks the
 * server suggestions. It then signs in to the local services URL and waits for the managed
 * connection. Next it signs in to Google from Settings so both accounts list computers, then signs
 * out of both there and expects the home list to hold none of them. The roster and CCM list come
 * from temporary files whose paths are set as system properties before each test and cleared after
 * it.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;

import com.welletro.pocketcloudfree.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CCM sign-in in the first-run wizard lists the managed connections; Settings signs out of both accounts. */
@RunWith(RobolectricTestRunner.class)
public class WizardCCMSignInTest {

    @Rule
    public final StandInServices services = new StandInServices();
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        System.setProperty("pocketcloud.roster.file", WizardActivityTest.write("roster", WizardActivityTest.ROSTER));
        System.setProperty("pocketcloud.ccm.file", WizardActivityTest.write("ccm", WizardActivityTest.CCM_LIST));
        // The developer setting that shows the CCM server address field.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("manual_ccm_url_setting", true).commit();
    }

    @After
    public void tearDown() {
        System.clearProperty("pocketcloud.roster.file");
        System.clearProperty("pocketcloud.ccm.file");
    }

    @Test
    public void signInListsTheManagedConnectionsAndSignOutRemovesAllComputers() {
        driver.start(AppDriver.launcherIntent()).findViewById(R.id.wizard_setup).performClick();
        driver.settle();
        driver.top().findViewById(R.id.wizard_setup_ccm).performClick();
        driver.settle();
        // The address field suggests the known servers that hold what is typed.
        AutoCompleteTextView field = (AutoCompleteTextView) driver.top().findViewById(R.id.stratus_url);
        ((Filterable) field.getAdapter()).getFilter().filter("SB2");
        // Filter.filter works asynchronously, so the test settles up to 20 times until exactly one
        // suggestion remains.
        for (int i = 0; i < 20 && field.getAdapter().getCount() != 1; i++) {
            driver.settle();
        }
        assertEquals(1, field.getAdapter().getCount());
        // Of the known servers only this one contains "SB2", so the match ignores case.
        assertEquals("https://sb2.ccm.example/ccm-web/", field.getAdapter().getItem(0));

        // The real sign-in goes to the running services' address plus the /ccm-web/ path, which
        // Settings is then expected to keep.
        String url = services.url() + "/ccm-web/";
        WizardActivityTest.signInWithCCM(driver, url, "admin@example.com", "secret");

        assertEquals(ConnectionListActivity.class, driver.top().getClass());
        assertEquals(url, Settings.getInstance(driver.top()).getString(Settings.Key.CCMUrl));
        WizardActivityTest.awaitText(driver, "[Managed Desk]");

        // Google sign-in from Settings too; then signing out of both there empties the home list.
        driver.top().findViewById(R.id.settings_btn).performClick();
        driver.settle().findViewById(R.id.gmail_signinout_btn).performClick();
        driver.settle();
        // The same helper reaches the Google page here from Settings instead of the wizard's
        // intro.
        WizardActivityTest.signInWithGoogle(driver, "office@example.com", "secret");
        WizardActivityTest.awaitText(driver, driver.top().getString(R.string.install_pocketcloud_on_computers));
        driver.top().findViewById(R.id.wizard_completed).performClick();
        // Going back from the finished page returns to the home list, where the computers of both
        // accounts should appear.
        driver.settle().onBackPressed();
        WizardActivityTest.awaitText(driver, "[Office PC]");
        WizardActivityTest.awaitText(driver, "[Managed Desk]");

        driver.top().findViewById(R.id.settings_btn).performClick();
        Activity settings = driver.settle();
        settings.findViewById(R.id.gmail_signinout_btn).performClick();
        // Both sign-out buttons are pressed on the same Settings screen before it is left.
        settings.findViewById(R.id.ccm_signinout_btn).performClick();
        driver.settle();
        settings.onBackPressed();
        driver.settle();
        String home = driver.describe();
        assertTrue(home, home.startsWith("ConnectionListActivity:") && !home.contains("Office PC")
            && !home.contains("Home Mac") && !home.contains("Managed Desk"));
    }
}
