/*
 * Points the services at a temporary folder, writes connection files into it and opens them
 * through VIEW intents, then settles the app until the expected session screen, dialog or text
 * appears. The first test checks only how the package manager resolves intents; the rest drive the
 * running app. The helpers bound each wait at 40 settles and fail with describe()'s text. A
 * malformed link is used to leave the splash screen on top, so a later link arrives through
 * deliver().
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.welletro.pocketcloudfree.dialogs.NotValidServerDialog;
import com.welletro.pocketcloudfree.dialogs.UpgradeAppDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opening a connection from a .rdp/.vnc/.vmware file or a pocketcloud:// link (SplashActivity,
 * LicenseUtils.PCWSUri, autodiscovery.ConnectionReader), at the app's start or when the link
 * reaches the splash screen while that is on top (singleTop, onNewIntent). A partner link is read
 * before the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenConnectionFileTest {

    private static final String RDP = "full address:s:10.1.2.3:3390\r\nusername:s:alice\r\n"
            + "desktopwidth:i:1024\r\ndesktopheight:i:768\r\n";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final StandInServices services = new StandInServices();
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        // Files written to the folder can then be fetched from services.url() by name, as the vnc
        // and partner tests do.
        services.setFolder(folder.getRoot());
    }

    @Test
    public void viewIntentsForConnectionFilesAndLinksReachTheSplash() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Covers a local file, http and https downloads, and both pocketcloud schemes, each of
        // which must resolve to SplashActivity.
        for (String uri : new String[] {"file:///sdcard/office.rdp", "http://127.0.0.1:8080/desk.vnc",
                "https://127.0.0.1/pool.vmware", "pocketcloud://127.0.0.1/office.rdp", "pocketcloudpartner://127.0.0.1/?l=KEY"}) {
            assertEquals(uri, SplashActivity.class.getName(),
                    pm.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), 0).activityInfo.name);
        }
        // This path has no file extension, so only the MIME type can route it.
        Intent typed = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1/get?id=1"), "application/x-rdp");
        assertEquals(SplashActivity.class.getName(), pm.resolveActivity(typed, 0).activityInfo.name);
    }

    @Test
    public void malformedLinkShowsTheNotValidServerDialog() {
        // The dialog text must echo this link's host and path.
        driver.start(view("pocketcloud://httpbad/office.rdp"));

        assertEquals(SplashActivity.class, driver.top().getClass());
        assertTrue(driver.describe(), ShadowDialog.getLatestDialog() instanceof NotValidServerDialog);
        assertTrue(driver.describe(), driver.describe().contains("httpbad/office.rdp"));
    }

    @Test
    public void rdpFileOpensAnRdpSessionWithItsValues() throws Exception {
        // A blank line, as a hand-edited file may end with, is passed over.
        File rdp = write("office.rdp", RDP + "\r\n");

        // Polls until RdpSessionActivity is on top; the intent that started it carries the values
        // read from the file as extras.
        Activity top = start(Uri.fromFile(rdp).toString(), RdpSessionActivity.class);

        Bundle session = top.getIntent().getExtras();
        assertEquals("10.1.2.3", session.getString("hostAddress"));
        // Host and port come from the two parts of the full address value.
        assertEquals(3390, session.getInt("hostPort"));
        assertEquals("alice", session.getString("username"));
        assertEquals(1024, session.getInt("resolutionWidth"));
        assertEquals(768, session.getInt("resolutionHeight"));
    }

    @Test
    public void vncFileServedOnThisMachineThroughAConnLinkOpensAVncSession() throws Exception {
        write("desk.vnc", "full address:s:10.1.2.4:5901\r\n");

        // The conn parameter holds the file's URL, encoded with Uri.encode so its colon and
        // slashes stay inside one query value.
        Activity top = start("pocketcloud://open?conn=" + Uri.encode(services.url() + "/desk.vnc"), VncSessionActivity.class);

        // The request log shows the file was fetched from the server.
        assertTrue(services.requests().toString(), services.requests().contains("GET /desk.vnc"));
        assertEquals("10.1.2.4", top.getIntent().getStringExtra("hostAddress"));
        assertEquals(5901, top.getIntent().getIntExtra("hostPort", 0));
    }

    @Test
    public void fileWithoutAnAddressShowsTheBadFileDialog() throws Exception {
        // The file has a username but no full address line.
        File empty = write("empty.rdp", "username:s:alice\r\n");

        driver.start(view(Uri.fromFile(empty).toString()));
        // Waits until the text of R.string.unsuporrtedfile appears in describe().
        waitFor(driver.top().getString(R.string.unsuporrtedfile));

        assertEquals(SplashActivity.class, driver.top().getClass());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void partnerLinkToAFileWithoutAnAddressShowsTheNotValidServerDialog() throws Exception {
        write("empty.rdp", "username:s:alice\r\n");

        // Only the server's host and port are taken from its URL, because the partner scheme
        // replaces http.
        driver.start(view("pocketcloudpartner://" + Uri.parse(services.url()).getAuthority() + "/empty.rdp"));
        // Through a partner link the same missing address ends in the address_fail text instead of
        // the unsupported-file one.
        waitFor(driver.top().getString(R.string.address_fail));

        assertTrue(services.requests().toString(), services.requests().contains("GET /empty.rdp"));
        assertEquals(SplashActivity.class, driver.top().getClass());
        assertTrue(driver.describe(), ShadowDialog.getLatestDialog() instanceof NotValidServerDialog);
        assertTrue(driver.describe(), driver.describe().contains("/empty.rdp"));
    }

    @Test
    public void viewFileReachingTheRunningSplashShowsTheUpgradeDialogInTheFreeBuild() throws Exception {
        // The vmware file names a view connection server and a desktop instead of a full address.
        File view = write("pool.vmware", "viewconnectionserver:s:10.1.2.5\r\nviewdesktop:s:Pool\r\n");
        splashOnTop();

        // Sent with deliver instead of start, so it reaches the splash screen already on top.
        driver.deliver(view(Uri.fromFile(view).toString()));
        // Up to 40 settles until the latest dialog is the upgrade dialog.
        for (int i = 0; i < 40 && !(ShadowDialog.getLatestDialog() instanceof UpgradeAppDialog); i++) {
            driver.settle();
        }

        assertEquals(SplashActivity.class, driver.top().getClass());
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(driver.describe(), upgrade instanceof UpgradeAppDialog && upgrade.isShowing());
    }

    /** A bad link leaves the splash screen on top, where Android hands it the next link (singleTop). */
    private void splashOnTop() {
        // A link with the httpbad host fails validation and keeps the splash screen shown.
        driver.start(view("pocketcloud://httpbad/first"));
        assertEquals(SplashActivity.class, driver.top().getClass());
    }

    /**
     * Starts the link and settles up to 40 times until an instance of the given screen is on top,
     * fails with describe() otherwise, and returns that screen.
     */
    private Activity start(String uri, Class<? extends Activity> screen) {
        driver.start(view(uri));
        for (int i = 0; i < 40 && !screen.isInstance(driver.top()); i++) {
            driver.settle();
        }
        assertEquals(driver.describe(), screen, driver.top().getClass());
        return driver.top();
    }

    /**
     * The same bounded wait, keyed on text in describe() instead of on the top screen's class.
     */
    private void waitFor(String text) {
        for (int i = 0; i < 40 && !driver.describe().contains(text); i++) {
            driver.settle();
        }
        assertTrue(driver.describe(), driver.describe().contains(text));
    }

    /**
     * Starts from the launcher intent and replaces its action with VIEW and its data with the URI.
     */
    private static Intent view(String uri) {
        return AppDriver.launcherIntent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
    }

    /**
     * Creates the file in the temporary folder that setUp also serves and writes the text as
     * UTF-8; newFile throws if the name already exists in this test.
     */
    private File write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
