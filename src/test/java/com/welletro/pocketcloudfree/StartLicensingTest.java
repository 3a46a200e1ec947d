package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import com.welletro.pocketcloudfree.dialogs.LicenseDialog;
import com.welletro.pocketcloudfree.markets.VcastLicenseChecker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The checks a start runs: a partner link's licence key, the free build's ad ping, and the VCAST market's licence. */
@RunWith(RobolectricTestRunner.class)
public class StartLicensingTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final StandInServices services = new StandInServices();
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh driver.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        services.setFolder(folder.getRoot());
    }

    @Test
    public void partnerLinkShowsTheLicenceDialogThatRefusesItsKeyAndAnEmptyOne() throws Exception {
        File rdp = folder.newFile("office.rdp");
        // The .rdp file holds a host and a user name in lines ending with CRLF.
        Files.write(rdp.toPath(), "full address:s:10.1.2.3\r\nusername:s:alice\r\n".getBytes(StandardCharsets.UTF_8));
        String key = "ABCDE-FGHIJ-KLMNO-PQRST-UVWXY";

        driver.start(new Intent(AppDriver.launcherIntent()).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("pocketcloudpartner://" + Uri.parse(services.url()).getAuthority() + "/office.rdp?l=" + key)));
        // The dialog appears only after more start-up work, so this settles up to 40 times; if it
        // never appears, the cast below fails.
        for (int i = 0; i < 40 && !(ShadowDialog.getLatestDialog() instanceof LicenseDialog); i++) {
            driver.settle();
        }
        LicenseDialog dialog = (LicenseDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) dialog.findViewById(R.id.license_field);
        String invalid = driver.top().getString(R.string.key_invalid);

        // The key from the link and an empty key are each refused: the toast shows key_invalid and
        // the dialog stays open.
        for (String typed : new String[] {key, ""}) {
            // Clearing toasts first stops a toast from the earlier round from passing the assert.
            ShadowToast.reset();
            field.setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            driver.settle();
            assertEquals(typed, invalid, ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // Start stays on SplashActivity while the key is refused, and the file was fetched but no
        // licence POST was sent.
        assertEquals(SplashActivity.class, driver.top().getClass());
        assertFalse(driver.top().isFinishing());
        assertFalse(matching("GET /office.rdp").isEmpty());
        assertTrue(services.requests().toString(), matching("POST /license").isEmpty());
    }

    @Test
    public void freeStartSendsItsAdPingOnlyToTheAdStandIn() {
        driver.start(AppDriver.launcherIntent());

        assertEquals(WizardActivity.class, driver.top().getClass());
        // A plain start reaches the wizard and sends exactly one request that starts with "GET
        // /f0?".
        assertEquals(services.requests().toString(), 1, matching("GET /f0?").size());
    }

    @Test
    public void vcastCheckWithoutALicenceOffersTheStoreAndCloses() {
        Activity screen = driver.start(AppDriver.launcherIntent());
        // The check is run by hand on the launcher screen.
        new VcastLicenseChecker(screen, new Handler(), null).execute();
        driver.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        assertTrue(driver.describe(), driver.describe().contains(screen.getString(R.string.vcast_unlicensed_upgrade)));
        // Accepting the alert that offers the upgrade must finish the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertTrue(screen.isFinishing());
    }

    /**
     * Keeps, in order, each recorded request line that starts with the prefix, e.g. "GET
     * /office.rdp".
     */
    private List<String> matching(String prefix) {
        List<String> found = new ArrayList<String>();
        for (String request : services.requests()) {
            if (request.startsWith(prefix)) {
                found.add(request);
            }
        }
        return found;
    }
}
