/*
 * Checks VNC sessions started by tapping a saved entry in the home list, each against a 1024x768
 * desktop whose received input is read back from RemoteDesktop.received(). The tests cover the
 * first frame and key and pointer input, the touch pointer's right click, disconnecting from the
 * session menu, a password prompt for an entry saved without one, and a host that cannot resolve.
 * Entries are written through ConnectionManager before the app starts, and tap, typeAndTap and
 * disconnect come from the RDP session test. A session left on top is finished after each test.
 */
package com.welletro.pocketcloudfree;

import static com.welletro.pocketcloudfree.RdpSessionActivityTest.disconnect;
import static com.welletro.pocketcloudfree.RdpSessionActivityTest.tap;
import static com.welletro.pocketcloudfree.RdpSessionActivityTest.typeAndTap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.dialogs.VNCCredentialsDialog;
import com.welletro.pocketcloudfree.keyboard.Scancodes;
import com.welletro.pocketcloudfree.session.AbstractSessionActivity;
import com.welletro.pocketcloudfree.session.TouchPointerView;
import com.welletro.pocketcloudfree.settings.Settings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.desktop.RemoteDesktop;

/** VNC sessions from the home list, against the native engine stand-in (a 1024x768 desktop). */
@RunWith(RobolectricTestRunner.class)
public class VncSessionActivityTest {

    @Rule
    public final StandInServices services = new StandInServices();
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        // Tests that end on the home list are left as they are; settle lets a finished session
        // wind down before the next test runs.
        if (driver.top() instanceof AbstractSessionActivity) {
            driver.top().finish();
            driver.settle();
        }
    }

    @Test
    public void tappingAConnectionShowsTheEnginesFrameAndPassesInput() throws Exception {
        save("Mac mini", "localhost", "secret");

        AbstractSessionActivity session = (AbstractSessionActivity) tap(driver, "Mac mini");

        assertEquals(VncSessionActivity.class, session.getClass());
        Bitmap frame = session.getBitmap();
        assertEquals(1024, frame.getWidth());
        assertEquals(768, frame.getHeight());
        // Two opposite corners are checked, covering the first and the last pixel of the 1024x768
        // frame.
        assertEquals(0xFF3A6EA5, frame.getPixel(0, 0));
        assertEquals(0xFF3A6EA5, frame.getPixel(1023, 767));

        // "a" as its keysym pressed and released, then a left click where the screen was tapped.
        assertEquals(List.of("vnc key 97 1", "vnc key 97 0", "vnc pointer 1 20 30", "vnc pointer 0 20 30"),
                typeAndTap(session));

        // Page Up and Page Down of the extra keys, each pressed and released.
        int before = RemoteDesktop.received().size();
        // Only entries after the size taken above are compared, so input from the typing and tap
        // earlier is left out.
        session.handleScancode(2, Scancodes.SC_PGUP);
        session.handleScancode(2, Scancodes.SC_PGDN);
        assertEquals(List.of("vnc key 65365 1", "vnc key 65365 0", "vnc key 65366 1", "vnc key 65366 0"),
                RemoteDesktop.received().subList(before, RemoteDesktop.received().size()));
    }

    @Test
    public void theTouchPointersRightClickOnAMacIsAClickWithCtrlHeld() throws Exception {
        // Built directly rather than through save so that a username can be set as well as a
        // password.
        SessionInfo info = new SessionInfo("iMac", SessionInfo.PROTO_VNC, 1, "localhost", 5900, false, null, null, null, null);
        info.setUsername("alice");
        info.setPassword("secret");
        ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).save(info);
        // The full pointer, whose buttons answer at once (the compact one sleeps until woken).
        new Settings.Builder(RuntimeEnvironment.getApplication()).enableCompactTP(false).save();
        AbstractSessionActivity session = (AbstractSessionActivity) tap(driver, "iMac");
        session.findViewById(R.id.arrow).performClick();
        driver.settle();

        // The right-click box lies 110 by 15 pixels from the pointer's corner (density 1).
        TouchPointerView pointer = session.getTouchPointerView();
        // The pointer's x and y fields are read by reflection, with setAccessible, to find where
        // it currently sits.
        Field x = TouchPointerView.class.getDeclaredField("x");
        Field y = TouchPointerView.class.getDeclaredField("y");
        x.setAccessible(true);
        y.setAccessible(true);
        int before = RemoteDesktop.received().size();
        long now = SystemClock.uptimeMillis();
        // The touch lands 120 by 25 pixels from the corner, 10 pixels inside the right-click box
        // in each direction, and only a down event is sent.
        pointer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                x.getInt(pointer) + 120, y.getInt(pointer) + 25, 0));

        // Ctrl is pressed before the button goes down and released after it comes up, with both
        // pointer events at one desktop point.
        assertEquals(List.of("vnc key 65507 1", "vnc pointer 1 125 170", "vnc pointer 0 125 170", "vnc key 65507 0"),
                RemoteDesktop.received().subList(before, RemoteDesktop.received().size()));
    }

    @Test
    public void disconnectInTheSessionMenuReturnsToTheList() throws Exception {
        save("Studio", "localhost", "secret");
        Activity session = tap(driver, "Studio");

        disconnect(driver, session);
        // The session is asked to disconnect a second after the disconnecting dialog shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Once the delayed disconnect has run, settling leaves the home list on top.
        assertEquals(ConnectionListActivity.class, driver.settle().getClass());
    }

    @Test
    public void aConnectionWithoutPasswordAsksForCredentialsFirst() throws Exception {
        // A null password saves the entry without one, which is what makes the app prompt.
        save("Kiosk", "localhost", null);

        AbstractSessionActivity session = (AbstractSessionActivity) tap(driver, "Kiosk");

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(driver.describe(), prompt.isShowing() && prompt instanceof VNCCredentialsDialog);
        // No frame exists until the credentials are given.
        assertEquals(null, session.getBitmap());
        ((EditText) prompt.findViewById(R.id.password)).setText("secret");
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();

        assertEquals(0xFF3A6EA5, session.getBitmap().getPixel(0, 0));
    }

    @Test
    public void aHostThatDoesNotResolveEndsInTheConnectionErrorDialog() throws Exception {
        // Names under the reserved .invalid top-level domain cannot resolve, so the connection has
        // to fail.
        save("Gone", "no-such-host.invalid", "secret");

        Activity session = tap(driver, "Gone");

        assertEquals(VncSessionActivity.class, session.getClass());
        assertTrue(driver.describe(), driver.describe().contains(session.getString(R.string.vnc_err_connection_fail)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ConnectionListActivity.class, driver.settle().getClass());
    }

    /** A manual VNC connection saved in an earlier run of the app. */
    private static void save(String name, String host, String password) throws Exception {
        // Port 5900 is the usual VNC port; the password is set only when one is given, so null
        // saves an entry without one.
        SessionInfo info = new SessionInfo(name, SessionInfo.PROTO_VNC, 0, host, 5900, false, null, null, null, null);
        if (password != null) {
            info.setPassword(password);
        }
        ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).save(info);
    }
}
