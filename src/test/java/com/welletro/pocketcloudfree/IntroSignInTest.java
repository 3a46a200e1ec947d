/*
 * Starts the app with a roster file written by WizardActivityTest and named by a system property,
 * stores an encrypted account as intro page two does, then opens IntroThreeActivity by its action.
 * The app is settled up to 20 times until IntroFourActivity is on top. The property is cleared
 * after each test so later tests do not read the roster.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.welletro.pocketcloudfree.helper.CommonDb;
import com.welletro.pocketcloudfree.secure.Crypto;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The older intro's page three signs in with page two's account and moves on once a computer is discovered. */
@RunWith(RobolectricTestRunner.class)
public class IntroSignInTest {

    @Rule
    public final StandInServices services = new StandInServices();
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        System.clearProperty("pocketcloud.roster.file");
    }

    @Test
    public void pageThreeMovesOnWhenTheSignInDiscoversAComputer() throws Exception {
        // The roster is set before launch so the sign-in's discovery has a computer to find.
        System.setProperty("pocketcloud.roster.file", WizardActivityTest.write("roster", WizardActivityTest.ROSTER));
        Activity home = driver.start(AppDriver.launcherIntent());
        // Both values are stored encrypted with Crypto under the keys page three signs in with.
        CommonDb.setKeyValueString(home, "Google Username", Crypto.encrypt("office@example.com"));
        CommonDb.setKeyValueString(home, "Google Password", Crypto.encrypt("secret"));

        driver.start(new Intent(IntroThreeActivity.class.getName()));
        // Bounded at 20 settles, so a sign-in that never moves on fails the assertion instead of
        // looping.
        for (int i = 0; i < 20 && !(driver.top() instanceof IntroFourActivity); i++) {
            driver.settle();
        }
        assertEquals(IntroFourActivity.class, driver.top().getClass());
    }
}
