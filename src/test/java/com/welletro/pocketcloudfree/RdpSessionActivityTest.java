/*
 * Saves manual RDP connections through ConnectionManager, starts the app and taps one in the home
 * list, then checks what the session screen shows and sends to the RemoteDesktop class from stubs.
 * Frames are checked by their size and corner pixels, input by the strings RemoteDesktop recorded
 * after a mark, and endings by the screen or dialog text that follows. tearDown finishes any
 * session screen still on top. The helpers tap, typeAndTap, disconnect and find are static and
 * package-visible.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.dialogs.CredentialsDialog;
import com.welletro.pocketcloudfree.services.AutoDiscovery;
import com.welletro.pocketcloudfree.services.NetworkStatusController;
import com.welletro.pocketcloudfree.session.AbstractSessionActivity;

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

/** RDP sessions from the home list, against the native engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RdpSessionActivityTest {

    @Rule
    public final StandInServices services = new StandInServices();
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh driver.
     */
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        // A session still open is closed as Android would close its screen, so the engine stops it.
        if (driver.top() instanceof AbstractSessionActivity) {
            driver.top().finish();
            driver.settle();
        }
    }

    @Test
    public void tappingAConnectionShowsTheEnginesFrameAndPassesInput() throws Exception {
        // localhost resolves, so the session connects; the frame must measure the 800 by 600 saved
        // here.
        save(connection("Office PC", "localhost", "alice", "secret", 800, 600));

        AbstractSessionActivity session = (AbstractSessionActivity) tap("Office PC");

        assertEquals(RdpSessionActivity.class, session.getClass());
        Bitmap frame = session.getBitmap();
        assertEquals(800, frame.getWidth());
        assertEquals(600, frame.getHeight());
        // Both opposite corners must hold the same colour, so the whole bitmap was filled.
        assertEquals(0xFF3A6EA5, frame.getPixel(0, 0));
        assertEquals(0xFF3A6EA5, frame.getPixel(799, 599));

        // "a" as its US scancode pressed and released, then a left click where the screen was tapped.
        assertEquals(List.of("rdp scancode 0 30", "rdp scancode 1 30", "rdp touch 0 20 30 0", "rdp touch 1 20 30 0"),
                typeAndTap(session));
    }

    @Test
    public void disconnectInTheSessionMenuReturnsToTheList() throws Exception {
        save(connection("Laptop", "localhost", "alice", "secret", 800, 600));
        Activity session = tap("Laptop");

        disconnect(driver, session);
        // The screen closes a few seconds after the engine reported the session disconnected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(ConnectionListActivity.class, driver.settle().getClass());
    }

    /**
     * A pause keeps the redraw loop going, sound the track cannot play is dropped, and a closed
     * session menu leaves the lost network to end the session.
     */
    @Test
    public void anOpenSessionRedrawsAfterAPauseAndEndsWhenTheNetworkIsLost() throws Exception {
        save(connection("Desk", "localhost", "alice", "secret", 800, 600));
        AbstractSessionActivity session = (AbstractSessionActivity) tap("Desk");

        // After pause and resume the handler must still hold the updateView callback, so the
        // redraw loop was posted again.
        driver.pauseAndResume();
        assertTrue(session.getHandler().hasCallbacks(session.updateView));

        // No sound format was set, so no audio track can be made for the data.
        ((RdpSessionActivity) session).playSound(new byte[4]);

        // The circle view opens the session menu; cancelling it must not end the session by
        // itself.
        session.findViewById(R.id.circle).performClick();
        driver.settle();
        ShadowDialog.getLatestDialog().cancel();
        driver.settle();
        // A CONNECTION_BROADCAST whose status is NETWORK_CHANGED stands for the lost network; the
        // session must then show the no_network text.
        session.sendBroadcast(new Intent(AutoDiscovery.CONNECTION_BROADCAST)
                .putExtra(NetworkStatusController.NETWORK_STATUS_CODE, NetworkStatusController.NETWORK_CHANGED));
        driver.settle();
        assertTrue(driver.describe(), driver.describe().contains(session.getString(R.string.no_network)));
    }

    @Test
    public void aConnectionWithoutPasswordAsksForCredentialsFirst() throws Exception {
        // The null password is never set and NLA is turned on, so credentials are needed before
        // the connection goes ahead.
        SessionInfo info = connection("Server", "localhost", "alice", null, 800, 600);
        info.put(SessionFields.nlaEnabled, true);
        save(info);

        AbstractSessionActivity session = (AbstractSessionActivity) tap("Server");

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(driver.describe(), prompt.isShowing() && prompt instanceof CredentialsDialog);
        // Pixel 0 means no frame has been drawn while the prompt waits.
        assertEquals(0, session.getBitmap().getPixel(0, 0));
        ((EditText) prompt.findViewById(R.id.password)).setText("secret");
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the positive button is clicked and the app settles, the frame colour appears, so
        // the connection used the typed password.
        driver.settle();

        assertEquals(0xFF3A6EA5, session.getBitmap().getPixel(0, 0));
    }

    @Test
    public void aHostThatDoesNotResolveEndsInTheConnectionErrorDialog() throws Exception {
        // The .invalid top-level domain is reserved and never resolves, so the connection must
        // fail.
        save(connection("Gone", "no-such-host.invalid", "alice", "secret", 800, 600));

        Activity session = tap("Gone");

        assertEquals(RdpSessionActivity.class, session.getClass());
        assertTrue(driver.describe(), driver.describe().contains(session.getString(R.string.rdp_err_connection_fail)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the error dialog returns to the home list.
        assertEquals(ConnectionListActivity.class, driver.settle().getClass());
    }

    /** A manual RDP connection as the edit screen keeps it. */
    private static SessionInfo connection(String name, String host, String user, String password, int width, int height) throws Exception {
        // The name given here is what tap() later matches against each list item's name(); the
        // port is 3389.
        SessionInfo info = new SessionInfo(name, SessionInfo.PROTO_RDP, 0, host, 3389, false, null, null, null, null);
        info.setUsername(user);
        // A null password is not stored at all, which the credentials test relies on.
        if (password != null) {
            info.setPassword(password);
        }
        // The resolution is stored under SessionFields keys, and the session bitmap is expected at
        // this size.
        info.put(SessionFields.resolutionWidth, width);
        info.put(SessionFields.resolutionHeight, height);
        return info;
    }

    /** Saves the connection as an earlier run of the app did. */
    private static void save(SessionInfo info) {
        // Saved into the app's store before any activity starts, so the home list can find it
        // after launch.
        ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).save(info);
    }

    /** Starts the app and taps the named connection in the home list. */
    private Activity tap(String name) {
        return tap(driver, name);
    }

    /**
     * Starts the app, clicks the first list item whose name() equals name, and returns what
     * settle() gives; if none matches, nothing is clicked. getChildAt uses the position as the
     * child index, which matches only while the list shows from its first row.
     */
    static Activity tap(AppDriver driver, String name) {
        Activity home = driver.start(AppDriver.launcherIntent());
        ListView list = home.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((SessionInfo) list.getItemAtPosition(i)).name())) {
                list.performItemClick(list.getChildAt(i), i, i);
                break;
            }
        }
        return driver.settle();
    }

    /** Types "a" and taps the screen at (20, 30): the input the engine stand-in received from it. */
    static List<String> typeAndTap(AbstractSessionActivity session) {
        View screen = session.getSessionDrawingView();
        // Only entries added after this mark are returned, so input from earlier steps is left
        // out.
        int before = RemoteDesktop.received().size();
        // The text goes through the drawing view's own input connection, as a soft keyboard would
        // send it.
        screen.onCreateInputConnection(new EditorInfo()).commitText("a", 1);
        long now = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the same point (20, 30), which the engine receives as a press
        // and a release.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 30, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 30, 0));
        List<String> input = RemoteDesktop.received();
        return input.subList(before, input.size());
    }

    /** Chooses Disconnect, the last entry of the session menu, and confirms it. */
    static void disconnect(AppDriver driver, Activity session) {
        // Opens the session menu and checks that its last row is the disconnect string before
        // clicking it, so a reordered menu fails here instead of clicking another entry.
        session.findViewById(R.id.circle).performClick();
        driver.settle();
        ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(session.getString(R.string.menu_disconnect), menu.getItemAtPosition(menu.getCount() - 1));
        // No row view is passed; the click listener gets position count minus 1 and id 0.
        menu.performItemClick(null, menu.getCount() - 1, 0);
        driver.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
    }

    /**
     * Depth-first search: returns view itself if it is of the type, otherwise the first match
     * among its children in order, or null if there is none; a view that is not a ViewGroup has no
     * children to search.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
