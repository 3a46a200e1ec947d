/*
 * Drives the app's screens through Robolectric to add, edit, delete, erase and reorder saved
 * connections, then checks the result both on screen and in ConnectionManager. Each test starts
 * the app with an AppDriver, acts on the topmost activity or dialog, and calls driver.settle()
 * after every action to get the activity that is now on top. Tests that check persistence end the
 * run with quit(), start a fresh AppDriver, and read the connections back. tearDown runs quit()
 * whenever a driver exists, and quit() asserts that ConnectionManager.getInstance() has gone back
 * to null.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.FieldValidator;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.types.RDPSessionInfo;
import com.welletro.pocketcloudfree.dialogs.AddConnectionDialogTablet;
import com.welletro.pocketcloudfree.dialogs.UpgradeAppDialog;
import com.welletro.pocketcloudfree.keyboard.OperatingSystems;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Saved connections: added, edited, deleted, erased and reordered from the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class SavedConnectionsTest {

    @Rule
    public final StandInServices services = new StandInServices();
    /**
     * Null until a test starts the app; restart() replaces it with a new driver.
     */
    private AppDriver driver;

    @After
    public void tearDown() throws Exception {
        // Connection-seeding tests leave driver null, so quit(), which needs a driver, is skipped
        // for them.
        if (driver != null) {
            quit();
        }
    }

    @Test
    public void rdpConnectionIsAddedOnceInTheFreeBuildAndSurvivesARestart() throws Exception {
        Activity top = startSkippingTheWizard();

        // Add shows a dialog listing connection types, and picking "RDP" opens the RDP edit
        // screen.
        top = click(top, R.id.add_connection_btn);
        top = chooseInDialog("RDP");
        assertEquals(RdpEditActivity.class, top.getClass());
        // Saving an empty form fails host validation: a toast shows ERR_HOST_ADDRESS's text and
        // the edit screen stays on top.
        top = click(top, R.id.save);
        assertEquals(top.getString(FieldValidator.ERR_HOST_ADDRESS), ShadowToast.getTextOfLatestToast());
        assertEquals(RdpEditActivity.class, top.getClass());

        type(top, R.id.rdp_host, "office.example");
        type(top, R.id.rdp_port, "3390");
        type(top, R.id.rdp_username, "alice");
        type(top, R.id.rdp_password, "secret");
        type(top, R.id.rdp_domain, "CORP");
        top.findViewById(R.id.nla_mode_toggle).performClick();
        top = click(top, R.id.save);
        assertEquals(ConnectionListActivity.class, top.getClass());
        assertTrue(driver.describe(), driver.describe().contains("alice@office.example"));

        // With one connection saved, a second Add shows UpgradeAppDialog instead of the type list.
        click(top, R.id.add_connection_btn);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeAppDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // After a restart, each field typed above, including the NLA toggle, is read back from the
        // saved connection.
        top = restart();
        assertTrue(driver.describe(), driver.describe().contains("alice@office.example"));
        RDPSessionInfo saved = onlyConnection().getRDPSessionInfo();
        assertEquals(3390, saved.port());
        assertEquals("alice", saved.getUsername());
        assertEquals("secret", saved.getPassword());
        assertEquals("CORP", saved.getDomain());
        assertTrue(saved.nlaEnabled());
    }

    @Test
    public void vncConnectionIsAddedAndSurvivesARestart() throws Exception {
        Activity top = startSkippingTheWizard();

        // The tapped menu item's id is Menu.FIRST, so this path needs no Add button on screen.
        shadowOf(top).clickMenuItem(android.view.Menu.FIRST); // the options menu's Add
        top = chooseInDialog("VNC");
        assertEquals(VncEditActivity.class, top.getClass());
        top = click(top, R.id.save);
        assertEquals(top.getString(FieldValidator.ERR_HOST_ADDRESS), ShadowToast.getTextOfLatestToast());

        ((Spinner) top.findViewById(R.id.os)).setSelection(OperatingSystems.MAC);
        // The MAC selection above is later checked through isMac() on the saved connection.
        type(top, R.id.address, "mac.example");
        type(top, R.id.port, "5901");
        type(top, R.id.username, "bob");
        type(top, R.id.password, "vnc pass");
        top = click(top, R.id.save);
        assertEquals(ConnectionListActivity.class, top.getClass());
        assertTrue(driver.describe(), driver.describe().contains("bob@mac.example"));

        restart();
        assertTrue(driver.describe(), driver.describe().contains("bob@mac.example"));
        SessionInfo saved = onlyConnection();
        assertTrue(saved.isVNC());
        assertTrue(saved.isMac());
        assertEquals(5901, saved.port());
        assertEquals("bob", saved.getUsername());
        assertEquals("vnc pass", saved.getPassword());
    }

    @Test
    public void tabletHomeAddsAConnectionThroughItsAddDialog() throws Exception {
        // Tablet qualifiers make the app start on TabletConnectionActivity instead of the phone
        // list.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land-mdpi");
        Activity top = startSkippingTheWizard();
        assertEquals(TabletConnectionActivity.class, top.getClass());
        // With no connections saved, the tablet home opens its own add dialog at start.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AddConnectionDialogTablet);

        // Manual setup shows the protocol choices inside the same dialog, so both clicks go to the
        // dialog window.
        clickInDialog(R.id.manual_setup);
        top = clickInDialog(R.id.rdp_connection);
        assertEquals(RdpEditActivity.class, top.getClass());
        // No port is typed, so this test checks only the row text and the saved password.
        type(top, R.id.rdp_host, "tablet.example");
        type(top, R.id.rdp_username, "carol");
        type(top, R.id.rdp_password, "tablet pass");
        top = click(top, R.id.save);

        assertEquals(TabletConnectionActivity.class, top.getClass());
        assertTrue(driver.describe(), driver.describe().contains("carol@tablet.example"));
        assertEquals("tablet pass", onlyConnection().getPassword());
    }

    @Test
    public void savedConnectionIsEditedAndDeletedFromItsContextMenu() throws Exception {
        // The connection is saved before the app starts, so the list opens with it as row 0.
        saveManualConnection("Office PC", "office.example");
        driver = new AppDriver();
        Activity top = driver.start(AppDriver.launcherIntent());

        // In the list row the name is shown, so the rename to "Home PC" must replace "Office PC"
        // there.
        top = chooseInContextMenu(top, 0, top.getString(R.string.menu_edit));
        assertEquals(RdpEditActivity.class, top.getClass());
        assertEquals("office.example", ((EditText) top.findViewById(R.id.rdp_host)).getText().toString());
        type(top, R.id.description, "Home PC");
        top = click(top, R.id.save);
        assertTrue(driver.describe(), driver.describe().contains("Home PC"));
        assertFalse(driver.describe(), driver.describe().contains("Office PC"));
        assertEquals("Home PC", onlyConnection().name());

        // After a delete the list shows the no_clouds text, and the manager holds no connections.
        top = chooseInContextMenu(top, 0, top.getString(R.string.menu_delete));
        assertTrue(driver.describe(), driver.describe().contains(top.getString(R.string.no_clouds)));
        assertEquals(0, ConnectionManager.getInstance(top).getAll().size());
    }

    @Test
    public void settingsEraseAllEmptiesTheList() throws Exception {
        saveManualConnection("Office PC", "office.example");
        saveManualConnection("Lab PC", "lab.example");
        driver = new AppDriver();
        Activity top = driver.start(AppDriver.launcherIntent());

        // Erase is confirmed with the alert's positive button, then a back-key press returns from
        // settings to the list.
        top = click(top, R.id.settings_btn);
        assertEquals(SettingsActivity.class, top.getClass());
        click(top, R.id.erase_connections_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.settle();
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        top = driver.settle();

        assertEquals(ConnectionListActivity.class, top.getClass());
        assertFalse(driver.describe(), driver.describe().contains("Office PC"));
        assertTrue(driver.describe(), driver.describe().contains(top.getString(R.string.no_clouds)));
        // The erase must also reach storage, so the list is empty after a restart too.
        restart();
        assertTrue(ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).getAll().isEmpty());
    }

    @Test
    public void dragAndDropOrderSurvivesARestart() throws Exception {
        // Saved in this order, the two rows are shown with "Lab PC" above "Office PC", as the
        // assert below checks.
        saveManualConnection("Office PC", "office.example");
        saveManualConnection("Lab PC", "lab.example");
        driver = new AppDriver();
        Activity top = driver.start(AppDriver.launcherIntent());
        assertTrue(driver.describe(), driver.describe().indexOf("Lab PC") < driver.describe().indexOf("Office PC"));

        // The free build's ConnectionListView takes no drag; these are the calls it makes in the
        // full build when a row is dropped one place lower.
        ConnectionListActivity list = (ConnectionListActivity) top;
        list.onPrepareToDrag();
        // Moving row 0 ("Lab PC") to position 1 puts "Office PC" first, and the restart shows that
        // order was stored.
        list.onDrop(0, 1);
        list.onFinishedDragging();
        driver.settle();

        restart();
        assertTrue(driver.describe(), driver.describe().indexOf("Office PC") < driver.describe().indexOf("Lab PC"));
    }

    /** A manual RDP connection saved in an earlier run of the app. */
    private static void saveManualConnection(String name, String address) throws Exception {
        // Written straight through ConnectionManager before any screen exists, so the app finds it
        // on its next start.
        SessionInfo info = new SessionInfo(name, SessionInfo.PROTO_RDP, 0, address, 3389, false, null, null, null, null);
        ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).save(info);
    }

    /** Long-presses the list row and picks the entry with the given text from its context menu. */
    private Activity chooseInContextMenu(Activity top, int row, String text) {
        // The menu is found through ShadowDialog.getLatestDialog, so it must open as a dialog
        // holding a ListView.
        ListView list = (ListView) top.findViewById(android.R.id.list);
        list.getChildAt(row).performLongClick();
        driver.settle();
        return chooseInDialog(text);
    }

    /** Starts the app on a fresh install and skips the setup wizard. */
    private Activity startSkippingTheWizard() {
        // A fresh install starts on the wizard, and its skip button leads to the home screen for
        // the device size.
        driver = new AppDriver();
        Activity top = driver.start(AppDriver.launcherIntent());
        return click(top, R.id.skip_wizard);
    }

    /** Leaves the app and starts it again, which reads the connections back from wyse.db. */
    private Activity restart() throws Exception {
        // quit() must finish first, so the new driver cannot reuse a ConnectionManager from the
        // run before.
        quit();
        driver = new AppDriver();
        return driver.start(AppDriver.launcherIntent());
    }

    /**
     * Leaves every screen by the back key, as the user does, and waits until SplashActivity's
     * onDestroy has shut the managers down.
     */
    private void quit() throws Exception {
        // Each back press may close only the top screen, so up to 10 are sent until no activity
        // remains; more screens than that fail the assert below.
        for (int i = 0; i < 10 && driver.top() != null; i++) {
            driver.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            driver.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            driver.settle();
        }
        assertNull(driver.describe(), driver.top());
        // Shutdown runs after the last screen closes, so this polls every 10 ms for up to 1000
        // rounds, about 10 seconds, until the manager is gone and no app thread is still working.
        for (int i = 0; i < 1000 && (ConnectionManager.getInstance() != null || appThreadsRunning()); i++) {
            Thread.sleep(10);
        }
        assertNull(ConnectionManager.getInstance());
    }

    /** True while a thread started by SplashActivity or ConnectionManager is still at work. */
    private static boolean appThreadsRunning() {
        // Scans every live thread's stack except the test's own, and startsWith also matches
        // nested classes, e.g. a frame in SplashActivity$1 counts.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread()
                        && (frame.getClassName().startsWith(SplashActivity.class.getName())
                        || frame.getClassName().startsWith(ConnectionManager.class.getName()))) {
                    return true;
                }
            }
        }
        return false;
    }

    private SessionInfo onlyConnection() {
        List<SessionInfo> all = ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).getAll();
        // Fails unless exactly one connection is saved, so tests using this must start from an
        // empty store.
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** Clicks the view with the id that is on screen (layouts may hold a hidden twin). */
    private Activity click(Activity top, int id) {
        // Throws NullPointerException when no visible view has the id, because shown() then
        // returns null.
        shown(top.getWindow().getDecorView(), id).performClick();
        return driver.settle();
    }

    /**
     * Depth-first search that returns the first visible match in child order; a hidden parent cuts
     * off its whole subtree, since its children report isShown() false too.
     */
    private static View shown(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void type(Activity top, int id, String text) {
        // findViewById applies no visibility filter, and setText fills the field without key
        // events.
        EditText field = (EditText) top.findViewById(id);
        field.setText(text);
    }

    /** Clicks the view with the id in the dialog on screen. */
    private Activity clickInDialog(int id) {
        // Same visible-view search as click(), run on the latest dialog's window.
        shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id).performClick();
        return driver.settle();
    }

    /** Picks the entry with the given text from the list of the dialog on screen. */
    private Activity chooseInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's first ListView in depth-first order is the one searched.
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            // String.valueOf lets entries be plain strings or any object whose toString gives the
            // shown text.
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // getChildAt(i) is used as the row view for position i, which holds while the list
                // shows from its first row.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        return driver.settle();
    }

    /**
     * Unlike shown(), hidden views are searched as well; returns null when no view has the type.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
