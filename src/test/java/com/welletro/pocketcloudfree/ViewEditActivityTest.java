/*
 * Drives the View edit screen as a user would. Text is typed into the address, user and password
 * fields, and a touch on each spinner makes the app fetch that spinner's choices. The entry is
 * then saved and connected from the home list. The first test follows this to an RDP session and
 * checks the host, port, user and domain it was started with; the second clears the password
 * between the two spinner touches and expects the login-failed message. showsEntry is shared with
 * the View connect test, and touch waits for the app's work to settle before the spinner is read.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.welletro.pocketcloudfree.connection.fields.SessionFields;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * VMware View connections: the edit screen asks the broker (native stand-in) for the domains and
 * desktops of the typed server and user and saves the entry; the home list connects through the
 * broker to an RDP session.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewEditActivityTest {

    @Rule
    public final StandInServices services = new StandInServices();

    @Test
    public void viewEntryShowsBrokerDomainsAndDesktopsSavesAndConnectsToRdp() throws Exception {
        // Class.forName initializes SplashActivity, so its static initializers run before any
        // screen starts.
        Class.forName(SplashActivity.class.getName());
        AppDriver driver = new AppDriver();
        Activity edit = driver.start(new Intent(ViewEditActivity.class.getName()));
        type(edit, R.id.address, "localhost");
        type(edit, R.id.user, "alice");
        type(edit, R.id.password, "secret");

        // The domain is expected in upper case even though the address was typed in lower case.
        assertEquals("LOCALHOST", touch(driver, edit, R.id.viewdomain_spinner).getSelectedItem());
        assertEquals("alice-desktop", touch(driver, edit, R.id.viewdesktop_spinner).getSelectedItem());
        edit.findViewById(R.id.save).performClick();
        driver.settle();

        Activity home = showsEntry(driver, "alice@localhost");
        ListView list = home.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity session = driver.settle();

        // The broker's connection info (desktop on port 3389, not the saved broker port 443).
        assertEquals(driver.describe(), RdpSessionActivity.class, session.getClass());
        Intent started = session.getIntent();
        assertEquals("localhost", started.getStringExtra(SessionFields.hostAddress.name()));
        assertEquals(3389, started.getIntExtra(SessionFields.hostPort.name(), 0));
        assertEquals("alice", started.getStringExtra(SessionFields.username.name()));
        assertEquals("LOCALHOST", started.getStringExtra(SessionFields.domain.name()));
    }

    @Test
    public void brokerLoginRefusedShowsTheLoginFailedError() throws Exception {
        Class.forName(SplashActivity.class.getName());
        AppDriver driver = new AppDriver();
        Activity edit = driver.start(new Intent(ViewEditActivity.class.getName()));
        type(edit, R.id.address, "localhost");
        type(edit, R.id.user, "alice");
        type(edit, R.id.password, "secret");
        touch(driver, edit, R.id.viewdomain_spinner);
        // The password is cleared after the domain lookup went through, so the desktop lookup is
        // the one made without it.
        type(edit, R.id.password, "");

        touch(driver, edit, R.id.viewdesktop_spinner);

        assertTrue(driver.describe(), driver.describe().contains(edit.getString(R.string.view_login_failed)));
    }

    /** Starts the app and waits until its home list has loaded the entry. */
    static Activity showsEntry(AppDriver driver, String name) {
        driver.start(AppDriver.launcherIntent());
        // Settles at most 40 times and stops as soon as the name appears; if it never does, the
        // assertions below fail with the screen description.
        for (int i = 0; i < 40 && !driver.describe().contains(name); i++) {
            driver.settle();
        }
        assertEquals(ConnectionListActivity.class, driver.top().getClass());
        assertTrue(driver.describe(), driver.describe().contains(name));
        return driver.top();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A tap on a spinner, as the finger lifts. */
    private static Spinner touch(AppDriver driver, Activity activity, int id) {
        View view = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp at point (0, 0), and the spinner takes them as a tap
        // once the up event arrives.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        driver.settle();
        return (Spinner) view;
    }
}
