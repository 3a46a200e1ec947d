/*
 * Opens each older screen through an intent whose action is the class's full name, checks that the
 * layout view listed with it is shown, and finishes it back to home. Three more tests cover the
 * automatic RDP editor and the legacy RDP store: a saved description becomes one stored
 * connection, an unknown cloud id returns to home, and two saves of one new connection add a
 * single row, which the test then deletes.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.welletro.pocketcloudfree.helper.CommonDb;
import com.welletro.pocketcloudfree.rdp.RdpConnection;
import com.welletro.pocketcloudfree.rdp.data.RdpDao;
import com.welletro.pocketcloudfree.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfree.secure.Crypto;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The screens of older versions of the app open by their actions in the running app and show
 * their layouts; the automatic RDP editor stores a new connection, once however often it is
 * saved, and closes on an unknown one.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {

    /** Each screen and a view its layout holds. */
    private static final Object[][] SCREENS = {
        { IntroOneActivity.class, R.id.start_here_button_id },
        { IntroTwoActivity.class, R.id.next_id },
        { IntroThreeActivity.class, R.id.download_assistance_button_id },
        { IntroFourActivity.class, R.id.done_image_id },
        { TabletIntroOneActivity.class, R.id.guided_setup_btn },
        { TabletIntroTwoActivity.class, R.id.autodisc_setup_btn },
        { TabletIntroThreeActivity.class, R.id.intro_google_username_box_id },
        { TabletIntroFourActivity.class, R.id.autodiscovery_progress_text },
        { CancelableWebViewActivity.class, R.id.wyse_cancelable_webview },
        { AutoRdpEditActivity.class, R.id.res_spinner_auto },
        { AutoVncEditActivity.class, R.id.auto_operatingSystem_spinner },
        { JingleLoginActivity.class, R.id.jingle_dologin_btn },
    };

    @Rule
    public final StandInServices services = new StandInServices();

    @Test
    public void eachOpensByItsActionAndShowsItsLayout() throws Exception {
        SettingsActivityTest.saveManualConnection("Office PC");
        AppDriver driver = new AppDriver();
        Activity home = driver.start(AppDriver.launcherIntent());
        // Intro page three and tablet page four sign in with the account page two stored.
        CommonDb.setKeyValueString(home, "Google Username", Crypto.encrypt("me@example.com"));
        CommonDb.setKeyValueString(home, "Google Password", Crypto.encrypt("secret"));

        // Each screen is started from home and finished again, so it is the only screen above home
        // when checked and home is on top before the next one.
        for (Object[] screen : SCREENS) {
            String action = ((Class<?>) screen[0]).getName();
            // Every screen gets the same url extra, the server's base URL with a trailing slash.
            Intent intent = new Intent(action).putExtra("com.welletro.pocketcloudfree.url", services.url() + "/");
            Activity top = driver.start(intent);
            assertEquals(action, screen[0], top.getClass());
            // isShown is true only if the view and all its ancestors are visible and attached, so
            // a layout that inflated but hid the view fails.
            assertTrue(action, top.findViewById((Integer) screen[1]).isShown());
            top.finish();
            // The message carries the action, so a failure names the screen.
            assertEquals(action, home, driver.settle());
        }
    }

    @Test
    public void autoRdpEditStoresANewConnection() throws Exception {
        AppDriver driver = new AppDriver();
        Activity home = driver.start(AppDriver.launcherIntent());
        // No id extra is given, so the editor opens for a new connection.
        Activity edit = driver.start(new Intent(AutoRdpEditActivity.class.getName()));
        ((TextView) edit.findViewById(R.id.description_auto)).setText("Desk");
        // The store is read straight after the click without settle(), so the save must happen
        // during the click itself.
        edit.findViewById(R.id.save_auto).performClick();

        // Exactly one stored connection is expected, so the legacy store must be empty when this
        // test starts.
        List<RdpConnection> saved = RdpDaoFactory.getDefaultDao(home).getAll();
        assertEquals(1, saved.size());
        assertEquals("Desk", saved.get(0).getName());
    }

    @Test
    public void autoRdpEditOfAnUnknownConnectionCloses() {
        AppDriver driver = new AppDriver();
        Activity home = driver.start(AppDriver.launcherIntent());
        // The server does not know this id; the editor must close itself and leave home on top.
        driver.start(new Intent(AutoRdpEditActivity.class.getName())
                .putExtra("com.welletro.pocketcloudfree.cloud.id", "404"));
        assertEquals(home, driver.settle());
    }

    @Test
    public void aNewRdpConnectionSavedTwiceIsStoredOnce() throws Exception {
        Activity home = new AppDriver().start(AppDriver.launcherIntent());
        RdpDao dao = RdpDaoFactory.getDefaultDao(home);
        // Counted against the prior size, because connections saved earlier may remain in this
        // database.
        int before = dao.getAll().size();
        RdpConnection desk = dao.newImpl();
        desk.setName("Desk");
        // Layout, NLA and file redirection are set before saving; their values are not checked.
        desk.setKbLayout(0x409);
        desk.setNla(0);
        desk.setFileRedirection(0);
        dao.save(desk);
        // The second save of the same object must not insert again, so the count grows by exactly
        // one.
        dao.save(desk);
        assertEquals(before + 1, dao.getAll().size());
        // The legacy database outlives the test, so the other tests don't see this connection.
        dao.delete(desk);
    }
}
