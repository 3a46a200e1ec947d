/*
 * Drives the file browser, signed in through the SignedInBrowser rule, to share one served file by
 * its link. It then checks that the Share tab lists the file and that the copied link returns the
 * file's bytes. Last, it stops sharing and checks that the list empties, both at once and after a
 * fresh listing from the service. The test learns that the link, stop and listing calls happened
 * by reading requests from the rule's service log. Replies come on other threads, so each wait is
 * a bounded loop of settles or sleeps.
 */
package com.welletro.pocketcloudfree.filebrowser.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ListView;

import com.welletro.pocketcloudfree.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shared files: a computer's file shared by its link is listed on the Share tab until sharing stops. */
@RunWith(RobolectricTestRunner.class)
public class SharedFilesTest {

    @Rule
    public final SignedInBrowser app = new SignedInBrowser();

    @Test
    public void aSharedLinkIsListedUntilSharingStops() throws Exception {
        byte[] content = "quarterly numbers".getBytes(StandardCharsets.UTF_8);
        app.serve("docs/report.txt", content);
        FileBrowserListActivity browser = app.open();

        app.pressFile(browser, "docs", "report.txt");
        app.choose(browser.getString(R.string.share));
        app.choose(browser.getString(R.string.share_link_computer));
        app.driver.settle();
        assertTrue(app.services.requests().toString(), app.services.requests().contains("POST /api/1/link"));

        // Tab 1 holds the shared list, and the list fills asynchronously, so the loop gives it up
        // to 50 settles before the count is checked.
        browser.getActionBar().getTabAt(1).select();
        ListView shared = (ListView) browser.findViewById(R.id.fragment_shared_list).findViewById(R.id.file_browser_fileslist_id);
        for (int i = 0; i < 50 && shared.getAdapter().getCount() == 0; i++) {
            app.driver.settle();
        }
        assertEquals(1, shared.getAdapter().getCount());
        SignedInBrowser.longPress(shared, "report.txt");
        app.driver.settle();
        app.choose(browser.getString(R.string.copy_link));
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's URI is opened and read in full, so the assertion proves the link serves the
        // same bytes that were put in the computer's folder.
        assertArrayEquals(content, fetch(clipboard.getPrimaryClip().getItemAt(0).getUri().toString()));

        SignedInBrowser.longPress(shared, "report.txt");
        app.driver.settle();
        app.choose(browser.getString(R.string.stop_sharing));
        // The stop request does not arrive in step with the menu choice, so this waits up to 20 ×
        // 50 ms = 1 s for it to reach the service log.
        for (int i = 0; i < 20 && !app.services.requests().contains("POST /api/1/shared/stop"); i++) {
            Thread.sleep(50);
        }
        assertEquals(0, shared.getAdapter().getCount());

        // Listed again from the service: it no longer has the file.
        int listings = listings();
        // Switching to tab 0 and back to tab 1 makes the Share tab list again. The loop sees this
        // when the count of first-page listing requests rises above the count taken just before
        // the switch.
        browser.getActionBar().getTabAt(0).select();
        browser.getActionBar().getTabAt(1).select();
        for (int i = 0; i < 50 && listings() == listings; i++) {
            app.driver.settle();
        }
        assertTrue(listings() > listings);
        assertEquals(0, shared.getAdapter().getCount());
    }

    private int listings() {
        // Counts only requests for the first page (offset 0), so each new listing of the Share tab
        // adds exactly one.
        return Collections.frequency(app.services.requests(), "GET /api/1/shared?offset=0");
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole body behind the URL into memory and returns it as bytes.
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toByteArray();
    }
}
