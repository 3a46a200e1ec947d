/*
 * Checks that each settings toggle and the audio-quality bar keep their values after settings is
 * closed and reopened, and that the session code reads the same values. TOGGLES pairs each
 * toggle's view id with a Reader that asks either the RDP connection options or Settings for that
 * value. The test records each toggle's first state, flips it, sets the bar, closes the screen,
 * reopens it, and expects every value flipped in both the view and the Reader.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.types.RDPSessionInfo;
import com.welletro.pocketcloudfree.settings.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings screen, opened from the home screen: what it sets is kept and read by the session code. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** What a session reads for one setting: the RDP connection options or the app-wide settings. */
    interface Reader {
        /**
         * Receives the application context and the RDP options of the first connection returned by
         * getMost().
         */
        boolean read(Context c, RDPSessionInfo rdp);
    }

    /**
     * 11 rows, each a view id and a Reader: the first five read RDP connection options, the last
     * six read Settings.
     */
    private static final Object[][] TOGGLES = {
        { R.id.wallpaper_toggle, (Reader) (c, rdp) -> rdp.wallpaperEnabled(c) },
        { R.id.win_drag_toggle, (Reader) (c, rdp) -> rdp.windowDraggingEnabled(c) },
        { R.id.menu_anim_toggle, (Reader) (c, rdp) -> rdp.menuAnimationEnabled(c) },
        { R.id.themes_toggle, (Reader) (c, rdp) -> rdp.themesEnabled(c) },
        { R.id.hq_fonts_toggle, (Reader) (c, rdp) -> rdp.fontSmoothingEnabled(c) },
        { R.id.tap_sound_toggle, (Reader) (c, rdp) -> Settings.getInstance(c).tapSoundEnabled() },
        { R.id.tp_compact_mode_toggle, (Reader) (c, rdp) -> Settings.getInstance(c).compactTPEnabled() },
        { R.id.tp_visibility_toggle, (Reader) (c, rdp) -> Settings.getInstance(c).touchPointerVisibility() },
        { R.id.status_bar_toggle, (Reader) (c, rdp) -> Settings.getInstance(c).statusBarEnabled() },
        { R.id.invert_toggle, (Reader) (c, rdp) -> Settings.getInstance(c).invertScrolling() },
        { R.id.swap_mouse_buttons_toggle, (Reader) (c, rdp) -> Settings.getInstance(c).swapMouseButtons() },
    };

    @Rule
    public final StandInServices services = new StandInServices();

    @Test
    public void eachSettingSurvivesReopeningAndReachesTheSession() throws Exception {
        saveManualConnection("Office PC");
        AppDriver driver = new AppDriver();
        driver.start(AppDriver.launcherIntent());

        Activity settings = open(driver);
        boolean[] before = new boolean[TOGGLES.length];
        for (int i = 0; i < TOGGLES.length; i++) {
            ToggleButton toggle = (ToggleButton) settings.findViewById((Integer) TOGGLES[i][0]);
            // Recording the starting state lets the test expect the opposite afterwards, whatever
            // each default is.
            before[i] = toggle.isChecked();
            toggle.performClick();
        }
        ((SeekBar) settings.findViewById(R.id.audioquality)).setProgress(41);
        // The free edition shows no certificate options.
        assertEquals(View.GONE, settings.findViewById(R.id.ssl_certificate_container).getVisibility());
        // Finishing settings, then settling, is the step whose results must be kept for the reopen
        // below.
        settings.finish();
        driver.settle();

        settings = open(driver);
        Context context = RuntimeEnvironment.getApplication();
        RDPSessionInfo rdp = ConnectionManager.getInstance(context).getMost().get(0).getRDPSessionInfo();
        for (int i = 0; i < TOGGLES.length; i++) {
            // The entry name labels any failing assert with the toggle's resource name.
            String name = settings.getResources().getResourceEntryName((Integer) TOGGLES[i][0]);
            assertEquals(name, !before[i], ((ToggleButton) settings.findViewById((Integer) TOGGLES[i][0])).isChecked());
            // Each Reader must see the same flipped value as the view, so what the screen sets
            // reaches the session code.
            assertEquals(name, !before[i], ((Reader) TOGGLES[i][1]).read(context, rdp));
        }
        assertEquals(41, ((SeekBar) settings.findViewById(R.id.audioquality)).getProgress());
        assertEquals(2, rdp.soundQuality(context));
    }

    /**
     * Precondition: the list screen is on top, because the settings button is looked up on it.
     */
    static Activity open(AppDriver driver) {
        assertEquals(ConnectionListActivity.class, driver.top().getClass());
        driver.top().findViewById(R.id.settings_btn).performClick();
        Activity top = driver.settle();
        assertEquals(SettingsActivity.class, top.getClass());
        return top;
    }

    /** A manual RDP connection saved in an earlier run of the app. */
    static void saveManualConnection(String name) throws Exception {
        // Written through ConnectionManager before the app starts, so the launcher finds a saved
        // connection.
        SessionInfo info = new SessionInfo(name, SessionInfo.PROTO_RDP, 0, "office.example", 3389, false, null, null, null, null);
        ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).save(info);
    }
}
