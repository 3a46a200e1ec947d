/*
 * Checks that WyseLicenseChecker, given a saved key that the check refuses, calls only the failure
 * callback and shows the invalid-key toast. It must make exactly one request, for the server time.
 * The checker runs as its own thread: the test starts it, joins it for up to 10 s, then idles the
 * main looper so the callbacks and toast sent through the handler are delivered. tearDown saves a
 * null key after each test.
 */
package com.welletro.pocketcloudfree.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.StandInServices;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WyseLicenseCheckerTest {

    @Rule
    public final StandInServices server = new StandInServices();
    private final Context context = RuntimeEnvironment.getApplication();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean succeeded = new AtomicBoolean();
    private final AtomicBoolean failed = new AtomicBoolean();

    /**
     * Each callback sets its own flag, so the test can tell which of the two ran.
     */
    private final Runnable onSuccess = flag(succeeded);
    private final Runnable onFailure = flag(failed);

    private static Runnable flag(final AtomicBoolean flag) {
        return new Runnable() {
            public void run() {
                flag.set(true);
            }
        };
    }

    @BeforeClass
    public static void loadEngine() {
        // The native library is loaded once for the whole class, before any checker runs.
        System.loadLibrary(Conf.WYSE_LIB);
    }

    @After
    public void tearDown() {
        LicenseUtils.saveLicenseKey(context, null);
    }

    @Test
    public void keyIsRefusedAgainstTheServerDateWithTheInvalidKeyMessage() throws Exception {
        LicenseUtils.saveLicenseKey(context, "ABCDE-FGHIJ-KLMNO-PQRST-UVWXY");

        WyseLicenseChecker checker = new WyseLicenseChecker(context, handler, onSuccess, onFailure);
        checker.start();
        checker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(failed.get());
        assertFalse(succeeded.get());
        assertEquals(context.getString(R.string.key_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("POST /time"), server.requests());
    }
}
