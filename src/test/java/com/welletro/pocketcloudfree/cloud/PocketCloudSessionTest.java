/*
 * Drives the PocketCloudSession singleton against the StandInServices rule, whose companion folder
 * is a temporary directory. Every SessionListener callback is recorded in order as a short string.
 * Each test registers the listener under "sharedlist" first and clears the session afterwards,
 * because the instance is shared between tests. The tests cover a token delivered through
 * AutoDiscovery followed by sharing and unsharing a computer's file, a call without a token
 * reported as HTTP 401, and a phone file that becomes ready only after upload to the url it was
 * given.
 */
package com.welletro.pocketcloudfree.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.StandInServices;
import com.welletro.pocketcloudfree.json.JsonCommand;
import com.welletro.pocketcloudfree.services.AutoDiscovery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PocketCloudSessionTest {

    @Rule
    public TemporaryFolder companion = new TemporaryFolder();

    @Rule
    public final StandInServices server = new StandInServices();
    private final PocketCloudSession session = PocketCloudSession.getInstance();
    private final Listener listener = new Listener();

    @Before
    public void setUp() throws Exception {
        System.loadLibrary(Conf.WYSE_LIB);
        server.setCompanionFolder(companion.getRoot());
        session.registerCallback("sharedlist", listener);
    }

    @After
    public void tearDown() {
        session.unregisterCallback("sharedlist");
        // aCallWithoutTokenReportsTheServiceStatus relies on this reset to start unauthorized,
        // whatever test ran before it.
        session.clearSession();
    }

    /**
     * The token arrives as AutoDiscovery.xmppReturn hands it on; then a computer's file is shared
     * through its link, the shared list shows it, and stopping the share removes it.
     */
    @Test
    public void aSharedFileIsListedWithItsLinkUntilSharingStops() throws Exception {
        File docs = companion.newFolder("docs");
        byte[] content = "shared bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(docs, "report.txt").toPath(), content);

        AutoDiscovery autoDiscovery = Robolectric.buildService(AutoDiscovery.class).get();
        // The command's JSON carries the token. After the main looper is drained, the session is
        // authorized and the listener holds exactly one event.
        autoDiscovery.xmppReturn("me@example.com", new JsonCommand(16640, "{\"XAuthToken\":\"t0k3n\"}", "7").toJsonString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.isAuthorized());
        assertEquals("[authenticated]", listener.events.toString());

        // This is a non-cloud share of /docs/report.txt on the computer with that MAC. The second
        // event must be a link with cloud false and status 0, and the url must serve exactly the
        // bytes written above.
        session.getDirectLink(new SharedFile("{\"companionKey\":\"00:11:22:33:44:55\",\"path\":\"/docs/report.txt\",\"cloud\":false}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, listener.events.size());
        assertEquals("link false 0", listener.events.get(1));
        assertArrayEquals(content, fetch(listener.url));

        // The only entry has the link's path and url. Unlike the phone-file case, it is ready
        // without any upload.
        List<SharedFile> shared = session.getSharedFiles(0);
        assertEquals(1, shared.size());
        assertEquals("/docs/report.txt", shared.get(0).getPath());
        assertEquals(listener.url, shared.get(0).getUrl());
        assertTrue(shared.get(0).isReady());

        // Stopping the share reports completion with the file name and leaves the list empty.
        session.stopSharingFile(shared.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("complete report.txt", listener.events.get(2));
        assertTrue(session.getSharedFiles(0).isEmpty());
    }

    /** Without a token the service refuses: the listener gets 401, which the fragments answer by asking again. */
    @Test
    public void aCallWithoutTokenReportsTheServiceStatus() {
        assertFalse(session.isAuthorized());
        // With no token the call still returns an empty list. The 401 reaches the listener only
        // once the main looper is drained.
        assertTrue(session.getSharedFiles(0).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[http 401]", listener.events.toString());
    }

    /**
     * A file of the phone itself becomes a cloud copy: its link comes with an upload url, the
     * listener uploads to it (as FilesList.onReceiveLink does), and then the copy is ready.
     */
    @Test
    public void aPhoneFileIsReadyOnceUploadedToItsUploadUrl() throws Exception {
        File local = companion.newFile("phone.bin");
        byte[] content = {1, 2, 3, 4, 5};
        Files.write(local.toPath(), content);
        // Setting the token directly also fires onAuthenticated, which is the first event expected
        // below.
        session.notifyAuthStateChanged("{\"XAuthToken\":\"t\"}");

        // For a cloud copy of a phone file, the link event has cloud true and status 1. Its path
        // argument is the upload url, which the listener keeps as uploadUrl, and the copy is not
        // ready yet.
        session.getDirectLink(new SharedFile("{\"companionKey\":\"local\",\"path\":\"/sdcard/mine.bin\",\"fileSize\":5,\"cloud\":true}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[authenticated, link true 1]", listener.events.toString());
        assertFalse(session.getSharedFiles(0).get(0).isReady());

        session.uploadFile("mine.bin", local.getPath(), listener.uploadUrl);
        // The upload completes off the main thread, so the loop drains the looper every 50 ms, up
        // to 100 times, until the third event arrives.
        for (int i = 0; i < 100 && listener.events.size() < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("complete mine.bin", listener.events.get(2));
        assertTrue(session.getSharedFiles(0).get(0).isReady());
        assertArrayEquals(content, fetch(listener.url));
    }

    /**
     * Reads the whole body at url into memory so the tests can compare it with the bytes that were
     * shared.
     */
    private static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toByteArray();
    }

    private static class Listener implements SessionListener {
        final List<String> events = new ArrayList<String>();
        String url;
        String uploadUrl;

        public void onAuthenticated() {
            events.add("authenticated");
        }

        public void onException() {
            events.add("exception");
        }

        public void onHTTPError(int httpErrorCode) {
            events.add("http " + httpErrorCode);
        }

        /**
         * The path argument is kept as uploadUrl because, for a cloud link, the test uploads to
         * it.
         */
        public void onReceiveLink(boolean cloud, int status, String url, String path, Integer txId) {
            events.add("link " + cloud + " " + status);
            this.url = url;
            this.uploadUrl = path;
        }

        public void onTransactionComplete(String result) {
            events.add("complete " + result);
        }
    }
}
