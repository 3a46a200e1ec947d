/*
 * Checks that when the update service reports a newer version, the AuthorizedActivity on screen
 * shows the upgrade dialog. Accepting the dialog must start a view intent for the download link.
 * The rule's server answers the version check and records requests. The update service is created
 * by hand after the activity, and the test polls the main looper until the dialog appears.
 */
package com.welletro.pocketcloudfree.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.welletro.pocketcloudfree.StandInServices;
import com.welletro.pocketcloudfree.dialogs.UpgradeEnterpriseAppDialog;
import com.welletro.pocketcloudfree.services.UpdateCheckerService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthorizedActivityTest {

    @Rule
    public final StandInServices server = new StandInServices();

    @Before
    public void setUp() throws Exception {
        Class.forName("com.welletro.pocketcloudfree.SplashActivity"); // loads the native libraries, as the app's start does
    }

    @Test
    public void newerVersionFromTheUpdateServiceBringsUpTheUpgradeDialog() throws Exception {
        // The link points at the rule's own server, so the intent's data can be compared with it
        // exactly.
        String link = server.url() + "/pocketcloud-9.0.0.apk";
        server.setUpdate("9.0.0", link);
        AuthorizedActivity activity = Robolectric.buildActivity(AuthorizedActivity.class).setup().get();

        Robolectric.buildService(UpdateCheckerService.class).create();

        Dialog dialog = null;
        // Polls up to 500 × 10 ms and checks the dialog's type on each pass, so a dialog of
        // another kind does not end the wait.
        for (int i = 0; i < 500 && !(dialog instanceof UpgradeEnterpriseAppDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(String.valueOf(dialog), dialog instanceof UpgradeEnterpriseAppDialog);
        assertTrue(dialog.isShowing());
        // The first logged request must be the version check.
        assertTrue(server.requests().get(0).startsWith("POST /version/check/1/"));

        ((UpgradeEnterpriseAppDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(link, download.getDataString());
    }
}
