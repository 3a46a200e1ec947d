/*
 * Runs a LicenseChecker on a partner link that carries a license key and checks that the key is
 * refused. Only the prompt callback may fire, and an email built from the host name, the user name
 * and the link's host must be saved. Each of the three callbacks sets its own flag. The checker is
 * given a main-looper handler, so the looper is idled before the flags are read.
 */
package com.welletro.pocketcloudfree.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.welletro.pocketcloudfree.Conf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    private final AtomicBoolean succeeded = new AtomicBoolean();
    private final AtomicBoolean prompted = new AtomicBoolean();
    private final AtomicBoolean authStarted = new AtomicBoolean();

    /**
     * Wraps a flag in a Runnable that sets it when run, so the test can check afterwards which
     * callbacks fired.
     */
    private static Runnable flag(final AtomicBoolean flag) {
        return new Runnable() {
            public void run() {
                flag.set(true);
            }
        };
    }

    @BeforeClass
    public static void loadEngine() {
        System.loadLibrary(Conf.WYSE_LIB);
    }

    @Test
    public void partnerLinkKeyIsRefusedAndTheLicensePromptFollows() {
        Context context = RuntimeEnvironment.getApplication();
        LicenseUtils.PCWSUri uri = LicenseUtils.parseIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("pocketcloudpartner://127.0.0.1/office.rdp?l=ABCDE-FGHIJ-KLMNO-PQRST-UVWXY")));
        assertTrue(uri.isPartner());

        LicenseChecker checker = new LicenseChecker(context, uri, new Handler(Looper.getMainLooper()),
                flag(authStarted), flag(succeeded), flag(prompted));
        checker.setUsername("Bob");
        checker.setHostname("Office");
        checker.run();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prompted.get());
        assertFalse(authStarted.get());
        assertFalse(succeeded.get());
        // The expected email is the host name and the user name, both lower-cased and joined by an
        // underscore, followed by @ and the link's host.
        assertEquals("office_bob@127.0.0.1", LicenseUtils.getEmail(context));
    }
}
