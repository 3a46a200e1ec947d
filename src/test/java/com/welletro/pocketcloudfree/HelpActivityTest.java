/*
 * Drives the app from launch to the help screen and clicks each help button in turn, returning to
 * help after each. Web buttons are checked by the URL their WebViewActivity last loaded, which
 * must be the services address plus a path. The share button is checked only by the intent
 * Robolectric recorded.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Help, opened from the home screen: its buttons open the tips screen, the web pages and the share chooser. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Rule
    public final StandInServices services = new StandInServices();

    @Test
    public void helpButtonsOpenTheirScreensAndPages() throws Exception {
        SettingsActivityTest.saveManualConnection("Office PC");
        AppDriver driver = new AppDriver();
        driver.start(AppDriver.launcherIntent()).findViewById(R.id.help_btn).performClick();
        Activity help = driver.settle();
        assertEquals(HelpActivity.class, help.getClass());

        // After each return, help is on top again, so the same help instance is reused for every
        // click.
        assertEquals(TPHelpActivity.class, click(driver, help, R.id.tp_tips_btn).getClass());
        back(driver);

        // Each row pairs a button id with the path the loaded URL must end in; an empty path means
        // the server's base URL itself.
        Object[][] pages = {
            { R.id.support_center_btn, "/forums" },
            { R.id.forum_btn, "/forumdisplay.php?9" },
            { R.id.pc_btn, "" },
            { R.id.wyse_btn, "" },
        };
        for (Object[] page : pages) {
            Activity web = click(driver, help, (Integer) page[0]);
            assertEquals(WebViewActivity.class, web.getClass());
            WebView view = (WebView) web.findViewById(R.id.wyse_webview);
            // Compared as whole strings, so an extra trailing slash or a changed path fails.
            assertEquals(services.url() + page[1], shadowOf(view).getLastLoadedUrl());
            back(driver);
        }

        help.findViewById(R.id.tell_friends_btn).performClick();
        // peekNextStartedActivity reads the next started intent without removing it; the chooser
        // carries the real send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.hasExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Clicks a button on the given screen and returns what settle() gives back, expected to be the
     * screen the click opened.
     */
    private static Activity click(AppDriver driver, Activity screen, int button) {
        screen.findViewById(button).performClick();
        return driver.settle();
    }

    /**
     * Finishes whichever activity is on top, so help is on top again before the next click.
     */
    private static void back(AppDriver driver) {
        driver.top().finish();
        driver.settle();
    }
}
