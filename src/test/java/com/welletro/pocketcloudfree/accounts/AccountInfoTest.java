/*
 * Runs the wizard's registration path against a local HTTP server. An XAuth token arrives by
 * broadcast, the header picks it up, and the account form is posted with it. The server records
 * each request's method, path, XAuthToken header and body, and answers with a fixed account JSON
 * that the test reads back after persisting.
 */
package com.welletro.pocketcloudfree.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.welletro.pocketcloudfree.Conf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        System.clearProperty(Conf.SERVICE_HOST_PROPERTY);
        if (server != null) {
            server.stop(0);
        }
    }

    /** As WizardActivity.doXAuth and doRegistrationForm: wait for the token, then register. */
    @Test
    public void registrationCarriesTheXAuthTokenAndStoresTheServiceAnswer() throws Exception {
        final List<String> seen = new ArrayList<String>();
        // Port 0 binds an ephemeral loopback port, which is read back below to build the service
        // host.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/1/user/", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                    + ex.getRequestHeaders().getFirst("XAuthToken") + " " + body.toString("UTF-8"));
            byte[] answer = ("{\"result\":\"OK\",\"email\":\"me@example.com\",\"computerCount\":1,"
                    + "\"uploadSize\":26214400,\"subscribed\":false}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            // Closing the exchange ends the response; the length sent in the headers matches the
            // bytes written.
            ex.close();
        });
        server.start();
        System.setProperty(Conf.SERVICE_HOST_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());

        System.loadLibrary(Conf.WYSE_LIB); // loaded by SplashActivity in the app
        XAuthHeader header = new XAuthHeader(context);
        // With no token received yet, the header counts as expired.
        assertTrue(header.isExpired());
        // What AutoDiscovery broadcasts for command 16640.
        context.sendBroadcast(new Intent("com.welletro.pocketcloudfree.services.jingleservice.xauth")
                .putExtra("XAUTH_BODY", "{\"cmdId\":16640,\"data\":\"{\\\"XAuthToken\\\":\\\"tok-1\\\"}\",\"index\":\"0\"}"));
        // Idling the main looper delivers the broadcast before freshen reads the token.
        shadowOf(Looper.getMainLooper()).idle();
        header.freshen();
        assertEquals("tok-1", header.getValueFor("XAuthToken"));

        // The fetched flag is set on the class and reset here, so isFetched afterwards shows that
        // this submission set it.
        AccountInfo.setFetched(false);
        // Capacity one holds the single callback result; poll waits up to 10 seconds and gives
        // null on timeout, which fails the assertion.
        final BlockingQueue<WSErrorCodes> results = new ArrayBlockingQueue<WSErrorCodes>(1);
        AccountInfo form = new AccountInfo(context, "me@example.com", "Me", "google", "Xacto", header);
        form.submitForAccountInfo(new AccountInfo.SubmissionCallback() {
            public void onSubmitProcessed(WSErrorCodes error) {
                results.add(error);
            }
        });

        assertEquals(WSErrorCodes.OK, results.poll(10, TimeUnit.SECONDS));
        assertTrue(AccountInfo.isFetched());
        // The path carries the service and email given to the constructor, and the body carries
        // the display name and service.
        assertEquals("POST /api/1/user/google/me@example.com tok-1 displayName=Me&service=Xacto", seen.get(0));
        form.persist();
        // The upload size persisted is the 26214400 sent in the server's answer.
        assertEquals(26214400L, AccountInfo.retrieve().uploadSize);
    }
}
